import java.util.Vector;

public final class ListState {
   public int cursor = 0;
   public int offset = 0;
   public Vector entries = new Vector();
}
