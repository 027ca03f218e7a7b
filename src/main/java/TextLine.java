/*
 * Holds one line's height and width, both 0 at first, and a growing Vector of entries.
 */
import java.util.Vector;

public final class TextLine {
   public int height = 0;
   public int width = 0;
   public Vector entries = new Vector();
}
