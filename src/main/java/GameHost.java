import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet the emulator starts. When the game loop starts it sets up the fonts, the menu arrows,
 * the soft-key commands and the colour tables, then runs the screen flow through GameScreen, the
 * ViewHandler: the menus come from the MENUS table, the other screens are drawn, ticked and given
 * keys by GameScreen itself.
 */
public class GameHost extends GameMidlet {
    /** Command keys of the soft keys; each is registered with its label through Device.putSlot. */
    static final int SELECT = 0, OK = 1, EXIT = 3, BACK = 5, PAUSE = 9, LEVEL_BACK = 13, END_TUTORIAL = 14;

    /** {command key, label text, slot value}: slot value 2 takes the left soft key, 1 the right. */
    private static final int[][] COMMANDS = {
        {SELECT, 500, 2}, {OK, 501, 2}, {EXIT, 502, 1}, {BACK, 503, 1}, {PAUSE, 504, 1},
        {LEVEL_BACK, 503, 1}, {END_TUTORIAL, 505, 2},
    };

    /** Item kinds: a row to choose, a text, a slider 0..5 and an off/on choice. */
    private static final int ROW = 0, TEXT = 1, SLIDER = 4, CHOICE = 5;
    /** An action above this opens the address of property (action - OPEN_URL). */
    private static final int OPEN_URL = 100;
    private static final int STAY = -1;
    /** Milliseconds a frame, the 40 that GameMidlet's timing starts from. */
    private static final int FRAME_TIME = 40;

    /**
     * One row a menu: screen, layout (0 rows, 1 text page), title text, style, the command of the
     * right soft key (or of the only one on a text page), its action and the screen it leads to;
     * then six values an item: item id, kind, text, action, next screen and the condition that
     * shows it (-1 for none).
     */
    private static final int[][] MENUS = {
        {0, 0, 60, 3, EXIT, 3, STAY,
            0, ROW, -1, -1, 29, -1,
            2, ROW, 510, 2, 30, -1,
            3, ROW, 511, 2, 30, -1,
            5, ROW, 512, -1, 4, -1,
            6, ROW, 513, OPEN_URL + 5, STAY, -1,
            7, ROW, 514, OPEN_URL + 6, STAY, -1,
            8, ROW, 515, -1, 15, -1,
            9, ROW, 516, -1, 25, -1,
            11, ROW, 517, -1, 26, -1,
            13, ROW, 518, -1, 32, 43,
            14, ROW, 519, -1, 33, 44,
            15, ROW, 502, 3, STAY, -1},
        {4, 0, 512, 3, BACK, -1, 0,
            1, SLIDER, 520, 14, STAY, -1,
            4, ROW, 521, 19, STAY, -1,
            6, ROW, 522, 20, STAY, -1,
            7, ROW, 523, 17, 36, -1,
            8, ROW, 524, -1, 27, 40},
        {10, 0, 525, 3, BACK, 12, 30,
            2, SLIDER, 520, 10, STAY, -1,
            4, ROW, 71, 12, 30, -1,
            5, ROW, 526, -1, 0, -1},
        {15, 0, 515, 3, BACK, -1, 0,
            3, ROW, 511, 2, 30, -1,
            8, ROW, 527, -1, 7, -1,
            9, ROW, 528, -1, 37, -1,
            11, ROW, 529, -1, 38, -1,
            12, ROW, 524, -1, 28, 40},
        {20, 0, 530, 3, BACK, -1, 0,
            0, CHOICE, 531, 23, STAY, -1,
            1, CHOICE, 532, 24, STAY, -1,
            2, CHOICE, 533, 25, STAY, -1,
            3, CHOICE, 534, -1, STAY, -1,
            5, ROW, 535, 22, 0, -1},
        {7, 1, 527, 5, BACK, -1, 15, 0, TEXT, 536, -1, STAY, -1},
        {36, 1, 523, 5, OK, -1, 4, 0, TEXT, 537, -1, STAY, -1},
        {37, 1, 528, 5, BACK, -1, 15, 0, TEXT, 538, -1, STAY, -1},
        {38, 1, 529, 5, BACK, -1, 15, 0, TEXT, 539, -1, STAY, -1},
    };

    /** Screens that end by themselves and the screen each leads to; the others go back to their menu. */
    private static final int[][] NEXT = {{22, 23}, {23, 35}, {35, 0}, {25, 0}, {26, 0}, {29, 0}};

    GameScreen view;
    /** Set once the screen is ready for keys, after its menu and soft keys. */
    volatile int screen = -1;
    private int[] menuRow;
    private MenuScreen menu;
    /** The menu screen that a page or the game returns to. */
    private int returnScreen;
    private boolean loading;

    public void render(Graphics g) {
        if (loading) {
            view.paintLoading(g, 0);
        } else if (menu != null) {
            view.paintMenu(screen, g, menu);
        } else if (view != null) {
            view.paintScreen(screen, g);
        }
    }

    public void onTick(int frameTime) {
        int code = view.updateScreen(screen, frameTime);
        if (code == 1) {
            show(20);
        } else if (code == 4) {
            show(10);
        } else if (code == 6 || code == 7) {
            show(0);
        } else if (code == -2 || code == -3) {
            show(next(screen));
        } else if (menu != null) {
            int[] result = menu.update(frameTime);
            if (result != null) {
                if (result[0] == 1) {
                    choose(itemAt(menu.getSelectedIndex()));
                } else if (result[1] == menuRow[4]) {
                    choose(4);
                }
            }
        }
        try {
            // The loop itself never waits: a frame of FRAME_TIME gives the timers their time.
            Thread.sleep(FRAME_TIME);
        } catch (InterruptedException e) {
        }
    }

    public void onKey(int key, int kind) {
        if (view == null) {
            return;
        }
        if (menu != null) {
            menu.handleKey(key, kind);
        }
        view.handleKey(screen, key, kind);
    }

    public void onState(int state) {
        if (state == STATE_GAME_LOOP_STARTED) {
            ShadowedText text = new ShadowedText(null, null,
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            ShadowedText hud = new ShadowedText(null, null,
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, 0);
            // Draw measures an item in the focus font and MenuScreen draws the others in the normal
            // font, so the two slots get the same font.
            Draw.setFonts(text, text, text);
            Draw.setArrows(new SpriteAnimation(ImageLoader.loadFrameSets(ARROW_UP, true), false),
                    new SpriteAnimation(ImageLoader.loadFrameSets(ARROW_DOWN, true), false));
            for (int i = 0; i < COMMANDS.length; i++) {
                Device.putSlot(COMMANDS[i][0], COMMANDS[i][1], null, COMMANDS[i][2]);
            }
            ImageLoader.loadColorTables();
            view = new GameScreen(this, text, text, hud);
            show(22);
        } else if (state == STATE_PAUSED && view != null) {
            view.pause();
        }
    }

    /** Runs what the menu row's values at offset i give: the action, then the next screen. */
    private void choose(int i) {
        int action = menuRow[i + 1];
        if (action > OPEN_URL) {
            GameMidlet.openUrl(Device.getProperty(action - OPEN_URL));
        } else if (action != -1) {
            view.runAction(screen, action);
        }
        if (menuRow[i + 2] != STAY) {
            show(menuRow[i + 2]);
        }
    }

    /** The offset of the item's action in the menu row. */
    private int itemAt(int item) {
        for (int i = 7; i < menuRow.length; i += 6) {
            if (menuRow[i] == item) {
                return i + 2;
            }
        }
        return 0;
    }

    private int next(int id) {
        for (int i = 0; i < NEXT.length; i++) {
            if (NEXT[i][0] == id) {
                return NEXT[i][1];
            }
        }
        return returnScreen;
    }

    /** Leaves the current screen for screen id, preparing what the new one loads. */
    private void show(int id) {
        int previous = screen;
        if (previous == 35) {
            view.freeResource(5, 0);
        }
        menu = null;
        menuRow = null;
        for (int i = 0; i < MENUS.length; i++) {
            if (MENUS[i][0] == id) {
                menuRow = MENUS[i];
            }
        }
        if (menuRow != null && id != 36 && id != 37 && id != 38) {
            returnScreen = id;
        }
        Device.reset();
        if (id == 22 || id == 23 || id == 35) {
            loading = true;
            Device.renderFrame();
            view.loadResource(5, id == 22 ? 0 : id == 23 ? 1 : 2);
            loading = false;
        } else if (id == 28 || id == 32 || id == 33) {
            // The condition that showed the page's item selects its state.
            view.isVisible(id == 28 ? 40 : id == 32 ? 43 : 44);
            Device.getScreen().open();
        } else if (id == 25 || id == 26 || id == 27 || id == 29) {
            view.prepareScreen(id, 0);
        }
        if (menuRow != null) {
            menu = buildMenu(previous, id);
        } else {
            view.enterScreen(previous, id, null);
        }
        screen = id;
    }

    private MenuScreen buildMenu(int previous, int id) {
        MenuScreen m = new MenuScreen();
        int count = 0;
        for (int i = 7; i < menuRow.length; i += 6) {
            count = Math.max(count, menuRow[i] + 1);
        }
        m.init(menuRow[1], count, menuRow[1] == 1 ? 0 : 1);
        view.prepareMenu(id, m, 1);
        view.setMenuTitle(id, m, Device.loadString(menuRow[2]), null, 3);
        view.setMenuStyle(id, m, menuRow[3]);
        String[] offOn = {Device.loadString(540), Device.loadString(541)};
        for (int i = 7; i < menuRow.length; i += 6) {
            int item = menuRow[i];
            if (menuRow[i + 5] != -1 && !view.isVisible(menuRow[i + 5])) {
                continue;
            }
            String label = view.getItemLabel(item, menuRow[i + 2], id);
            if (label == null) {
                continue;
            }
            int action = menuRow[i + 3];
            if (menuRow[i + 1] == SLIDER) {
                view.addSlider(id, m, item, label, null, null, 0, 5, action);
            } else if (menuRow[i + 1] == CHOICE) {
                view.addChoice(id, m, item, label, null, null, offOn, null, null, action);
            } else {
                view.addItem(id, m, item, menuRow[i + 1], label, null, null, action);
            }
        }
        view.prepareMenu(id, m, 2);
        view.enterScreen(previous, id, m);
        view.setMenuBounds(id, m);
        if (menuRow[1] == 1) {
            m.setCommandKey(menuRow[4], 0);
        } else {
            m.setCommandKey(SELECT, 0);
            m.setCommandKey(menuRow[4], 1);
        }
        m.refresh();
        return m;
    }

    /** The frame data of the menu arrows, for the idle, pressed and scrolling sequences. */
    private static final int[] ARROW_UP = {65574, 65574, 65574}, ARROW_DOWN = {65575, 65575, 65575};
}
