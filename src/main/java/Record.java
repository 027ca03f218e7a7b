public final class Record {
       public String   key;
       public String   value;
       public int      position;
       public Object   payload;

       public Record() {
              super();
              key        = "";
              value      = "";
              position   = -1;
              payload    = null;
       }
}
