import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 6: a fresh install's Play runs the tutorial. A player reads each step's message (texts
 * 158-161, 163-166), does what the gated steps ask (jump, throw a ball, bounce one back) and
 * reaches the level menu; the Tutorial item then leads back to the main menu.
 */
public class TutorialTest {
    static final int[] TEXTS = {158, 159, 160, 161, 163, 164, 165, 166};

    @Test
    public void freshPlayRunsEveryTutorialStepToTheLevelMenu() throws Exception {
        Player.start("src/main/jad/game.jad");
        assertTrue(Player.toMainMenu());
        assertTrue("a fresh install", GameScene.skipTutorial);
        Player.press(Player.LEFT_SOFT); // Play
        assertTrue(Player.reaches(30));
        for (int step = 0; step < 8; step++) {
            final int s = step;
            assertTrue("step " + step + "'s message shows", Player.waitFor(
                    () -> GameScene.popup != null && GameScene.tutorialStep == s, 60000));
            Draw popup = GameScene.popup;
            assertEquals(Device.loadString(TEXTS[step]), String.join(" ", popup.itemWrappedLines[0]));
            assertTrue("the whole message fits the box", popup.contentHeight <= popup.visibleHeight);
            Thread.sleep(300);
            Player.press(Player.LEFT_SOFT); // OK
            assertTrue(Player.waitFor(() -> GameScene.popup == null, 2000));
            if (step == 2) {
                Player.press(Player.RIGHT, Player.RIGHT, Player.RIGHT); // round the wall in lane 2
            } else if (step == 3) {
                Player.press(Player.FIRE); // jump
            } else if (step == 6) {
                // Jump as the warning shows, until a ball has bounced off.
                for (int throwsSeen = 0; throwsSeen < 30 && !GameScene.visited[5]; throwsSeen++) {
                    assertTrue("the rival throws", Player.waitFor(() -> SpriteManager.game.incomingWarning[0]
                            && GameScene.popup == null || GameScene.visited[5], 30000));
                    if (!GameScene.visited[5]) {
                        Player.press(Player.FIRE);
                    }
                }
                assertTrue("a ball bounced off the player", GameScene.visited[5]);
            }
        }
        assertTrue("the finish leads to the level menu", Player.waitFor(() -> GameScene.sceneState == 2, 30000));
        assertEquals(0, GameScene.gameMode);
        assertFalse("the first tutorial is over", GameScene.skipTutorial);
        Player.press(Player.RIGHT_SOFT); // Back
        assertTrue(Player.reaches(0));
        Player.press(Player.DOWN, Player.LEFT_SOFT); // Tutorial, now shown as the second item
        assertTrue(Player.waitFor(() -> GameScene.popup != null && GameScene.tutorialStep == 0, 30000));
        Thread.sleep(300);
        Player.press(Player.LEFT_SOFT, Player.LEFT_SOFT); // OK, then Skip
        assertTrue("a later tutorial ends on the main menu", Player.reaches(0));
    }
}
