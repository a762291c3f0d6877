import javax.microedition.lcdui.Graphics;

/**
 * The shared screen that Device hands out: the main menu's link item and the link pages that
 * GameScreen shows as screens 27, 28, 29, 32 and 33.
 */
public interface Screen {
    /** The kind of the last input; 4 means touch. */
    public int getInputMode();

    /** Runs the page one frame; non-zero once it has ended, 4 when touch input ended it. */
    public int update(int timeDelta);

    public void paint(Graphics g);

    public void handleKey(int key, int kind);

    /** Selects the page state; true when that page has something to show. */
    public boolean selectState(int state);

    public void open();

    /** The label of the main menu's link item, or null to hide it. */
    public String getTitle();
}
