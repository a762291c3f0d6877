/*
 * Launches the game once for the class and waits on its main menu, then builds MenuScreen objects
 * directly, sizes them to the device screen and checks what one right key press does to their
 * items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Draw's value items, on menus of their own while the game waits in its main menu. */
public class MenuRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Player.start("src/main/jad/game.jad");
        assertTrue(Player.toMainMenu());
    }

    @Test
    public void aSliderOnAMenuReusedWithMoreItemsAndAChoiceWithoutLabelsTakeRight() {
        MenuScreen menu = new MenuScreen();
        menu.init(0, 2, 1);
        menu.setSliderItem(1, "volume", null, 0, 5, -1);
        // Set up again with four items, the slider at index 3 lies beyond the earlier two; from 2,
        // one right press gives 3.
        menu.init(0, 4, 1);
        menu.setSliderItem(3, "volume", null, 2, 5, -1);
        menu.setSize(Device.getScreenWidth(), Device.getScreenHeight());
        menu.handleKey(Player.RIGHT, 0);
        assertEquals(3, menu.getItemValue(3));

        menu = new MenuScreen();
        menu.init(0, 1, 1);
        menu.setChoiceItem(0, "choice", null, null, null, -1);
        menu.setSize(Device.getScreenWidth(), Device.getScreenHeight());
        menu.handleKey(Player.RIGHT, 0);
        assertEquals(0, menu.getItemValue(0));
    }
}
