import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text painter
public final class TextPainter {

    // Reference to the graphics
    private Graphics g;

    // Bound rectangle X position
    public int x;

    // Bound rectangle Y position
    public int y;

    // Bound rectangle width
    public int width;

    // Bound rectangle height
    public int height;

    // Current line index
    public int lineIndex;

    // Current color
    public int color;

    // Constructor, must call SetTarget later
    public TextPainter(Graphics g) {
        // Passes null rather than g, so nothing is attached and reset is skipped until setTarget
        // is called.
        setTarget(g, 0, 0, 0, 0);
    }

    // Set painter target
    public final void setTarget(Graphics g, int x, int y, int width, int height) {
        this.g = g;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        lineIndex = -1;
        color = 0;

        // clear attribute
        if (g != null) {
            // reset reads the font from g, hence the guard.
            reset();
        }
    }

    // Detach from current painter
    public final void detach() {
        g = null;
    }

    // Get string width
    public final int getStringWidth(String text) {
        return g.getFont().stringWidth(text);
    }

    // Get font height
    public final int getFontHeight() {
        return g.getFont().getHeight();
    }

    // Set bold font
    public final void setBold(boolean value) {
        applyStyle(g, value, g.getFont().isItalic(), g.getFont().isUnderlined());
    }

    // Set italic font
    public final void setItalic(boolean value) {
        applyStyle(g, g.getFont().isBold(), value, g.getFont().isUnderlined());
    }

    // Is italic font
    public final boolean isItalic() {
        return g.getFont().isItalic();
    }

    // Set underlined font
    public final void setUnderlined(boolean value) {
        applyStyle(g, g.getFont().isBold(), g.getFont().isItalic(), value);
    }

    // Is underlined font
    public final boolean isUnderlined() {
        return g.getFont().isUnderlined();
    }

    // Set color using single rgb
    public final void setColor(int c) {
        // Unlike Graphics, red is the low byte and blue the high byte, matching packRgb. Example:
        // 197121 gives red 1, green 2, blue 3. The mask keeps the value non-negative so each
        // remainder stays in 0..255.
        this.color = c & 0xFFFFFF;
        int red = color % 256;
        int greenBlue = color / 256;
        int green = greenBlue % 256;
        int shifted = (greenBlue - green) / 256;
        int blue = shifted % 256;
        g.setColor(red, green, blue);
    }

    // Set color using separate rgb
    public final void setColor(int red, int green, int blue) {
        // color holds the packed value in the same low-red order.
        this.color = TextPainter.packRgb(red, green, blue);
        g.setColor(red, green, blue);
    }

    // Set font size
    public final void setFontSize(int size) {
        applyFontSize(g, size);
    }

    // Reset all attribute
    public final void reset() {
        applyStyle(g, false, false, false);
        setColor(0);
        // 10 maps to SIZE_MEDIUM.
        setFontSize(10);
        lineIndex = -1;
    }

    // Apply font size keeping current face and style
    private static void applyFontSize(Graphics g, int size) {
        Font f = g.getFont();
        // Below 10 is small, 10 to 18 medium, above 18 large.
        if (size < 10) {
            g.setFont(Font.getFont(f.getFace(), f.getStyle(), Font.SIZE_SMALL));
        }
        else if (size >= 10 && size <= 18) {
            g.setFont(Font.getFont(f.getFace(), f.getStyle(), Font.SIZE_MEDIUM));
        }
        else {
            g.setFont(Font.getFont(f.getFace(), f.getStyle(), Font.SIZE_LARGE));
        }
    }

    // Apply font style keeping current face and size
    private static void applyStyle(Graphics g, boolean bold, boolean italic, boolean underlined) {
        Font f = g.getFont();
        // The style is rebuilt from the three flags, so any flag not passed is cleared; the style
        // constants are distinct bits, so adding equals OR.
        int style = 0;
        if (bold) {
            style += Font.STYLE_BOLD;
        }
        if (italic) {
            style += Font.STYLE_ITALIC;
        }
        if (underlined) {
            style += Font.STYLE_UNDERLINED;
        }
        g.setFont(Font.getFont(f.getFace(), style, f.getSize()));
    }

    // Convert multiple rgb into single rgb
    public static final int packRgb(int r, int g, int b) {
        // Components are not masked; a value above 255 spills into the next one.
        return ((r + (g * 256) + (b * 256 * 256)));
    }

    // Draw header of single line string
    public static int drawHeader(Graphics g, String s, int w) {
        // Set header font
        applyStyle(g, true, false, false);

        // row height
        int height = g.getFont().getHeight() + 2;
        g.setColor(11, 54, 157);
        g.fillRect(0, 0, w, height);
        if (s != null) {
            g.setColor(255, 255, 255);
            g.drawString(s, 2, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The returned height is font height plus 2, where content should start; g keeps the bold
        // font and last color.
        return height;
    }

    // Wrapping to vector only
    public static void wrapText(Graphics g, String input, Vector rv, int width) {
        StringBuffer sb = new StringBuffer();
        // rv is cleared first, so it holds only this call's lines.
        rv.removeAllElements();

        String lines[] = Utils.split(input, "\n");
        for (int i = 0, linesMax = lines.length; i < linesMax; i++) {
            for (int j = 0, max = lines[i].length(); j < max; j++) {
                String s = lines[i].substring(j, j + 1);
                int w = g.getFont().stringWidth(sb.toString() + s);
                // Breaks before the character that would reach width, so lines stay narrower than
                // width; a single character at least that wide yields an empty line before it.
                if (w >= width) {
                    rv.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                sb.append(s);
            }
            // print last string if length > 0, or the empty line
            if (sb.length() > 0 || lines[i].length() == 0) {
                // Empty input lines are kept as empty entries so blank lines survive.
                rv.addElement(sb.toString());
                sb.delete(0, sb.length());
            }
        }
    }

    // Draw string or lines with default line spacing from the first line
    public static void drawText(Graphics g, Object input, int col, int row, int wi, int h, int mode, int align) {
        drawTextBlock(g, input, col, row, wi, h, mode, align, 2, 0);
    }

    // Draw string or lines inside the given bounds
    public static void drawTextBlock(Graphics g, Object input, int col, int row, int wi, int h, int mode, int align, int yspace, int lineStart) {
        int newLine = g.getFont().getHeight() + yspace;
        int left = col;
        int top = row;

        if (align == Graphics.LEFT) {
            left = col;
        }
        else if (align == Graphics.HCENTER) {
            // wi acts as the right edge: col 10 and wi 110 center at 60, and RIGHT anchors at wi.
            left = col + ((wi - col) / 2);
        }
        else if (align == Graphics.RIGHT) {
            left = wi;
        }

        // Other mode values draw nothing.
        if (mode == 0) {
            // input is just a single line string
            g.drawString((String) input, left, top, align | Graphics.TOP);
        }
        else if (mode == 1) {
            // input is a vector of lines
            Vector inputs = (Vector) input;

            // Check start line adjustment
            if (lineStart < 0) {
                // A lineStart at or past the size draws nothing.
                lineStart = 0;
            }

            int iMax = inputs.size();
            for (int i = lineStart; i < iMax; i++) {
                // show line only while top < h
                if (top < h) {
                    g.drawString((String) inputs.elementAt(i), left, top, align | Graphics.TOP);
                }
                // h is a y coordinate; lines starting at or below it are skipped but top still
                // advances.
                top += newLine;
            }
        }
    }
}
