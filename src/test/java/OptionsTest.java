import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Options: the volume plays the test sound at its level, is saved in "settings" and read at start. */
public class OptionsTest {
    /** The sound id whose player has started, or -1. */
    static int playing(Field current) {
        try {
            javax.microedition.media.Player sound = (javax.microedition.media.Player) current.get(null);
            Field id = Device.class.getDeclaredField("currentSoundId");
            id.setAccessible(true);
            return sound != null && sound.getState() == javax.microedition.media.Player.STARTED ? id.getInt(null) : -1;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theVolumeSetInOptionsPlaysAndIsThereAfterARestart() throws Exception {
        Player.start("src/main/jad/game.jad");
        assertTrue(Player.toMainMenu());
        Player.press(Player.DOWN, Player.FIRE);
        assertTrue(Player.reaches(4));
        for (int level = 1; level <= 3; level++) {
            // As a player sees the slider move before pressing again: the first sound can hold
            // the game loop, and a key pressed while the last step is pending is not taken.
            int next = level;
            Player.press(Player.RIGHT);
            assertTrue(Player.waitFor(() -> Device.getSoundLevel() == next, 3000));
        }
        Field current = Device.class.getDeclaredField("currentPlayer");
        current.setAccessible(true);
        assertTrue("the test sound plays at the new level", Player.waitFor(() -> playing(current) == 65560, 3000));

        Player.press(Player.RIGHT_SOFT);
        assertTrue(Player.reaches(0));
        assertTrue("the menu music follows", Player.waitFor(() -> playing(current) == 65559, 3000));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue("pausing stops it", Player.waitFor(() -> playing(current) == -1, 3000));
        Thread.sleep(500);
        assertEquals("and it stays stopped", -1, playing(current));
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("coming back starts it again", Player.waitFor(() -> playing(current) == 65559, 3000));
        RecordStore settings = RecordStore.openRecordStore("settings", false);
        assertEquals(3, settings.getRecord(1)[1]);
        settings.closeRecordStore();
        Device.setSoundLevel(0); // as a new VM starts
        Player.restart();
        assertTrue(Player.toMainMenu());
        assertEquals(3, Device.getSoundLevel());
    }
}
