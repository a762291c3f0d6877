import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screen flow: splash pages to the main menu, into a menu and back, and exit. */
public class FlowTest {
    @Test
    public void splashToMainMenuIntoOptionsAndBackThenExit() throws Exception {
        GameHost host = Player.start("src/main/jad/game.jad");
        assertTrue(Player.reaches(23));
        Player.press(Player.FIRE);
        assertTrue(Player.reaches(35));
        Player.press(Player.FIRE);
        assertTrue(Player.reaches(0));
        Player.press(Player.DOWN, Player.LEFT_SOFT);
        assertTrue("with no link properties, Options is the second item", Player.reaches(4));
        Player.press(Player.RIGHT_SOFT);
        assertTrue("Back leads back to the main menu", Player.reaches(0));
        Player.press('1', '2', '3', '6'); // the cheat code; '2' also moves up to Exit
        Thread.sleep(500);
        assertTrue("without property 16 the code does nothing", host.screen == 0);
        Player.press(Player.FIRE);
        assertTrue("Exit, the last item, ends the MIDlet", Player.waitFor(() -> host.finished, 5000));
    }
}
