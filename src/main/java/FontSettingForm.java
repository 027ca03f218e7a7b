/*
 * Lets the user edit one FontSettings object on a form. show() reuses a single shared instance: it
 * copies the given settings into the choice groups and fields, then displays the form. The color
 * commands open ColorPicker under a frame name, and when the picker reports Exit through
 * resolve(), the color list is updated, this form is shown again and the picker is closed. On OK,
 * readSettings writes the widget values back into that same settings object before Exit goes to
 * the listener in frame; Cancel sends Exit without writing. hide() disposes the registries and
 * command sets and drops the instance.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
    @brief A Form for setting Font Style, Size, Color (and Color Effect)
*/
public final class FontSettingForm extends Form
implements CommandListener, ItemCommandListener, Resolver
{
    private CommandSet okCancelMenu;    // OK/Cancel buttons
    private CommandSet editColorMenu;   // Edit button
    private CommandSet colorEffectMenu; // Add/Edit/Delete/Clear buttons
    private ChoiceGroup styleGroup;   // checkbox Style (Bold etc)
    private ChoiceGroup nameGroup;    // choice Font Name
    /**
     * At most two digits, so 0 to 99 can be typed; readSettings later clamps the value to 6..30.
     */
    private TextField sizeField = new TextField("Font Size", "10", 2, TextField.NUMERIC);
    private TextField nameField = new TextField("Font Name", "", 100, TextField.ANY);
    private ChoiceGroup formatGroup;  // choice Format Mode
    private ChoiceGroup colorGroup;   // choice Font Color
    private ChoiceGroup effectGroup;  // choice Color Effect
    /**
     * Held by reference, so OK writes its values into the caller's own object rather than a copy.
     */
    public FontSettings settings;       // initial values

    /**
     * Holds the single listener added by show(); commandAction sends it Exit with "After OK" or
     * "After Cancel".
     */
    public CallbackRegistry frame = new CallbackRegistry("FrameFontSetting");

    /// build the form; call release() on dispose/destroy
    public FontSettingForm()
    {
        super("Font Setting");

        // create command sets
        okCancelMenu = new CommandSet();
        editColorMenu = new CommandSet();
        colorEffectMenu = new CommandSet();

        // The position in this array is the value stored in settings.formatMode, so the order must
        // not change.
        String[] formats =
        new String[] { "None", "Simple", "Wild", "Fade" , "Auto Change" };
        formatGroup = new ChoiceGroup("Format Mode", Choice.EXCLUSIVE,
                                      formats, null);
        append(formatGroup);

        // Indices 0, 1 and 2 map to bold, italic and underline in setStyleChecks and readSettings.
        String[] styles = new String[] { "Bold", "Italic", "Underline" };
        styleGroup = new ChoiceGroup("Font Style", Choice.MULTIPLE,
                                     styles, null);
        append(styleGroup);

        // listed font names
        String[] fontNames = new String[] { "Arial", "Times New Roman",
                                            "Courier New", "Custom Font" };
        // Index 3 means the name is taken from nameField; the code relies on exactly four entries.
        nameGroup = new ChoiceGroup("Font Name", Choice.EXCLUSIVE,
                                    fontNames, null);
        append(nameGroup);

        // custom font can be typed in this field
        append(nameField);

        append(sizeField);

        // Holds a single entry at index 0; edits replace it rather than adding rows.
        colorGroup = new ChoiceGroup("Font Color", Choice.EXCLUSIVE);
        append(colorGroup);

        effectGroup = new ChoiceGroup("Color Effect", Choice.EXCLUSIVE);
        append(effectGroup);

        // define available commands
        okCancelMenu.addLabel("OK");
        okCancelMenu.addLabel("Cancel");
        // This form is both the target and the listener, so OK/Cancel reach commandAction(Command,
        // Displayable).
        okCancelMenu.attachCommands(this, this);

        editColorMenu.addLabel("Edit Color");
        // Item commands on the two color groups reach commandAction(Command, Item), which tells
        // them apart by the item.
        editColorMenu.attachItemCommands(colorGroup, this);

        colorEffectMenu.addLabel("Add Color");
        colorEffectMenu.addLabel("Edit Color");
        colorEffectMenu.addLabel("Delete Color");
        colorEffectMenu.addLabel("Clear Color");
        colorEffectMenu.attachItemCommands(effectGroup, this);
    }

    /**
        @brief free memory
        So this object not becomes permanent
    */
    private void release()
    {
        // Each reference is tested before disposal so that a second call does nothing.
        if (frame != null)
	    {
	        frame.dispose();
	        frame = null;
	    }

        if (okCancelMenu != null)
        {
            okCancelMenu.dispose();
            okCancelMenu = null;
        }

        if (editColorMenu != null)
        {
            editColorMenu.dispose();
            editColorMenu = null;
        }

        if (colorEffectMenu != null)
        {
            colorEffectMenu.dispose();
            colorEffectMenu = null;
        }

        styleGroup = null;
        nameGroup = null;
        sizeField = null;
        nameField = null;
        formatGroup = null;
        colorGroup = null;
        effectGroup = null;
    }

    /**
     * Displays the form again without releasing anything, since the shared instance is reused by
     * later show() calls.
     */
    private void goBack()
    {
        // NO memory release here
        Main.showForm( this );
    }

    /// set initial values
    private void applySettings(FontSettings newSettings)
    {
        settings = newSettings;

        // A null argument keeps the widgets as they were while still replacing the stored
        // reference.
        if (settings != null)
        {
            setStyleChecks();
            setFontChoices();
            setFormatMode();
            setColorList();
            setColorEffects();
        }
    }

    private void setStyleChecks()
    {
        styleGroup.setSelectedIndex(0, settings.bold);
        styleGroup.setSelectedIndex(1, settings.italic);
        styleGroup.setSelectedIndex(2, settings.underline);
    }

    private void setFontChoices()
    {
        String str = settings.fontName;
        int size = settings.fontSize;

        // search a match in listed fonts
        String lowerStr = str.toLowerCase();
        // Defaults to 3, so an unlisted name selects "Custom Font".
        int k, match = 3;

        // Case-insensitive match: "courier new" gives match 2, and the field shows "Courier New";
        // "Verdana" gives match 3, and the field shows "Verdana".
        for (k = 0; k < 4; ++k)
        {
            String uiName = nameGroup.getString(k);

            if (uiName.toLowerCase().equals(lowerStr))
            {
                match = k;
                break;
            }
        }

        for (k = 0; k < 4; ++k)
            nameGroup.setSelectedIndex( k, (k == match) );

        if (match >= 0 && match < 3)
            str = nameGroup.getString(match);

        sizeField.setString( String.valueOf(size) );
        nameField.setString( str );
    }

    private void setFormatMode()
    {
        int mode = settings.formatMode;

        // Any value outside 0..4 falls back to "None"; for example, 7 becomes 0.
        if (mode < 0 || mode > 4)
            mode = 0;

        formatGroup.setSelectedIndex( mode, true );
    }

    private void setColorList()
    {
        // Rebuilt from scratch so repeated show() calls don't accumulate entries.
        colorGroup.deleteAll();
        appendColorItem( colorGroup, -1, settings.textColor );
        colorGroup.setSelectedIndex( 0, true );
    }

    private void setColorEffects()
    {
        effectGroup.deleteAll();

        int count, k, size = settings.colorEffectList.size();

        for (count = 0, k = 0; k < size; ++k)
        {
            Rgb rgb = (Rgb)( settings.colorEffectList.elementAt(k) );
            appendColorItem( effectGroup, -1, rgb );
            ++count;
        }

        // A black placeholder keeps the group non-empty, so selecting index 0 below is valid;
        // readSettings then saves that placeholder as an effect.
        if (count == 0)
        {
            Rgb def = new Rgb(0);
            appendColorItem( effectGroup, -1, def );
        }

        effectGroup.setSelectedIndex( 0, true );
    }

    private void appendColorItem( ChoiceGroup g, int k, Rgb rgb )
    {
        addColorItem( g, k, rgb, false );
    }

    /**
     * Draws a 16x16 swatch after setting the color through a TextPainter on its Graphics. It then
     * labels the swatch "r,g,b (#hex)", the format parseColorLabel reads back. With k == -1 the
     * row is appended; otherwise it is inserted after row k or replaces row k. For example, with k
     * = 1 and bInsert true, the new row lands at index 2.
     */
    private static void addColorItem( ChoiceGroup g, int k, Rgb rgb, boolean bInsert )
    {
        String label = "";
        Image img = Image.createImage(16, 16);
        Graphics gr = img.getGraphics();
        TextPainter tp = new TextPainter(gr);

        gr.setGrayScale(0);
        tp.setColor( rgb.red, rgb.green, rgb.blue );
        gr.fillRect( 0, 0, 16, 16 );

        if (k == -1)
        {
            label = new StringBuffer()
            .append(rgb.red).append(",")
            .append(rgb.green).append(",")
            .append(rgb.blue).append(" (#")
            .append( rgb.toHex() ).append(")")
            .toString();

            g.append( label, img );
        }
        else
        if (bInsert)
        {
            label = new StringBuffer()
            .append(rgb.red).append(",")
            .append(rgb.green).append(",")
            .append(rgb.blue).append(" (#")
            .append( rgb.toHex() ).append(")")
            .toString();

            g.insert( k + 1, label, img );
        }
        else
        {
            label = new StringBuffer()
            .append(rgb.red).append(",")
            .append(rgb.green).append(",")
            .append(rgb.blue).append(" (#")
            .append( rgb.toHex() ).append(")")
            .toString();

            // Replacing uses an immutable copy of the drawn swatch.
            g.set( k, label, Image.createImage(img) );
        }
    }

    /// read all new values into settings
    private void readSettings()
    {
        settings.bold = styleGroup.isSelected(0);
        settings.italic = styleGroup.isSelected(1);
        settings.underline = styleGroup.isSelected(2);

        int k = nameGroup.getSelectedIndex();

        // A custom choice with an empty name falls back to "Arial".
        if (k == 3)
        {
            if (nameField.getString().length() > 0)
                settings.fontName = nameField.getString();
            else
                settings.fontName = "Arial";
        }
        else
            settings.fontName = nameGroup.getString(k);

        // Unparsable text gives 10; the result is then clamped, so 3 becomes 6 and 45 becomes 30.
        settings.fontSize = Utils.parseIntOr( sizeField.getString(), 10 );

        if (settings.fontSize < 6)
            settings.fontSize = 6;

        if (settings.fontSize > 30)
            settings.fontSize = 30;

        settings.formatMode = formatGroup.getSelectedIndex();
        Rgb rgb, rgb2 = null;

        // Only row 0 is read; if its label cannot be parsed, the previous textColor is kept.
        if ( null != (rgb = parseColorLabel( colorGroup.getString(0) ) ) )
            settings.textColor = rgb;

        // The effect list is rebuilt from every row in display order; rows whose label fails to
        // parse are skipped.
        settings.colorEffectList.removeAllElements();
        int size = effectGroup.size();

        for (k = 0; k < size; ++k)
        {
            if ( null != (rgb2 = readColor(effectGroup, k) ) )
                settings.colorEffectList.addElement(rgb2);
        }
    }

    private static Rgb parseColorLabel( String str )
    {
        Rgb rgb = null;
        // For "180,0,0 (#X)", the substring runs from just after " (" to ")", giving "#X", which
        // is passed to the Rgb constructor.
        int open = str.indexOf(" (");
        int close = str.indexOf(")");

        if (open >= 0 && close > open)
        {
            String hex = str.substring( open + 2, close );
            rgb = new Rgb(hex);
        }

        return rgb;
    }

    private Rgb readColor(ChoiceGroup g, int index)
    {
        Rgb rgb = null;
        String str;

        try
        {
            // An index of -1 means the current selection. An out-of-range index or any parse error
            // is swallowed and yields null.
            if (index < 0)
                index = g.getSelectedIndex();

            rgb = parseColorLabel( str = g.getString(index) );
        }
        catch ( Exception e ) {}

        return rgb;
    }

    private void deleteColorEffect()
    {
        int k = effectGroup.getSelectedIndex();

        if (k >= 0)
        {
            effectGroup.delete(k);

            boolean bEmpty = true;

            // If the deletion emptied the group, selecting row 0 throws. bEmpty then stays true
            // and a black row is added, so the list never ends up empty.
            try
            {
                effectGroup.setSelectedIndex( 0, true );

                if (effectGroup.getSelectedIndex() == 0)
                    bEmpty = false;
            }
            catch ( Exception e ) {}

            if ( bEmpty )
            {
                Rgb rgb = new Rgb(0);
                addColorItem( effectGroup, -1, rgb, true );
            }
        }
    }

    /// respond to Ok, Cancel etc
    public final void commandAction(Command cmd, Displayable dis)
    {
        String str;

        // Cancel leaves settings untouched; only OK copies the widget values back before notifying
        // the listener.
        if ((str = cmd.getLabel()).equals("Cancel"))
            frame.dispatchString("Exit", "After Cancel");
        else
        if (str.equals("OK"))
        {
            readSettings();
            frame.dispatchString("Exit", "After OK");
        }
    }

    /// respond to Edit, Add, Delete Color
    public final void commandAction(Command cmd, Item item)
    {
        String str = cmd.getLabel();

        // "Edit Color" exists on both groups, so the item is checked first; with a null color the
        // picker gets null.
        if (item == colorGroup)
        {
            if (str.equals("Edit Color"))
            {
	            Rgb rgb = readColor(colorGroup, 0);
                ColorPicker.show( this, "FrameFontColorEdit", "Edit Color", rgb );
            }
        }
        else
        if (str.equals("Add Color"))
        {
            // A new effect starts as mid grey (128,128,128) in the picker.
            ColorPicker.show( this, "FrameColorEffectAdd", "Add Color", new Rgb(128, 128, 128) );
        }
        else
        if (str.equals("Edit Color"))
        {
	        Rgb rgb = readColor(effectGroup, -1);
            ColorPicker.show( this, "FrameColorEffectEdit", "Edit Color", rgb );
        }
        else
        if (str.equals("Delete Color"))
        {
            deleteColorEffect();
        }
        else
        if (str.equals("Clear Color"))
        {
            // Clearing also leaves one black row, matching the rule that the effect group is never
            // empty.
            effectGroup.deleteAll();

            Rgb rgb = new Rgb(0);
            addColorItem( effectGroup, -1, rgb, true );
        }
    }

    /// receive message from ColorPicker
    public final int resolve(String from, String event, String nowhat)
    {
        // The frame name passed to ColorPicker.show tells which edit produced the result, and each
        // branch returns to this form and closes the picker whether or not OK was chosen.
        if (from.equals("FrameFontColorEdit") && event.equals("Exit"))
        {
            if (nowhat.equals("After OK"))
            {
            	Rgb rgb = new Rgb( ColorPicker.instance.getColor() );

                int index = 0;
                // Index 0 with appendColorItem replaces the only text-color row, because
                // addColorItem with a k other than -1 and no insert calls set.
                appendColorItem( colorGroup, index, rgb );
            }

            goBack();

            // release unneeded memory
            ColorPicker.close();
        }
        else
        if (from.equals("FrameColorEffectAdd") && event.equals("Exit"))
        {
            if (nowhat.equals("After OK"))
            {
            	Rgb rgb = new Rgb( ColorPicker.instance.getColor() );

                // The new color goes right after the selected row. If nothing is selected, the
                // index is -1 and it is appended at the end.
                int index = effectGroup.getSelectedIndex();
                addColorItem( effectGroup, index, rgb, true );
            }

            goBack();

            // release unneeded memory
            ColorPicker.close();
        }
        else
        if (from.equals("FrameColorEffectEdit") && event.equals("Exit"))
        {
            if (nowhat.equals("After OK"))
            {
            	Rgb rgb = new Rgb( ColorPicker.instance.getColor() );

                // Replaces the selected row in place; with no selection (-1), it appends instead.
                int index = effectGroup.getSelectedIndex();
                addColorItem( effectGroup, index, rgb, false );
            }

            goBack();

            // release unneeded memory
            ColorPicker.close();
        }

        return 0;
    }

    /**
     * Shared form reused across show() calls until hide() clears it.
     */
    public static FontSettingForm instance;

    /**
        @brief Set initial property values
        @param listener display to accept results
        @param fontStyles initial values
    */
    public static void show
    (Object listener, FontSettings fontStyles)
    {
        if (instance == null)
            instance = new FontSettingForm();

        // Any previous listener is removed so only the caller of this show() gets the Exit event.
        instance.frame.clear();
        instance.frame.add(listener);
        instance.applySettings(fontStyles);
        instance.goBack();
    }

    /// call this when stopping app
    public static void hide()
    {
        // Clearing the shared reference makes the next show() build a new form.
        if (instance != null)
        {
            instance.release();
            instance = null;
        }
    }

}
