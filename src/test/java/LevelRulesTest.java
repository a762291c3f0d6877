/*
 * Checks level rules in the emulator by driving GameScene and SpriteManager directly. The game is
 * started once for the class and parked in its main menu. results and leave run the results screen
 * and the step that leaves it; place and meet load level 1 and put the runner just before a sprite
 * of a given type. GameScene's level, score and star fields are static, so values carry over
 * between helper calls and between tests; each test sets what it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 5's rules, run in the emulator on a scene of their own while the game waits in its main
 * menu: the results' points, best, medal and stars; leaving them (unlock, the bonus message
 * once); and what a runner meets on level 1 (coin, wall, hazard, ramp, partner).
 */
public class LevelRulesTest {
    /**
     * One font fills all three font slots of every scene built here.
     */
    static ShadowedText font;

    @BeforeClass
    public static void start() throws Exception {
        Player.start("src/main/jad/game.jad");
        // Scenes are built on the host's view, so the game must have reached its main menu before
        // any test runs.
        assertTrue(Player.toMainMenu());
        font = new ShadowedText(null, null, Font.getFont(64, 0, 8), 0, -1);
        GameScene.level = 0;
    }

    static GameScene scene() {
        // A fresh scene each call, but GameScene's static tables stay as earlier calls left them.
        return new GameScene(Player.host.view, font, font, font);
    }

    /** The results of a run on level 1 with this score, phase 2 for finishing first. */
    static void results(int score, int phase) throws Exception {
        GameScene s = scene();
        s.score = score;
        s.phase = (byte) phase;
        // buildResults is private, so it is reached through reflection and run with 0 and then 1.
        Method build = GameScene.class.getDeclaredMethod("buildResults", int.class, boolean.class);
        build.setAccessible(true);
        build.invoke(s, 0, false);
        build.invoke(s, 1, false);
    }

    /** OK on the results of this level with these stars, and the tick after. */
    static GameScene leave(boolean[] unlocked, int level, int stars) {
        GameScene s = scene();
        s.unlocked = unlocked;
        GameScene.level = level;
        GameScene.levelStars[level] = (byte) stars;
        // State 4 is the results screen, so the key and ticks below act on it.
        GameScene.sceneState = 4;
        s.menu = new MenuScreen();
        s.onKey(1, 3);
        s.tick(50);
        s.tick(50);
        return s;
    }

    @Test
    public void pointsAddTheBonusForFirstTheBestAndStarsOnlyRise() throws Exception {
        results(150, 2);
        assertEquals("150 x 10 + 300", "1800", GameScene.texts[5]);
        assertEquals(1800, GameScene.bestScores[0]);
        assertEquals("medal 2 (1600-1899)", 3, GameScene.levelStars[0]);
        // Same test, so the best score and stars from the 1800 run carry over. 700 has no bonus
        // and is lower, so neither best nor stars drop.
        results(70, 3);
        assertEquals("700", GameScene.texts[5]);
        assertEquals(1800, GameScene.bestScores[0]);
        assertEquals(3, GameScene.levelStars[0]);
    }

    @Test
    public void aStarUnlocksTheNextLevelAndNoStarKeepsTheMenuOnTheLevel() {
        boolean[] unlocked = {true, false, false, false, false, false, false, false, false, false};
        // The same array is passed to both calls; the first, starless, leave must leave it
        // untouched.
        leave(unlocked, 0, 0);
        assertFalse(unlocked[1]);
        assertEquals(0, GameScene.level);
        leave(unlocked, 0, 1);
        assertTrue(unlocked[1]);
        assertEquals(1, GameScene.level);
        assertTrue("saved", GameScreen.saveRequested);
    }

    @Test
    public void theLastLevelStarredShowsTheBonusMessageOnce() {
        boolean[] unlocked = new boolean[10];
        Arrays.fill(unlocked, true);
        Arrays.fill(GameScene.levelStars, (byte) 1);
        GameScene.bonusSeen = false;
        // The first leave shows the bonus state, 11. The second, with bonusSeen not reset, goes
        // straight to the level menu.
        GameScene s = leave(unlocked, 9, 1);
        s.tick(50);
        assertEquals(11, GameScene.sceneState);
        s.onKey(1, 3);
        assertEquals("OK leaves the game", 3, s.tick(50));
        s = leave(unlocked, 9, 1);
        s.tick(50);
        s.tick(50);
        assertEquals("then the level menu", 0, GameScene.sceneState);
        assertEquals(9, GameScene.level);
        assertTrue("all levels starred", GameScene.allDone && s.finalStage);
    }

    /** Level 1 loaded as state 5's loader does; the runner stands one step before the first sprite of type. */
    static SpriteManager place(int type) {
        GameScene s = scene();
        GameScene.level = 0;
        for (int step = 0; step < 4; step++) {
            SpriteManager.initStep(s, step);
        }
        for (int step = 0; step < 10; step++) {
            // 65537 is the id Pack stores as entry 1 of r1.
            SpriteManager.loadStage(new int[] {65537}, step);
        }
        for (int step = 0; step < 8; step++) {
            SpriteManager.initSpriteSlots(step);
        }
        SpriteManager sprite = null;
        // Scans upward from the fixed sprites with no bound, so a type absent from level 1 runs
        // off the array.
        for (int i = SpriteManager.fixedCount; sprite == null; i++) {
            sprite = SpriteManager.sprites[i].type == type ? SpriteManager.sprites[i] : null;
        }
        Runner runner = SpriteManager.fixedSprites[0];
        runner.setState(1);
        // The runner's right edge ends 256 units short of the sprite, on the sprite's y.
        runner.worldX = sprite.worldX - runner.width - 256;
        runner.worldY = sprite.worldY;
        // The runner's worldX changed, so its place in the sprite list is set again.
        SpriteManager.bubbleUp(runner);
        sprite.visible = true;
        return sprite;
    }

    /** The runner runs that one step into the sprite. */
    static SpriteManager meet(int type) {
        SpriteManager sprite = place(type);
        SpriteManager.fixedSprites[0].move(50, 0);
        return sprite;
    }

    @Test
    public void aCoinScores() {
        meet(9);
        assertEquals(5, SpriteManager.game.score);
        assertEquals("005 / 160", GameScene.scoreText);
    }

    @Test
    public void aWallOnTheEdgeBlocksAndPushesBackOntoTheTrack() {
        SpriteManager wall = meet(17); // lane 0, pushing down
        Runner runner = SpriteManager.fixedSprites[0];
        // Blocked flush against the wall's left edge and pushed 768 units down onto the track.
        assertEquals(wall.worldX - runner.width, runner.worldX);
        assertEquals(wall.worldY + 768, runner.worldY);
        // 40 moves of 50 ms, 2000 ms in all.
        for (int t = 0; t < 2000; t += 50) {
            runner.move(50, 0);
        }
        assertTrue("and gets past it", runner.worldX > wall.worldX);
    }

    @Test
    public void aHazardCostsEnergyAndStuns() {
        meet(19);
        Runner runner = SpriteManager.fixedSprites[0];
        assertEquals(25600 - 10240, runner.energy);
        assertEquals(6, runner.state);
    }

    @Test
    public void aRampLaunchesFaster() {
        meet(15);
        Runner runner = SpriteManager.fixedSprites[0];
        assertEquals(7, runner.state);
        assertEquals(45 * 1024, runner.speed);
    }

    @Test
    public void thePartnerGivesARideUntilItsTimerRunsOut() {
        meet(12);
        Runner runner = SpriteManager.fixedSprites[0], partner = SpriteManager.fixedSprites[1];
        assertEquals("riding", 3, runner.state);
        assertEquals(2000, partner.stateTimer);
        for (int t = 0; t < 2000; t += 50) {
            // 40 updates of 50 ms use up the partner's 2000 ms timer.
            runner.updateMotion(50);
        }
        assertEquals("the ride is over", 1, runner.state);
        assertEquals(0, partner.state);
    }

    @Test
    public void thePartnerLastInTheDrawingListGivesARideToo() {
        place(12);
        Runner partner = SpriteManager.fixedSprites[1];
        // 1073741823, beyond any sprite of level 1, moves the partner to the end of the list.
        partner.worldX = Integer.MAX_VALUE >> 1; // further on than every other sprite
        SpriteManager.bubbleUp(partner);
        SpriteManager.fixedSprites[0].move(50, 0);
        assertEquals("riding", 3, SpriteManager.fixedSprites[0].state);
        // The list still ends at its tail after the partner was moved there and the ride began.
        assertEquals(-1, SpriteManager.sprites[SpriteManager.tailId].nextId);
    }
}
