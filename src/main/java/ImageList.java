/*
 * Keeps images and their text labels in two parallel vectors that share indexes, so every insert
 * touches both at the same position. Each lookup or change catches any exception, including those
 * after release() has nulled the vectors, and returns a neutral value (null, "", -1 or false)
 * instead of throwing. A static helper loads an image from a resource name and logs failures.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageList  {
       private Vector images = new Vector(); 
       private Vector labels = new Vector();

       /**
        * Empties and drops both vectors; afterwards every other instance method falls into its
        * catch branch.
        */
       public void release() {
              if (images != null) {
                   images.removeAllElements();
                   images  = null;
              }
              if (labels != null) {
                   labels.removeAllElements();
                   labels  = null;
              }
       }                     

       /**
        * Returns null when Image.createImage fails, after printing the name and the exception
        * message, so callers must check for null.
        */
       public static final Image loadImage(String name) {
             Image image;
             image         = null;
             try {
                  image     = Image.createImage(name);
             } catch (Exception e) {
                       Utils.print("Error ImageList,LoadImage:" + 
                                   name      + ":" +
                                   e.getMessage());
             }
             return image; 
       }

       public final int insertImage(int index, String label, Image image) {
          try {
                // Any index outside 0..size-1 appends; e.g. with three images, index 3, 7 or -1
                // all append and the method returns 3.
                if (index < 0 || index >= images.size()) {
                       images.addElement(image);
                       labels.addElement(label);
                       index        = images.size() - 1; 
                } else {
                       images.insertElementAt(image,index);
                       labels.insertElementAt(label,index);
                }
          } catch (Exception e) {
                // -1 also covers the vectors being null after release().
                index      = -1;
          }
          return index; 
       }

       public final int insertUnlabeled(int index,Image image) {
              return(insertImage(index, "", image));
       }

       public final Image getImage(int index) {
              try {
                    return (Image)images.elementAt(index);
              } catch (Exception e) {
                    return null;
              }
       }

       public final boolean setLabel(int index,String value) {
              try {
                    // A label already present anywhere, even at the same index, is refused with
                    // false, so labels stay unique.
                    if  (indexOfLabel(value) >= 0) {
                         return false;
                    }
                    labels.setElementAt(value,index);
                    return true;
              } catch (Exception e) {
                    return false;
              }
       }

       public final String getLabel(int index) {
              try {
                    return (String)labels.elementAt(index);
              } catch (Exception e) {
                    return "";
              }
       }

       public final int indexOfLabel(String label) {
              try {
                    return labels.indexOf(label);
              } catch (Exception e) {
                    return -1;
              }                                             
       }

}
