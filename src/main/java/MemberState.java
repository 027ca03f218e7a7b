/**
 * Text label and selection flag; populate skips members whose selected flag is set.
 */
public final class MemberState {
    public String label;
    public boolean selected;

    public MemberState() {
        label = "";
        selected = false;
    }
}
