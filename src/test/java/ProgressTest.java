/*
 * Writes a gamedata record by hand, restarts the MIDlet and checks that unlocked levels, best
 * scores, stars and the tutorial flag come back from it. It then opens every level through the
 * cheat menu and resets progress, then restarts to show that this reset wrote nothing. A second
 * reset without the cheat must leave the record with only level 1 open and no best score. The
 * record store survives each restart, so every step builds on what the last one saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saved progress: the gamedata record is read at start, reset relocks and saves, cheats save nothing. */
public class ProgressTest {
    /**
     * Reads GameScreen's private gameState from the host's view by reflection, so it returns the
     * unlocked array of whichever MIDlet is current, including after a restart.
     */
    static boolean[] unlocked() throws Exception {
        Field scene = GameScreen.class.getDeclaredField("gameState");
        scene.setAccessible(true);
        return ((GameScene) scene.get(Player.host.view)).unlocked;
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void progressIsReadAtStartResetRelocksAndSavesAndCheatsSaveNothing() throws Exception {
        Player.start("src/test/jad/properties.jad");
        assertTrue(Player.toMainMenu());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record is laid out as ten unlocked flags, two ints, a flag, an int, ten int best
        // scores, ten star bytes and two flags.
        for (int i = 0; i < 10; i++) {
            out.writeBoolean(i < 4); // levels 1-4 open
        }
        out.writeInt(3);
        out.writeInt(2);
        out.writeBoolean(false);
        out.writeInt(0);
        for (int i = 0; i < 10; i++) {
            out.writeInt(i < 3 ? 100 * (i + 1) : 0);
        }
        for (int i = 0; i < 10; i++) {
            out.writeByte(i < 3 ? 2 : 0);
        }
        out.writeBoolean(false);
        out.writeBoolean(false);
        Device.saveRecord("gamedata", bytes.toByteArray());

        Player.restart();
        assertTrue(Player.toMainMenu());
        assertArrayEquals(new boolean[] {true, true, true, true, false, false, false, false, false, false}, unlocked());
        assertEquals(300, GameScene.bestScores[2]);
        assertEquals(2, GameScene.levelStars[2]);
        assertEquals("the last open level", 3, GameScene.level);
        assertEquals(false, GameScene.skipTutorial);

        Player.press('1', '2', '3', '6');
        assertTrue("the cheat code opens the cheat menu", Player.reaches(20));
        Player.press(Player.DOWN, Player.DOWN, Player.RIGHT, Player.DOWN, Player.DOWN, Player.FIRE); // open all, Apply
        assertTrue(Player.reaches(0));
        assertTrue("every level is open", unlocked()[9]);
        resetProgress();
        assertTrue("the reset relocks", !unlocked()[1]);

        Player.restart();
        assertTrue(Player.toMainMenu());
        assertTrue("the reset under a cheat saved nothing", unlocked()[3] && !unlocked()[4]);
        resetProgress();
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, false, false, false, false}, unlocked());
        byte[] saved = record();
        assertEquals("level 2 saved locked", 0, saved[1]);
        // DataOutputStream writes big-endian, so best scores start at 10+4+4+1+4 = 23, level 3's
        // int starts at 23+8 = 31, and 31+3 = 34 is its low byte, which held 300 & 0xFF = 44
        // before the reset.
        assertEquals("no best score saved", 0, saved[10 + 4 + 4 + 1 + 4 + 4 * 2 + 3]);
        assertEquals(0, GameScene.levelStars[2]);
    }

    /** Options, Reset progress, OK, back to the main menu. */
    static void resetProgress() throws Exception {
        Player.press(Player.DOWN, Player.DOWN, Player.DOWN, Player.FIRE); // the link, Play, Tutorial, Options
        assertTrue(Player.reaches(4));
        Player.press(Player.UP, Player.UP, Player.FIRE); // Reset progress, two up from the top
        assertTrue(Player.reaches(36));
        Player.press(Player.LEFT_SOFT);
        assertTrue(Player.reaches(4));
        Player.press(Player.RIGHT_SOFT);
        assertTrue(Player.reaches(0));
    }
}
