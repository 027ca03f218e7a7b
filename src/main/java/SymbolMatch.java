/**
 * Mutable holder for one symbol's index, name, width and height, starting at -1, an empty name and
 * zero size.
 */
public final class SymbolMatch {
       public int      index;
       public String   name;
       public int      width;
       public int      height;

       public SymbolMatch() {
              super();
              index     = -1;
              name      = "";
              width     = 0;
              height    = 0;
       }
}
