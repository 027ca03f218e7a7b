/**
    A record for one styled string
 */
public final class StyledText
{
    public String content = "";
    public ItemList2 style = new ItemList2();
}
