/**
 * A colour held both as separate red, green and blue parts and as a packed int with blue in the
 * top of 24 bits. Building from an int or a string keeps only the low 24 bits: for 0x0A0B0C, red
 * is 12, green 11, blue 10. toHex prints two lowercase digits per part in red, green, blue order,
 * giving "0c0b0a", the reverse byte order of the packed value.
 */
public final class Rgb {
    public int red, green, blue, rgb;

    public Rgb() { setFromRgb(0); }
    public Rgb(int rgb) { setFromRgb(rgb); }
    public Rgb(String s) { setFromString(s); }
    public Rgb(int r, int g, int b) { red = r; green = g; blue = b; rgb = packRgb(r, g, b); }

    // red is the low byte, blue the high byte
    private void setFromRgb(int rgb) {
        int v = rgb & 0xFFFFFF;
        red = v % 256;
        int t = (v - red) / 256;
        green = t % 256;
        blue = (t - green) / 256;
        this.rgb = packRgb(red, green, blue);
    }

    private void setFromString(String s) { setFromRgb(Utils.parseColor(s, 0)); }

    public final String toHex() {
        String hr = Integer.toHexString(red), hg = Integer.toHexString(green), hb = Integer.toHexString(blue);
        if (hr.length() < 2) hr = new StringBuffer("0").append(hr).toString();
        if (hg.length() < 2) hg = new StringBuffer("0").append(hg).toString();
        if (hb.length() < 2) hb = new StringBuffer("0").append(hb).toString();
        return new StringBuffer(String.valueOf(hr)).append(hg).append(hb).toString();
    }

    public static int packRgb(int r, int g, int b) { return r + g * 256 + b * 256 * 256; }
}
