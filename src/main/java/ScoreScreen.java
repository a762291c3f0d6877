import javax.microedition.lcdui.Graphics;

/**
 * Screen 26: the best score and the stars of each level, as GameScene holds them, on one page
 * built like SmsSender's screens. OK (command 1) or back (command 5) ends it.
 */
public class ScoreScreen {
    private static UiListener page;

    public static void prepare() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScene.MAX_LEVELS; i++) {
            text.append(Device.formatMessage(Device.loadString(SCORE_LINE), new String[] {
                    String.valueOf(i + 1), String.valueOf(GameScene.bestScores[i]),
                    String.valueOf(GameScene.levelStars[i])})).append("\\n");
        }
        page = DefaultScreen.createPage(Device.loadString(SCORE_TITLE), text.toString(),
                GameHost.OK, GameHost.BACK);
    }

    /** 1 after OK, 2 after back, 0 while the page is shown. */
    public static int update(int timeDelta) {
        int[] command = page.update(timeDelta);
        if (command == null) {
            return 0;
        }
        return command[1] == GameHost.OK ? 1 : 2;
    }

    public static void paint(Graphics g) {
        page.paint(g, 0, 0);
    }

    public static void handleKey(int key, int kind) {
        page.handleKey(key, kind);
    }

    private static final int SCORE_TITLE = 495;
    private static final int SCORE_LINE = 496;
}
