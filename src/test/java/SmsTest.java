/*
 * Drives 'Tell a friend' from the main menu through the stub message connection. It checks that
 * cancel and back both leave to the main menu, that an empty number sends nothing and shows a
 * message on the game canvas, and that a real number writes one line to the outbox file. The
 * outbox path is set as a system property before the game starts, and its file is removed first,
 * so the file's existence alone shows that a send happened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/** Issue #8: 'Tell a friend' on the main menu sends the message through the sms stub. */
public class SmsTest {
    static void openSms() throws Exception {
        Player.press(Player.DOWN, Player.DOWN, Player.DOWN, Player.LEFT_SOFT);
        assertTrue("'Tell a friend' opens screen 25", Player.reaches(25));
    }

    static Form form() throws Exception {
        assertTrue("the number form shows", Player.waitFor(() -> Player.display.getCurrent() instanceof Form, 5000));
        return (Form) Player.display.getCurrent();
    }

    /** Presses a soft key of the phone, as the player does on the form: left Back, right Send. */
    static void soft(ButtonName name) throws Exception {
        // Unlike Player.press, which calls keyPressed on the display, this goes through the
        // emulator's input method, as a button pressed on the phone does.
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = J2SEDeviceButtonsHelper.getButton(name);
        keys.buttonPressed(button, '\0');
        keys.buttonReleased(button, '\0');
        Thread.sleep(300);
    }

    @Test
    public void aPlayerSendsTheMessageToAFriend() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        outbox.deleteOnExit();
        System.setProperty("sms.outbox", outbox.getPath());
        Player.start("src/main/jad/game.jad");
        for (int page : new int[] {23, 35, 0}) {
            Player.press(Player.FIRE);
            assertTrue("the splash pages give way to the menu", Player.reaches(page));
        }

        openSms();
        Player.press(Player.RIGHT_SOFT);
        assertTrue("cancel on the intro leaves the screen", Player.reaches(0));

        openSms();
        Player.press(Player.LEFT_SOFT);
        form();
        soft(ButtonName.SOFT1);
        assertTrue("back from the form leaves the screen", Player.reaches(0));

        openSms();
        Player.press(Player.LEFT_SOFT);
        soft(ButtonName.SOFT2);
        assertTrue("an empty number shows its message on the canvas",
                Player.waitFor(() -> Player.display.getCurrent() instanceof Device, 5000));
        Player.press(Player.LEFT_SOFT);
        Form form = form();
        // The screen id stays 25 through the failed send, so the flow is still on the SMS screen
        // when the form shows again.
        assertEquals("OK on it goes back to the form", 25, Player.host.screen);
        assertTrue("nothing was sent", !outbox.exists());

        String text = ((StringItem) form.get(1)).getText();
        ((TextField) form.get(0)).setString("5551234");
        soft(ButtonName.SOFT2);
        assertTrue("the message reaches the outbox", Player.waitFor(outbox::exists, 5000));
        assertEquals("sms://5551234\t" + text, Files.readAllLines(outbox.toPath()).get(0));
        assertTrue(text.contains("Runner"));
        Thread.sleep(500);
        Player.press(Player.LEFT_SOFT);
        assertTrue("OK on the sent page leaves to the main menu", Player.reaches(0));
    }
}
