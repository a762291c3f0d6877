import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: the volume plays the test sound at its level, is saved in "settings" and read at start. */
public class OptionsTest {
    @Test
    public void theVolumeSetInOptionsPlaysAndIsThereAfterARestart() throws Exception {
        Player.start("src/main/jad/game.jad");
        assertTrue(Player.toMainMenu());
        Player.press(Player.DOWN, Player.FIRE);
        assertTrue(Player.reaches(4));
        Player.press(Player.RIGHT, Player.RIGHT, Player.RIGHT);
        assertTrue(Player.waitFor(() -> Device.getSoundLevel() == 3, 3000));
        Field current = Device.class.getDeclaredField("currentPlayer");
        current.setAccessible(true);
        javax.microedition.media.Player sound = (javax.microedition.media.Player) current.get(null);
        assertEquals(javax.microedition.media.Player.STARTED, sound.getState());
        Field soundId = Device.class.getDeclaredField("currentSoundId");
        soundId.setAccessible(true);
        assertEquals("the test sound plays at the new level", 65560, soundId.getInt(null));

        Player.press(Player.RIGHT_SOFT);
        assertTrue(Player.reaches(0));
        RecordStore settings = RecordStore.openRecordStore("settings", false);
        assertEquals(3, settings.getRecord(1)[1]);
        settings.closeRecordStore();
        Device.setSoundLevel(0); // as a new VM starts
        Player.restart();
        assertTrue(Player.toMainMenu());
        assertEquals(3, Device.getSoundLevel());
    }
}
