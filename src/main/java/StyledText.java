/**
    A record for one styled string
 */
public final class StyledText
{
    /**
     * One string with the layout used to render it.
     */
    public String content = "";
    public TextLayout style = new TextLayout();
}
