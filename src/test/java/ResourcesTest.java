import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue #3: every resource id the code and the menus ask for comes back through the game's own
 * loaders. They run once the game thread has set up Device and idles on the main menu (there it
 * reads no resource, so the shared file buffer is the test's).
 */
public class ResourcesTest {
    /** Text ids the code uses (Device, GameScene, GameScreen, SmsSender), then GameScene's level names. */
    static final int[] TEXTS = {2, 13, 43, 48, 59, 60, 64, 65, 66, 69, 70, 71, 113, 158, 159, 160, 161, 163,
        164, 165, 166, 427, 434, 435, 439, 440, 462};
    /** Ranges from-to: Device.getMenuLabel, SmsSender and ScoreScreen, commands, GameHost's menus. */
    static final int[] RANGES = {464, 473, 488, 496, 500, 505, 510, 541};
    static final int[] IMAGES = {65554, 65557, 65558};
    static final int[] FRAMES = {65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575, 65584, 65585,
        65586, 65587, 65588, 65589, 65590, 65591, 65592, 65593, 65594};
    /** Sounds 65559-65561 and the colour-table list with its table. */
    static final int[] RAW = {65559, 65560, 65561, 131074, 131075};

    @Test
    public void everyIdTheCodeAsksForLoads() throws Exception {
        Player.start("src/main/jad/game.jad");
        for (int page : new int[] {23, 35, 0}) {
            Player.press(Player.FIRE);
            assertTrue("the flow reaches the main menu", Player.reaches(page));
        }
        Thread.sleep(500);
        for (int[] ids : new int[][] {TEXTS, GameScene.menuTextIds, RANGES}) {
            for (int i = 0; i < ids.length; i++) {
                int from = ids[i], to = ids == RANGES ? ids[++i] : from;
                for (int id = from; id <= to; id++) {
                    String text = Device.loadString(id);
                    assertTrue("text " + id, text != null && text.length() > 0);
                }
            }
        }
        for (int id : IMAGES) {
            assertTrue("image " + id, Device.loadImage(id).getWidth() > 0);
        }
        for (int id : FRAMES) {
            assertTrue("frames " + id, ImageLoader.loadFrames(id, true).length > 4);
        }
        assertNotNull("splash", ImageLoader.loadImage(65566, 0, 65536));
        for (int id : RAW) {
            assertTrue("entry " + id, Device.readResource(id).length > 0);
        }
        int[] levels = new int[17];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = 65537 + i;
        }
        SpriteManager.loadStage(levels, 0);
        for (int i = 0; i < levels.length; i++) {
            SpriteManager.decodeLevel(levels[i], i);
            assertTrue("level " + levels[i], SpriteManager.tileCounts[i] > 0);
        }
    }
}
