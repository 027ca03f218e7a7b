/*
 * Loads items from the /loc resource pack by index: getImage returns the image, or a shared 12x12
 * blank when ImageList.loadImage returns null, and getBytes reads a whole text resource into a
 * byte array. init must run before getImage so the blank exists; finish drops it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// The resource pack: /loc/N.png for the images (0-87 emoticons, 88-95 status icons,
// 96-102 tab icons) and /loc/103.txt for the emoticon table.
public final class Localizer {
    private static Image blank;

    public static void init() {
        blank = Image.createImage(12, 12);
    }

    public static Image getImage(int index) {
        Image image;
        if ((image = ImageList.loadImage("/loc/" + index + ".png")) == null) {
            image = blank;
        }
        return image;
    }

    public static byte[] getBytes(int index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream stream = null;
        try {
            stream = Localizer.class.getResourceAsStream("/loc/" + index + ".txt");
            int c;
            // Copies one byte at a time until read returns -1; a missing resource gives a null
            // stream, whose exception is caught, so an empty array comes back.
            while ((c = stream.read()) >= 0) {
                out.write(c);
            }
        } catch (Exception e) {
            Utils.print("Error Localizer,GetBytes:" + index + ":" + e.getMessage());
        }
        Utils.closeStream(stream);
        // Bytes read before any failure are still returned.
        return out.toByteArray();
    }

    public static void finish() {
        blank = null;
    }
}
