import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Build, start: GameHost runs in the headless emulator and its game loop draws frames. */
public class GameLoopTest {
    @Test
    public void theGameLoopDrawsFramesInTheEmulator() throws Exception {
        Player.start("src/main/jad/game.jad");
        assertTrue("the splash gives way to the title text", Player.reaches(23));
        assertTrue("the title text is drawn on the canvas", Player.waitFor(() -> {
            for (int pixel : Player.pixels(128, 116)) {
                if ((pixel & 0xffffff) == 0) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }
}
