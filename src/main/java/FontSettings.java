/*
 * Holds font name, size, style flags, format mode, text color and a list of color-effect Rgb
 * values, seeded with three effects, and converts them to and from one '#'-separated line.
 * copyFrom makes a deep copy using fresh Rgb objects; serialize writes eight fields in a fixed
 * order that deserialize reads back by position.
 */
import java.util.Vector;

/**
    @brief Information to render a string with Color Effects
*/
public class FontSettings
{
    public String fontName = "Arial";
    public int fontSize = 10;
    public boolean bold = false, italic = false, underline = false;
    public int formatMode = 0;
    public int colorIndex = 0;
    public Rgb textColor = new Rgb(0, 0, 0);
    public Vector colorEffectList = new Vector();

    /// default color effects: red, green, blue
    public FontSettings()
    {
        Rgb rgb;

        rgb = new Rgb(180, 0, 0);
        colorEffectList.addElement(rgb);

        rgb = new Rgb(0, 180, 0);
        colorEffectList.addElement(rgb);

        rgb = new Rgb(0, 0, 180);
        colorEffectList.addElement(rgb);
    }

    /**
        @brief Copy values from one object to another
        @param tag destination
        @param source source
    */
    public static void copyFrom(FontSettings tag, FontSettings source)
    {
        if (!( tag == null || source == null ))
        {
            tag.fontName = source.fontName;
            tag.fontSize = source.fontSize;
            tag.bold = source.bold;
            tag.italic = source.italic;
            tag.underline = source.underline;
            tag.formatMode = source.formatMode;
            tag.colorIndex = source.colorIndex;
            // New Rgb objects are built from the packed value so the two settings objects never
            // share a color.
            tag.textColor = new Rgb( source.textColor.rgb );

            tag.colorEffectList.removeAllElements();
            int k, len = source.colorEffectList.size();

            for (k = 0; k < len; ++k)
            {
                Rgb orig = (Rgb)( source.colorEffectList.elementAt(k) );

                // Null entries are dropped, so the copy may be shorter than the source.
                if (orig != null)
                {
                    Rgb clon = new Rgb( orig.rgb );
                    tag.colorEffectList.addElement(clon);
                }
            }

            // Keeps colorIndex inside the copied list: 5 with three entries becomes 2, and an
            // empty list gives -1, which the next check raises to 0.
            if (tag.colorIndex >= tag.colorEffectList.size())
                tag.colorIndex = tag.colorEffectList.size() - 1;

            if (tag.colorIndex < 0)
                tag.colorIndex = 0;
        }
    }

    /**
        @brief Save font settings into string
        @param tag source of values
    */
    public static String serialize(FontSettings tag)
    {
        // Layout is name#size#bold#italic#underline#mode#textHex#effects, with effects joined by
        // commas; the defaults give "Arial#10#false#false#false#0#" followed by the text hex and
        // three effect hexes.
        StringBuffer outp = new StringBuffer();
        outp.append( tag.fontName );
        outp.append( "#" + tag.fontSize );
        outp.append( "#" + tag.bold );
        outp.append( "#" + tag.italic );
        outp.append( "#" + tag.underline );
        outp.append( "#" + tag.formatMode );
        outp.append( "#" + tag.textColor.toHex() );

        StringBuffer ex = new StringBuffer();
        int k, len = tag.colorEffectList.size();

        for (k = 0; k < len; ++k)
        {
            Rgb exct = (Rgb)( tag.colorEffectList.elementAt(k) );

            if (exct != null)
            {
                if (k == 0)
                    ex.append( exct.toHex() );
                else
                    ex.append( "," + exct.toHex() );
            }
        }

        outp.append( "#" + ex );
        return outp.toString();
    }

    /**
        @brief Restore font settings from String
        @param src source line to parse
    */
    public static FontSettings deserialize(String src)
    {
        String[] arr = Utils.split( src, "#" );
        FontSettings fs = new FontSettings();

        // Any other field count returns plain defaults, including the three default effects.
        if (arr.length != 8)
            return fs;

        fs.fontName = Utils.valueOrDefault( arr[0], "Arial" );
        fs.fontSize = Utils.parseIntOr( arr[1], 10 );
        fs.bold = Utils.isTrue( arr[2] );
        fs.italic = Utils.isTrue( arr[3] );
        fs.underline = Utils.isTrue( arr[4] );
        fs.formatMode = Utils.parseIntOr( arr[5], 0 );
        fs.textColor = new Rgb( arr[6] );

        // The default effects are discarded so that only the stored list remains.
        fs.colorEffectList.removeAllElements();
        arr = Utils.split( arr[7], "," );
        int k, len = arr.length;

        for (k = 0; k < len; ++k)
        {
            String hex = arr[k].trim();
            Rgb rgb = new Rgb(hex);
            fs.colorEffectList.addElement(rgb);
        }

        return fs;
    }
}
