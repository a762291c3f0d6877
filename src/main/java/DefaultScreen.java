import javax.microedition.lcdui.Graphics;

/**
 * Link pages: page state n shows the address held in property n, OK (command 1) opens it through
 * GameMidlet.openUrl and back (command 5) leaves. Pages are built like SmsSender's screens.
 */
public class DefaultScreen implements Screen {
    private int state;
    private UiListener page;
    private String address;

    public int getInputMode() {
        // Device forwards key events only, so input is never touch.
        return 0;
    }

    public int update(int timeDelta) {
        // The game loop also ticks this screen, with no page open.
        if (page == null) {
            return 0;
        }
        int[] command = page.update(timeDelta);
        if (command == null) {
            return 0;
        }
        page = null;
        if (command[1] == GameHost.OK && address != null) {
            GameMidlet.openUrl(address);
        }
        return 1;
    }

    public void paint(Graphics g) {
        if (page != null) {
            page.paint(g, 0, 0);
        }
    }

    public void handleKey(int key, int kind) {
        if (page != null) {
            page.handleKey(key, kind);
        }
    }

    public boolean selectState(int state) {
        this.state = state;
        return Device.getProperty(state) != null;
    }

    public void open() {
        address = Device.getProperty(state);
        String title = getTitle();
        page = createPage(title != null ? title : Device.loadString(59),
                address != null ? address : "", address != null ? GameHost.OK : -1, GameHost.BACK);
    }

    public String getTitle() {
        String label = Device.getMenuLabel(0);
        return label.length() == 0 ? null : label;
    }

    /** A page with a title, a text and the commands for its left and right soft keys (-1 for none). */
    static UiListener createPage(String title, String text, int leftCommand, int rightCommand) {
        UiListener page = GameMidlet.getInstance().createScreen();
        page.init(1, 1, 0);
        page.setTitle(title, null, 1);
        page.addItem(0, 1, text, null, 0);
        page.setSize(Device.getScreenWidth(), Device.getScreenHeight());
        if (leftCommand != -1) {
            page.setCommandKey(leftCommand, 0);
        }
        page.setCommandKey(rightCommand, 1);
        page.refresh();
        return page;
    }
}
