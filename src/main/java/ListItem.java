public final class ListItem {
       public int      index;
       public String   name;
       public int      count;
       public int      flags;

       public ListItem() {
              super();
              index     = -1;
              name      = "";
              count     = 0;
              flags     = 0;
       }
}
