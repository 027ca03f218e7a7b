/**
 * Holds a key, a screen string, an icon number (-1 when unset) and an optional payload.
 */
public final class Record {
       public String   key;
       public String   screen;
       public int      icon;
       public Object   payload;

       public Record() {
              super();
              key        = "";
              screen     = "";
              icon       = -1;
              payload    = null;
       }
}
