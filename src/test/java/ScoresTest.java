import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The scores page (screen 26) shows the best score and the stars of each level, and OK ends it. */
public class ScoresTest {
    @Test
    public void theScoresPageShowsEachLevelsBestScoreAndStars() throws Exception {
        Player.start("src/main/jad/game.jad");
        assertTrue(Player.toMainMenu());
        GameScene.bestScores[1] = 420; // as a played level 2 leaves them
        GameScene.levelStars[1] = 3;
        Player.press(Player.UP, Player.UP, Player.FIRE); // High scores, above Exit
        assertTrue(Player.reaches(26));
        Field page = ScoreScreen.class.getDeclaredField("page");
        page.setAccessible(true);
        String shown = String.join(" ", ((Draw) page.get(null)).itemWrappedLines[0]);
        assertTrue(shown, shown.contains("Level 2: 420 points, 3 stars"));
        Player.press(Player.LEFT_SOFT);
        assertTrue("OK leads back to the main menu", Player.reaches(0));
    }
}
