import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The link pages and items of the JAD's properties open their addresses through the phone. */
public class LinksTest {
    static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Chooses the selected item, and OK on the page it leads to (if any); true once address was requested. */
    static boolean opens(String address, boolean page) throws Exception {
        requests.clear();
        Player.press(Player.FIRE);
        if (page) {
            assertTrue(Player.waitFor(() -> Player.host.screen != 0 && Player.host.screen != 4
                    && Player.host.screen != 15, 3000));
            Player.press(Player.LEFT_SOFT);
        }
        return Player.waitFor(() -> requests.stream().anyMatch(r -> r.endsWith(address)), 3000);
    }

    @Test
    public void eachLinkPageAndItemOpensItsAddress() throws Exception {
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        Player.start("src/test/jad/properties.jad");
        assertTrue(Player.toMainMenu());
        assertTrue("the link item, first", opens("/portal", true));
        assertTrue(Player.reaches(0));
        Player.press(Player.DOWN, Player.DOWN, Player.DOWN); // Play, Options, the property 5 item
        assertTrue(opens("/bonus", false));
        Player.press(Player.DOWN);
        assertTrue(opens("/promo", false));
        Player.press(Player.DOWN, Player.DOWN, Player.DOWN, Player.DOWN); // Help, Tell a friend, High scores
        assertTrue(opens("/games", true));
        assertTrue(Player.reaches(0));
        Player.press(Player.UP, Player.UP); // Exit, then the last link page
        assertTrue(opens("/bonus", true));
        assertTrue(Player.reaches(0));
        Player.press(Player.DOWN, Player.DOWN, Player.FIRE); // Options
        assertTrue(Player.reaches(4));
        Player.press(Player.UP); // its link, the last item
        assertTrue(opens("/news", true));
        assertTrue("back in the options", Player.reaches(4));
    }
}
