import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 5: a player picks a level, plays it to the finish with a pause on the way, sees the
 * results with a medal and finds the next level unlocked and saved; a locked level says so.
 */
public class PlayLevelTest {
    static Runner runner() {
        return SpriteManager.fixedSprites[0];
    }

    /** Once the runner reaches x (pixels), holds left or right until it runs at y. */
    static void steer(int x, int y) throws Exception {
        assertTrue(Player.waitFor(() -> GameScene.sceneState == 6 && runner().worldX >> 8 >= x, 20000));
        int key = runner().worldY >> 8 < y ? Player.RIGHT : Player.LEFT;
        Player.display.keyPressed(key);
        Player.waitFor(() -> key == Player.RIGHT ? runner().worldY >> 8 >= y : runner().worldY >> 8 <= y, 3000);
        Player.display.keyReleased(key);
    }

    @Test
    public void aLevelPlayedToTheFinishGivesAMedalAndUnlocksTheNext() throws Exception {
        Player.start("src/main/jad/game.jad");
        assertTrue(Player.toMainMenu());
        GameScene.skipTutorial = false; // as after a first game: Play opens the level menu
        Player.press(Player.LEFT_SOFT);
        assertTrue(Player.waitFor(() -> GameScene.sceneState == 2, 5000));

        Player.press(Player.DOWN, Player.FIRE);
        assertTrue("a locked level says so", Player.waitFor(() -> GameScene.popup != null, 2000));
        assertEquals(Device.loadString(69), String.join(" ", GameScene.popup.itemWrappedLines[0]));
        Player.press(Player.LEFT_SOFT);
        assertTrue(Player.waitFor(() -> GameScene.popup == null, 2000));
        assertEquals("the menu stays", 2, GameScene.sceneState);

        Player.press(Player.UP, Player.FIRE);
        steer(200, 96); // round the wall in lane 3
        steer(365, 72); // back to the coins
        assertTrue(Player.waitFor(() -> runner().worldX >> 8 >= 452, 5000));
        Player.press(Player.FIRE); // over the hazard

        Player.press(Player.RIGHT_SOFT); // Pause
        assertTrue("Pause opens the pause menu", Player.reaches(10));
        int x = runner().worldX;
        Thread.sleep(500);
        assertEquals("paused, the run stands still", x, runner().worldX);
        Player.press(Player.DOWN, Player.LEFT_SOFT); // Resume
        assertTrue(Player.reaches(30));
        assertTrue("the run goes on", Player.waitFor(() -> runner().worldX > x, 2000));
        MIDletBridge.getMIDletAccess().pauseApp(); // a call comes in
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("back from a pause, the game shows its pause menu", Player.reaches(10));
        Player.press(Player.RIGHT_SOFT); // Back resumes
        assertTrue(Player.reaches(30));

        assertTrue("the finish ends the run", Player.waitFor(() -> GameScene.sceneState == 4, 40000));
        GameScene scene = SpriteManager.game;
        int points = scene.score * 10 + (scene.phase == 2 ? 300 : 0);
        int stars = 0;
        for (int medal : new int[] {800, 1200, 1600, 1900}) {
            stars += points >= medal ? 1 : 0;
        }
        assertTrue("a medal", stars > 0);
        assertEquals(points, GameScene.bestScores[0]);
        assertEquals(stars, GameScene.levelStars[0]);

        Player.press(Player.RIGHT_SOFT); // OK
        assertTrue(Player.waitFor(() -> GameScene.sceneState == 2, 5000));
        assertTrue("the star unlocks level 2", scene.unlocked[1]);
        assertEquals("the menu shows it", 1, scene.menu.getSelectedIndex());
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("saved unlocked", 1, data[1]);
        assertEquals("saved stars", stars, data[63]);
    }
}
