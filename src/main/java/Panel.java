// Project class (missing, written from its callers): base of ScrollText, an on-screen text panel with soft-key labels.
public class Panel {

    // Kind of panel given by the subclass (ScrollText passes 1).
    public final byte kind;

    // Indexes into Drawable.hints for the left/right soft-key labels; -1 = no label.
    public int leftSoftKey;

    public int rightSoftKey;

    // Graphics anchor and position of the panel's text.
    public int anchor;

    public int x;

    public int y;

    public Panel(byte kind) {
        this.kind = kind;
        this.leftSoftKey = -1;
        this.rightSoftKey = -1;
        this.anchor = 20;
    }
}
