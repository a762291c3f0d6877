import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameHost in MicroEmulator's headless mode in this JVM, as the README's
 * headless command does, and presses keys the way a player does. Once a JVM.
 */
public class Player {
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;
    public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    static DisplayAccess display;
    static GameHost host;

    /** Starts the game once, with the JAD given and a record store in memory. */
    static synchronized GameHost start(String jad) throws Exception {
        if (host == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--device", "runner/device.xml",
                    "--propertiesjad", jad, "GameHost"});
            waitFor(() -> MIDletBridge.getMIDletAccess() != null
                    && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 10000);
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            host = (GameHost) MIDletBridge.getCurrentMIDlet();
        }
        return host;
    }

    /** Ends the MIDlet as the phone does and starts it again; record stores stay. */
    static GameHost restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != host, 10000);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        host = (GameHost) MIDletBridge.getCurrentMIDlet();
        return host;
    }

    /** Presses fire through the splash pages to the main menu. */
    static boolean toMainMenu() throws InterruptedException {
        return waitFor(() -> {
            try {
                press(FIRE);
            } catch (InterruptedException e) {
                return true;
            }
            return host.screen == 0;
        }, 20000);
    }

    static void press(int key) throws InterruptedException {
        display.keyPressed(key);
        Thread.sleep(120);
        display.keyReleased(key);
        Thread.sleep(120);
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            press(key);
        }
    }

    /** Waits up to ms for the condition; true once it holds. */
    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Waits for the flow to show screen id, ready for keys. */
    static boolean reaches(int id) throws InterruptedException {
        return waitFor(() -> host.screen == id, 15000);
    }

    /** The pixels the player sees, as 0xRRGGBB values. */
    static int[] pixels(int width, int height) {
        Image image = Image.createImage(width, height);
        display.paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }
}
