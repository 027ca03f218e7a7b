/*
 * Keeps an ordered, duplicate-free list of listener objects under a name and forwards events to
 * them, casting each entry to the interface that matches the event kind. The three public dispatch
 * methods all funnel into one private loop that stops at the first non-zero result, so listeners
 * added earlier take priority. dispose nulls the list, so the other methods are meant to be called
 * before it.
 */
import java.util.Vector;

public final class CallbackRegistry {
   private Vector callbacks = new Vector();
   /**
    * Passed as the first argument to every callback, and public so an owner can rename the
    * registry between uses.
    */
   public String name;

   public CallbackRegistry(String name) {
      this.name = name;
   }

   public final void dispose() {
      if (this.callbacks != null) {
         this.callbacks.removeAllElements();
         this.callbacks = null;
      }

   }

   public final void add(Object callback) {
      // indexOf compares with equals, so adding the same listener twice leaves one entry.
      if (this.callbacks.indexOf(callback) < 0) {
         this.callbacks.addElement(callback);
      }

   }

   public final void clear() {
      this.callbacks.removeAllElements();
   }

   public final Object get(int index) {
      return this.callbacks.elementAt(index);
   }

   // Calls the registered callbacks in order until one returns a non-zero result; null entries are dropped.
   private int dispatch(String event, int kind, String text, int value, Object data) {
      int result = 0;
      int count = this.callbacks.size();

      for(int i = 0; i < count; ++i) {
         Object callback;
         if ((callback = this.callbacks.elementAt(i)) == null) {
            // Removing shifts later entries down one slot, so i and count both drop to revisit
            // that slot; for example, with count 3 and a null at slot 0, i becomes 0 again on the
            // next pass and count becomes 2.
            this.callbacks.removeElementAt(i);
            --i;
            --count;
         } else {
            try {
               switch(kind) {
               case 0:
                  result = ((Resolver)callback).resolve(this.name, event, text);
                  break;
               case 1:
                  result = ((TimerListener)callback).onTimer(this.name, value);
                  break;
               case 2:
                  result = ((YahooClient)callback).onSocketObject(this.name, event, data);
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
               // A throwing callback is logged and counted as result 0, so the next callback still
               // receives the event.
               String kindName = "";
               switch(kind) {
               case 0:
                  kindName = "CallbackString";
                  break;
               case 1:
                  kindName = "CallbackInt";
                  break;
               case 2:
                  kindName = "CallbackInputStream";
                  break;
               default:
                  break;
               }

               Utils.print((new StringBuffer()).append(callback).append(" ").append(kindName).append(" Error,").append(e.getMessage()).append("\r").append(this.name).append(",").append(event).append(",").append(kind).append(",").append(text).append(",").append(value).append(",").append(data).toString());
               result = 0;
            }
         }

         // The null check ends the loop if a callback disposed this registry while it was being
         // called.
         if (i >= count || result != 0 || this.callbacks == null) {
            break;
         }
      }

      return result;
   }

   /**
    * Kind 0 reaches Resolver.resolve, kind 1 reaches TimerListener.onTimer and kind 2 reaches
    * YahooClient.onSocketObject.
    */
   public final int dispatchString(String event, String text) {
      return this.dispatch(event, 0, text, 0, null);
   }

   public final int dispatchInt(String event, int value) {
      return this.dispatch(event, 1, null, value, null);
   }

   public final int dispatchStream(String event, Object data) {
      return this.dispatch(event, 2, null, 0, data);
   }
}
