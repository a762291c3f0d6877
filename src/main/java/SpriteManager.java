/*
 * Runs a pool of 63 sprite slots for a scrolling isometric level. Slots 0 to 2 hold the player
 * Runner objects, and the other 60 are reused for level objects read from packed byte records.
 * Setup is split into numbered steps of initStep, loadStage and initSpriteSlots, called in order;
 * the last step fills the pool through startLevel. Live sprites form a doubly linked list threaded
 * through the sprites array by index, meant to run in ascending worldX so scans can stop early,
 * and a removed object's slot at once takes the next record via advanceSpawn. Each frame,
 * updateSprites applies input and motion, updateViewport sorts visible sprites into drawOrder and
 * projects them, and paintSprites draws them in that order.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteManager
{
    /**
     * Slots below fixedCount in sprites are the player Runners; the 60 above them are recycled for
     * level objects.
     */
    public static final int fixedCount = 3;
    public static final int spriteCapacity = fixedCount + 60;
    /**
     * drawOrder has one entry per slot and ends at the first -1 when fewer than all slots are
     * visible.
     */
    private static final int orderCapacity = fixedCount + 60;
    
    private static int levelCount;
    /**
     * Raw bytes of each decoded section: byte 1 is its length in tiles, byte 2 its record count,
     * and records start at byte 3.
     */
    private static byte[][] levelData;
    /**
     * Byte offset of each record inside levelData, filled by decodeLevel so records of 3 or 4
     * bytes can be reached by record number.
     */
    private static short[][] levelObjectOffsets;
    private static int[] levelObjectCounts;
    /**
     * Length of each section in 24-pixel tiles; sections are laid end to end along x.
     */
    public static int[] tileCounts;
    
    public static int scrollX;
    
    public static int scrollOffset;
    /**
     * Tile column where the current section begins; each finished section adds its tile count, so
     * the next section's objects are placed after it.
     */
    private static int scrollBase;
    
    protected static GameScene game;
    
    /**
     * Ends of the linked list of live sprites, threaded through sprites by prevId and nextId; -1
     * means the list end.
     */
    protected static int headId;
    protected static int tailId;
    protected static Runner[] fixedSprites;
    
    protected static SpriteManager[] sprites;
    /**
     * Indices into sprites of the visible sprites, in the order they are painted.
     */
    private static int[] drawOrder;
    
    protected static int currentLevel;
    /**
     * Records of the current section handed out so far; it equals the section's record count once
     * the section is exhausted.
     */
    private static int spawnIndex;
    /**
     * In mode 1, counts how often a gated section has been replayed before the tutorial check in
     * advanceSpawn applies.
     */
    private static int waitCounter;
    /**
     * Section to continue with once the current one is exhausted; -1 stops advanceSpawn from
     * moving on.
     */
    public static int nextLevel;
    /**
     * When 1, records are taken first to last and sprites that drop off the left are culled; other
     * values take records last to first.
     */
    public static int viewMode;
    
    /**
     * Shared animations at fixed slot numbers, picked per object type in spawnObject.
     */
    private static SpriteAnimation[] hudIcons;
    /**
     * In mode 1 sections 1, 3 and 5 are gated: advanceSpawn replays them until GameScene.visited
     * marks them done.
     */
    private static final boolean[] sectionFlags;
    
    /**
     * Index in fixedSprites of the runner that reads keys, or -1 for none.
     */
    public static int activeIndex;
    public static int spawnLimit;
    public static int spawnDistance;
    
    /**
     * First type-25 object spawned; while it is set, input only applies while player 0 is left of
     * it.
     */
    public static SpriteManager bossSprite;
    public int stateTimer;
    protected int type;
    /**
     * -1 for top-level sprites; only those are culled, or end the walk, in stepAll.
     */
    protected int parentId;
    /**
     * Slot in sprites, which doubles as this sprite's link id in prevId and nextId.
     */
    protected int index;
    protected int prevId;
    protected int nextId;
    protected int state;
    /**
     * Screen pixels after projection and camera shift, set by updateScreenPos.
     */
    protected int screenX;
    /**
     * Pixel width used for the on-screen visibility test.
     */
    protected int frameWidth;
    protected int screenY;
    /**
     * worldX and worldY are positions in pixels shifted left by 8 bits, so 24 pixels is 6144.
     */
    protected int worldX;
    /**
     * Added only when projecting to the screen, never in collision tests.
     */
    protected int offsetX;
    protected int worldY;
    /**
     * Height above ground in the same fixed point; hitDepth is the vertical extent used by
     * overlaps.
     */
    protected int altitude;
    protected int width;
    protected int height;
    protected int hitDepth;
    protected boolean visible;
    protected boolean active;
    /**
     * Number of copies drawn in a row for types 16 to 18, and 1 otherwise.
     */
    protected int copyCount;
    /**
     * Runner a launched object flies toward.
     */
    protected Runner target;
    /**
     * Elapsed time of the current flight; chaseDuration is its full length, both in the units of
     * the delta passed to updateMotion.
     */
    private int chaseTimer;
    private int chaseDuration;
    /**
     * Launch point that flight positions are interpolated from.
     */
    private int startX;
    private int startY;
    /**
     * Altitude the arc starts from: 0 for a launch, the current altitude for a bounce.
     */
    protected int baseAltitude;
    public SpriteAnimation animation;
    
    /**
     * Per-type centring offsets cached from the first spawn of each type, with -1 meaning not yet
     * computed; releaseAll does not clear this table.
     */
    protected static int[][] spriteOffsets;
    /**
     * Slot indices found by collectHits, ended by -1 when fewer than ten are found.
     */
    protected static int[] collisionHits;

    /**
     * Step 0 must run first because it allocates sprites, fixedSprites and drawOrder, which later
     * steps and initSpriteSlots write into; steps 1 to 3 only load animations into hudIcons, so
     * slots they skip stay null.
     */
    public static void initStep(final GameScene gameScene, final int step) {
        if (step == 0) {
            game = gameScene;
            headId = -1;
            tailId = -1;
            SpriteManager.sprites = new SpriteManager[spriteCapacity];
            fixedSprites = new Runner[fixedCount];
            SpriteManager.drawOrder = new int[orderCapacity];
            for (int i = 0; i < orderCapacity; ++i) {
                // A -1 in the first entry means an empty draw order, so nothing is painted before
                // the first sort.
                SpriteManager.drawOrder[i] = -1;
            }
            resetActive();
            hudIcons = new SpriteAnimation[16];
        }
        else if (step == 1) {
            hudIcons[14] = new SpriteAnimation(ImageLoader.loadFrames(65591, true), true);
            hudIcons[15] = new SpriteAnimation(ImageLoader.loadFrames(65586, true), true);
        }
        else if (step == 2) {
            hudIcons[1] = new SpriteAnimation(ImageLoader.loadFrames(65573, true), true);
            hudIcons[2] = new SpriteAnimation(ImageLoader.loadFrames(-1, true), true);
            hudIcons[3] = new SpriteAnimation(ImageLoader.loadFrames(65585, true), true);
            hudIcons[4] = new SpriteAnimation(ImageLoader.loadFrames(65572, true), true);
            hudIcons[5] = new SpriteAnimation(ImageLoader.loadFrames(65570, true), true);
            hudIcons[6] = new SpriteAnimation(ImageLoader.loadFrames(65571, true), true);
            hudIcons[7] = new SpriteAnimation(ImageLoader.loadFrames(65568, true), true);
        }
        else if (step == 3) {
            hudIcons[10] = new SpriteAnimation(ImageLoader.loadFrames(65569, true), true);
            hudIcons[13] = new SpriteAnimation(ImageLoader.loadFrames(65590, true), true);
            // The guard keeps offsets cached by an earlier run, since this table outlives
            // releaseAll.
            if (spriteOffsets == null) {
                SpriteManager.spriteOffsets = new int[29][2];
                for (int k = 0; k < 29; ++k) {
                    SpriteManager.spriteOffsets[k][0] = -1;
                    SpriteManager.spriteOffsets[k][1] = -1;
                }
            }
        }
    }
    
    public static void resetActive() {
        activeIndex = -1;
    }
    
    /**
     * Staged loader: call with n 0 first to size the per-section tables from array, which holds
     * one resource id per section. Then call with n 1 to 8 to decode section n-1, where steps past
     * the section count do nothing, so at most eight sections are decoded. Finally call with n 9
     * to rewind to section 0.
     */
    public static void loadStage(final int[] array, final int n) {
        if (n == 0) {
            levelCount = array.length;
            SpriteManager.levelData = new byte[levelCount][];
            SpriteManager.levelObjectOffsets = new short[levelCount][];
            levelObjectCounts = new int[levelCount];
            SpriteManager.tileCounts = new int[levelCount];
        }
        else if (n >= 1 && n < 9) {
            if (n - 1 < levelCount) {
                decodeLevel(array[n - 1], n - 1);
            }
        }
        else if (n == 9) {
            scrollBase = 0;
            SpriteManager.currentLevel = 0;
            SpriteManager.nextLevel = -1;
            SpriteManager.waitCounter = 0;
            // In mode 1, section 1 is queued so advanceSpawn chains through sections; other modes
            // start with nextLevel at -1.
            if (GameScene.gameMode == 1) {
                SpriteManager.nextLevel = 1;
            }
            // For example, a first section of 40 tiles gives scrollX 960.
            scrollX = SpriteManager.tileCounts[SpriteManager.currentLevel] * 24;
            SpriteManager.scrollOffset = 0;
        }
    }

    /**
     * Reads the section resource, then walks its records from byte 3, storing each start offset;
     * byte 2 must equal the number of records that follow, because the offset table is sized from
     * it.
     */
    public static void decodeLevel(final int id, final int n) {
        SpriteManager.levelData[n] = Device.readResource(id);
        SpriteManager.tileCounts[n] = (SpriteManager.levelData[n][1] & 0xFF);
        SpriteManager.levelObjectCounts[n] = (SpriteManager.levelData[n][2] & 0xFF);
        SpriteManager.levelObjectOffsets[n] = new short[SpriteManager.levelObjectCounts[n]];
        int i = 3;
        int j = 0;
        final int length = SpriteManager.levelData[n].length;
        // Records are 3 bytes long, types 16..18 carry an extra count byte
        while (i < length) {
            SpriteManager.levelObjectOffsets[n][j] = (short)i;
            // For example, a first byte of 9 gives type 17, so that record takes 4 bytes and the
            // next one starts at i + 4.
            final int k = 8 + SpriteManager.levelData[n][i] & 0xFF;
            if (k >= 16 && k <= 18) {
                i += 4;
            }
            else {
                i += 3;
            }
            ++j;
        }
    }
    
    /**
     * Fills slot spriteManager from record n of the current section: type from byte 0, animation
     * and size from the type, tile position from bytes 1 and 2, and for types 16 to 18 a copy
     * count from byte 3.
     */
    private static void spawnObject(final SpriteManager spriteManager, final int n) {
        final short n2 = SpriteManager.levelObjectOffsets[SpriteManager.currentLevel][n];
        final byte[] array = SpriteManager.levelData[SpriteManager.currentLevel];
        spriteManager.type = (8 + (array[n2] & 0xFF));
        // Types 23 and 24 produce no sprite: the slot goes back to advanceSpawn, which fills it
        // from the following record instead.
        if (spriteManager.type == 23 || spriteManager.type == 24) {
            advanceSpawn(spriteManager);
            return;
        }
        if (spriteManager.type == 8) {
            spriteManager.animation = SpriteManager.hudIcons[14];
        }
        else if (spriteManager.type == 9) {
            spriteManager.animation = SpriteManager.hudIcons[15];
        }
        else if (spriteManager.type == 21) {
            // Type 21 becomes 22, as 10 becomes 11 and 14 becomes 12 below, so every later check
            // sees only the remapped type.
            spriteManager.type = 22;
            spriteManager.animation = SpriteManager.hudIcons[10];
        }
        else if (spriteManager.type == 22) {
            spriteManager.animation = SpriteManager.hudIcons[10];
        }
        else if (spriteManager.type == 10) {
            spriteManager.type = 11;
            spriteManager.animation = SpriteManager.hudIcons[13];
        }
        else if (spriteManager.type == 11) {
            spriteManager.animation = SpriteManager.hudIcons[13];
        }
        else if (spriteManager.type == 19) {
            spriteManager.animation = SpriteManager.hudIcons[1];
        }
        else if (spriteManager.type == 14) {
            spriteManager.type = 12;
            spriteManager.animation = SpriteManager.hudIcons[5];
        }
        else if (spriteManager.type == 13) {
            spriteManager.animation = SpriteManager.hudIcons[3];
        }
        else if (spriteManager.type == 15) {
            spriteManager.animation = SpriteManager.hudIcons[4];
        }
        else if (spriteManager.type == 12) {
            spriteManager.animation = SpriteManager.hudIcons[5];
        }
        else if (spriteManager.type == 20) {
            spriteManager.animation = SpriteManager.hudIcons[6];
        }
        else if (spriteManager.type == 16) {
            spriteManager.animation = SpriteManager.hudIcons[7];
        }
        else if (spriteManager.type == 18) {
            spriteManager.animation = SpriteManager.hudIcons[7];
        }
        else if (spriteManager.type == 17) {
            spriteManager.animation = SpriteManager.hudIcons[7];
        }
        // Types 25 to 28 get no animation, so paintSprites skips them and frameWidth falls back to
        // their box width.
        if (spriteManager.type >= 25 && spriteManager.type <= 28) {
            spriteManager.animation = null;
        }
        else {
            spriteManager.animation.setFrame(0);
        }
        // The state is reset because the slot may be reused from an object that was mid-flight or
        // hit.
        spriteManager.state = 0;
        spriteManager.active = true;
        if (spriteManager.type == 19) {
            spriteManager.setSize(12, 10, 2);
        }
        else if (spriteManager.type == 11) {
            spriteManager.setSize(25, 10, 7);
        }
        else if (spriteManager.type == 13) {
            spriteManager.setSize(24, 24, 4);
        }
        else if (spriteManager.type == 12) {
            spriteManager.setSize(24, 10, 2);
        }
        else if (spriteManager.type == 8 || spriteManager.type == 9) {
            spriteManager.setSize(15, 10, 10);
        }
        else if (spriteManager.type == 22) {
            spriteManager.setSize(15, 15, 17);
        }
        else if (spriteManager.type == 20) {
            spriteManager.setSize(12, 12, 1);
        }
        else if (spriteManager.type == 15) {
            spriteManager.setSize(24, 24, 9);
        }
        else if (spriteManager.type == 16) {
            // A hitDepth of 1000 pixels makes these objects overlap anything whose altitude is
            // below that band.
            spriteManager.setSize(22, 15, 1000);
        }
        else if (spriteManager.type == 17 || spriteManager.type == 18) {
            spriteManager.setSize(22, 24, 1000);
        }
        // copyCount is reset before the centring step so the offset uses single-frame width.
        // Types 16..18 are widened only after it.
        spriteManager.copyCount = 1;
        // Centre each object type within its 24x24 tile (fixed-point, 24 << 8 = 6144)
        if (SpriteManager.spriteOffsets[spriteManager.type][0] == -1 && spriteManager.type != 26 && spriteManager.type != 25) {
            // For example, type 19 has width 12 << 8 = 3072, giving offset (6144 - 3072) >> 1 =
            // 1536, which is 6 pixels; a 24-pixel-wide type gets 0.
            if (6144 > spriteManager.width) {
                SpriteManager.spriteOffsets[spriteManager.type][0] = (6144 - spriteManager.width >> 1);
            }
            else {
                SpriteManager.spriteOffsets[spriteManager.type][0] = 0;
            }
            if (6144 > spriteManager.height) {
                SpriteManager.spriteOffsets[spriteManager.type][1] = (6144 - spriteManager.height >> 1);
            }
            else {
                SpriteManager.spriteOffsets[spriteManager.type][1] = 0;
            }
        }
        // A row of copyCount copies, the count being the record's fourth byte.
        if (spriteManager.type >= 16 && spriteManager.type <= 18) {
            spriteManager.copyCount = (array[n2 + 3] & 0xFF);
            spriteManager.width *= spriteManager.copyCount;
        }
        else if (spriteManager.type == 26) {
            // 36864 is 144 pixels, six rows of 24, so with worldY 0 this box spans every row;
            // 256000 is 1000 pixels of height.
            spriteManager.height = 36864;
            spriteManager.hitDepth = 256000;
        }
        else if (spriteManager.type == 25 && SpriteManager.bossSprite == null) {
            SpriteManager.bossSprite = spriteManager;
            spriteManager.height = 36864;
            spriteManager.hitDepth = 256000;
        }
        // The packed index gives column scrollBase + index / 6 and row 5 - index % 6; for example,
        // index 20 in a section starting at column 10 gives column 13 and row 3, so
        // setPosition(312, 72).
        final int packShort = game.packShort(array[n2 + 1],array[n2 + 2]);
        final int worldX = SpriteManager.scrollBase + packShort / 6;
        int worldY;
        if (spriteManager.type == 26) {
            worldY = 0;
        }
        else if (spriteManager.type == 25) {
            worldY = 0;
        }
        else {
            worldY = 5 - packShort % 6;
        }
        spriteManager.setPosition(worldX * 24, worldY * 24);
        // The offset is added after setPosition, which centres the object inside its tile.
        spriteManager.worldX += SpriteManager.spriteOffsets[spriteManager.type][0];
        spriteManager.worldY += SpriteManager.spriteOffsets[spriteManager.type][1];
        spriteManager.altitude = 0;
        // Type 11 uses its box width even though it has an animation.
        if (spriteManager.animation == null || spriteManager.type == 11) {
            spriteManager.frameWidth = spriteManager.width >> 8;
        }
        else {
            // For example, a row of 3 copies of a 20-pixel frame gets a frameWidth of 60.
            spriteManager.frameWidth = spriteManager.copyCount * spriteManager.animation.getFrameWidth();
        }
    }
    
    /**
     * Refills all 60 recyclable slots from the start of the current section: slots 3 to 62 in
     * ascending order when viewMode is 1, descending otherwise. Slots left over when records run
     * out keep whatever they held.
     */
    public static void startLevel(final int viewMode) {
        SpriteManager.bossSprite = null;
        SpriteManager.spawnIndex = 0;
        SpriteManager.viewMode = viewMode;
        for (int i = 0; i < 60; ++i) {
            final int n = fixedCount;
            advanceSpawn(SpriteManager.sprites[n + ((viewMode == 1) ? i : (60 - i - 1))]);
        }
    }
    
    /**
     * Loads the next record of the current section into spriteManager and returns true. It returns
     * false when the section is exhausted and no move to another section takes place. On
     * exhaustion with nextLevel not -1, it first tries to move on.
     */
    public static boolean advanceSpawn(final SpriteManager spriteManager) {
        if (SpriteManager.spawnIndex >= 0) {
            if (SpriteManager.nextLevel != -1 && SpriteManager.spawnIndex == SpriteManager.levelObjectCounts[SpriteManager.currentLevel]) {
                if (GameScene.gameMode != 1) {
                    // Outside mode 1 the move is direct: skip past the finished section's tiles
                    // and switch to nextLevel.
                    SpriteManager.scrollBase += SpriteManager.tileCounts[SpriteManager.currentLevel];
                    SpriteManager.currentLevel = SpriteManager.nextLevel;
                }
                // b says whether placement restarts (scrollBase advanced, spawnIndex reset); b2
                // says whether currentLevel moves past the section just finished.
                boolean b = true;
                if (GameScene.gameMode == 1) {
                    boolean b2 = true;
                    if (SpriteManager.sectionFlags[SpriteManager.currentLevel]) {
                        b2 = GameScene.visited[SpriteManager.currentLevel];
                        if (!b2) {
                            // A gated, unvisited section is replayed once regardless (waitCounter
                            // goes from 0 to 1 while b stays true). After that, or once the
                            // tutorial step reaches the section's threshold, it replays only while
                            // tutorialMap points at it. Otherwise spawning stalls with spawnIndex
                            // at the count until a later call finds the condition met.
                            if (GameScene.tutorialStep >= GameScene.tutorialSteps[SpriteManager.currentLevel] || SpriteManager.waitCounter >= 1) {
                                b = (GameScene.tutorialStep != -1 && SpriteManager.currentLevel == GameScene.tutorialMap[GameScene.tutorialStep]);
                            }
                            else {
                                ++SpriteManager.waitCounter;
                            }
                        }
                    }
                    if (b) {
                        SpriteManager.scrollBase += SpriteManager.tileCounts[SpriteManager.currentLevel];
                    }
                    if (b2) {
                        // After the last section, nextLevel becomes -1, so later exhaustion just
                        // returns false.
                        if (SpriteManager.currentLevel < SpriteManager.levelCount - 1) {
                            ++SpriteManager.currentLevel;
                            // A gated next section points nextLevel at itself, so its exhaustion
                            // goes through the replay check above.
                            if (SpriteManager.sectionFlags[SpriteManager.currentLevel]) {
                                SpriteManager.nextLevel = SpriteManager.currentLevel;
                                SpriteManager.waitCounter = 0;
                            }
                            else {
                                SpriteManager.nextLevel = SpriteManager.currentLevel + 1;
                            }
                        }
                        else {
                            SpriteManager.nextLevel = -1;
                        }
                    }
                }
                if (b) {
                    // scrollX is set to the far end, in pixels, of the section just started.
                    SpriteManager.scrollX = (SpriteManager.scrollBase + SpriteManager.tileCounts[SpriteManager.currentLevel]) * 24;
                    SpriteManager.spawnIndex = 0;
                }
            }
            if (SpriteManager.spawnIndex < SpriteManager.levelObjectCounts[SpriteManager.currentLevel]) {
                ++SpriteManager.spawnIndex;
                // For example, with 5 records and viewMode 1 the first call uses record 0;
                // otherwise it uses record 4, then 3, and so on.
                spawnObject(spriteManager, (SpriteManager.viewMode == 1) ? (SpriteManager.spawnIndex - 1) : (SpriteManager.levelObjectCounts[SpriteManager.currentLevel] - SpriteManager.spawnIndex));
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Staged slot setup: step 0 derives spawn distances, steps 1 to 6 create slots, and step 7
     * starts the first section. Each new slot is appended at the list tail, so after step 6 the
     * list runs through slots 0 to 62 in index order.
     */
    public static void initSpriteSlots(final int step) {
        if (step == 0) {
            final int n = game.halfWidth >> 1;
            // The result is a whole number of 24-pixel tiles plus one, stored in 8-bit fixed
            // point; spawnLimit is twice it.
            SpriteManager.spawnDistance = ((GameScene.sqrt(5 * n * n) >> 8) / 14 + 1) * 24 << 8;
            SpriteManager.spawnLimit = SpriteManager.spawnDistance << 1;
        }
        else if (step >= 1 && step < 7) {
            final int n2 = game.halfWidth >> 1;
            final int n3 = (GameScene.sqrt(5 * n2 * n2) >> 8) / 14 + 1;
            // Steps 1..5 create one slot each, step 6 creates all remaining slots
            final int chunk = 1;
            final int n4 = (step - 1) * chunk;
            // Steps 1 to 5 create slots 0 to 4, one each; step 6 creates slots 5 up to the end of
            // sprites.
            for (int n5 = (step == 6) ? sprites.length : (n4 + chunk), i = n4; i < n5; ++i) {
                if (i < SpriteManager.fixedCount) {
                    int n6 = 0;
                    int n7 = 1;
                    int n8 = 24;
                    int n9 = 24;
                    boolean b = false;
                    boolean b2 = false;
                    if (i == 0) {
                        n6 = 0;
                        // Slot 0 starts n3 tiles left of the origin, on row 2 in mode 1 or row 3
                        // otherwise; slot 1 is parked 2400 tiles to the left; slot 2 starts on row
                        // 1.
                        n7 = game.slot;
                        n8 *= -n3;
                        n9 *= ((GameScene.gameMode == 1) ? 2 : 3);
                    }
                    else if (i == 1) {
                        n6 = 1;
                        n8 *= -2400;
                    }
                    else if (i == 2) {
                        n6 = 3;
                        n7 = 0;
                        b2 = true;
                        n8 *= -n3;
                        n9 *= 1;
                    }
                    // Runners are stored in both fixedSprites and sprites, so list walks, hit
                    // scans and sorting handle them like any other sprite.
                    SpriteManager.fixedSprites[i] = new Runner(n6, n7, i, b, b2);
                    SpriteManager.sprites[i] = SpriteManager.fixedSprites[i];
                    SpriteManager.sprites[i].setPosition(n8, n9);
                    SpriteManager.sprites[i].setSize(20, 20, (n6 == 1) ? 10 : 25);
                }
                else {
                    SpriteManager.sprites[i] = new SpriteManager(0, -1, i);
                    SpriteManager.sprites[i].setSize(24, 24, 20);
                }
                // The first slot created becomes the head; each later slot is linked after the
                // current tail.
                if (SpriteManager.headId == -1) {
                    SpriteManager.headId = i;
                }
                else {
                    SpriteManager.sprites[SpriteManager.tailId].nextId = i;
                }
                SpriteManager.sprites[i].prevId = SpriteManager.tailId;
                SpriteManager.sprites[i].nextId = -1;
                SpriteManager.tailId = i;
            }
        }
        else if (step == 7) {
            // Step 7 needs the sections decoded by loadStage and every slot created by steps 1 to
            // 6.
            startLevel(1);
            scrollOffset = 0;
            updateSprites(0);
        }
    }

    /**
     * Releases the animations and drops the level and slot tables; a second call does nothing
     * because sprites is then null.
     */
    public static void releaseAll() {
        if (SpriteManager.sprites != null) {
            for (int j = hudIcons.length - 1; j > -1; --j) {
                if (hudIcons[j] != null) {
                    hudIcons[j].release();
                }
            }
            hudIcons = null;
            for (int j = fixedSprites.length - 1; j > -1; --j) {
                if (fixedSprites[j] != null) {
                    fixedSprites[j].release();
                }
            }
            for (int j = sprites.length - 1; j > -1; --j) {
                if (sprites[j] != null) {
                    sprites[j].release();
                }
            }
            SpriteManager.sprites = null;
            SpriteManager.fixedSprites = null;
            SpriteManager.drawOrder = null;
            SpriteManager.levelData = null;
            SpriteManager.levelObjectOffsets = null;
            levelObjectCounts = null;
            SpriteManager.tileCounts = null;
        }
    }

    /**
     * Starts player 0 in state 1 and, when b is set, shows and starts the runners from slot 2 up.
     * activeIndex then chooses which runner reads keys: none in mode 1, player 0 otherwise.
     */
    public static void activatePlayers(final boolean b) {
        SpriteManager.fixedSprites[0].setState(1);
        if (b) {
            for (int i = 2; i < SpriteManager.fixedCount; ++i) {
                if (SpriteManager.fixedSprites[i] != null && SpriteManager.fixedSprites[i].index != 3) {
                    SpriteManager.fixedSprites[i].visible = true;
                    SpriteManager.fixedSprites[i].setState(1);
                }
            }
        }
        activeIndex = ((GameScene.gameMode == 1) ? -1 : 0);
    }

    /**
     * Per-frame update with time delta n: reads input for the active runner, moves walking
     * runners, then steps the whole sprite list.
     */
    public static void updateSprites(final int n) {
        int n2 = 0;
        // Input is ignored once player 0 reaches the boss's worldX.
        if (SpriteManager.activeIndex > -1 && (SpriteManager.bossSprite == null || SpriteManager.fixedSprites[0].worldX < SpriteManager.bossSprite.worldX)) {
            final Runner runner = SpriteManager.fixedSprites[SpriteManager.activeIndex];
            // Direction changes only on the ground and never on tutorial step TUTORIAL_STEP_B. Bit
            // 0x1 is tested last, so it wins when both keys are held.
            if (runner.altitude == 0 && GameScene.tutorialStep != GameScene.TUTORIAL_STEP_B) {
                if ((game.keyState & 0x2) != 0x0) {
                    n2 = 1;
                }
                if ((game.keyState & 0x1) != 0x0) {
                    n2 = -1;
                }
            }
            // Key bit 0x10 starts state 7 only while runner.lastFrame is -1. In mode 1 on tutorial
            // step 3 it also marks section 1 visited, which lets advanceSpawn move past that gated
            // section.
            if ((game.keyState & 0x10) != 0x0 && runner.lastFrame == -1) {
                runner.setState(7);
                if (GameScene.gameMode == 1 && GameScene.tutorialStep == 3 && !GameScene.visited[1]) {
                    GameScene.visited[1] = true;
                }
            }
        }
        for (int i = 0; i < SpriteManager.fixedCount; ++i) {
            if (SpriteManager.fixedSprites[i] != null && SpriteManager.fixedSprites[i].walking) {
                // Only the active runner gets the key direction; other walking runners move with
                // direction 0.
                SpriteManager.fixedSprites[i].move(n, (i == SpriteManager.activeIndex) ? n2 : 0);
            }
        }
        stepAll(n, toScreenX(SpriteManager.scrollOffset, 0));
    }

    /**
     * Projects the sprite to screen pixels relative to camera shift (n, n2). The centring offset
     * is removed so the frame is placed at the tile corner, offsetX is added, and altitude lifts
     * the sprite up the screen.
     */
    public void updateScreenPos(final int n, final int n2) {
        final int n3 = this.worldX - SpriteManager.spriteOffsets[this.type][0] + this.offsetX;
        final int n4 = this.worldY - SpriteManager.spriteOffsets[this.type][1];
        this.screenX = toScreenX(n3, n4) - n;
        this.screenY = toScreenY(n3, n4) - (this.altitude >> 8) - n2;
        if (this.type == 26) {
            this.visible = true;
        }
        else {
            // Visible when any of its frameWidth columns falls between 0 and game.width.
            this.visible = (this.screenX < game.width && this.screenX + this.frameWidth >= 0);
        }
    }

    /**
     * Sorting first means only sprites marked visible get screen positions.
     */
    public static void updateViewport(final int n, final int n2) {
        sortActiveByY();
        for (int i = 0; i < SpriteManager.orderCapacity && SpriteManager.drawOrder[i] != -1; ++i) {
            SpriteManager.sprites[SpriteManager.drawOrder[i]].updateScreenPos(n, n2);
        }
    }

    /**
     * Paints in drawOrder, so later entries cover earlier ones; sprites without an animation are
     * skipped.
     */
    public static void paintSprites(final Graphics graphics) {
        int i = 0;
        graphics.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
        for (int j = 0; j < SpriteManager.orderCapacity && SpriteManager.drawOrder[j] != -1; ++j) {
            final SpriteManager spriteManager = SpriteManager.sprites[SpriteManager.drawOrder[j]];
            if (spriteManager != null && spriteManager.animation != null && spriteManager.visible) {
                spriteManager.paint(graphics);
            }
        }
    }

    /**
     * Unlinks a sprite and recycles its slot: if advanceSpawn loads another record into it, the
     * slot is appended at the tail; otherwise it stays out of the list.
     */
    protected static void removeSprite(final SpriteManager spriteManager) {
        if (spriteManager.index == SpriteManager.headId) {
            SpriteManager.headId = spriteManager.nextId;
        }
        else {
            SpriteManager.sprites[spriteManager.prevId].nextId = spriteManager.nextId;
        }
        if (spriteManager.nextId != -1) {
            SpriteManager.sprites[spriteManager.nextId].prevId = spriteManager.prevId;
        }
        else if (spriteManager.prevId != -1) {
            SpriteManager.tailId = spriteManager.prevId;
        }
        spriteManager.prevId = -1;
        spriteManager.nextId = -1;
        spriteManager.visible = false;
        // Removing a flying type 10 or 11 clears its target's incoming warning: flag 0 for runner
        // index 0, flag 1 for any other.
        if (spriteManager.target != null && (spriteManager.type == 10 || spriteManager.type == 11)) {
            final int n = (spriteManager.target.index == 0) ? 0 : 1;
            game.incomingWarning[n] = false;
        }
        // Reuse the freed slot for the next object of the level
        if (advanceSpawn(spriteManager)) {
            spriteManager.prevId = SpriteManager.tailId;
            SpriteManager.sprites[SpriteManager.tailId].nextId = spriteManager.index;
            SpriteManager.tailId = spriteManager.index;
        }
    }

    /**
     * Relinks spriteManager directly before spriteManager2. The old head is saved first because
     * headId is overwritten when spriteManager2 is the head.
     */
    protected static void moveBefore(final SpriteManager spriteManager, final SpriteManager spriteManager2) {
        if (spriteManager.nextId == spriteManager2.index) {
            return;
        }
        final int index = SpriteManager.headId;
        if (spriteManager2.index == SpriteManager.headId) {
            SpriteManager.headId = spriteManager.index;
        }
        else {
            SpriteManager.sprites[spriteManager2.prevId].nextId = spriteManager.index;
        }
        if (index != spriteManager.index) {
            if (spriteManager.prevId != -1) {
                final SpriteManager spriteManager3 = SpriteManager.sprites[spriteManager.prevId];
                if (spriteManager.nextId != -1) {
                    SpriteManager.sprites[spriteManager.nextId].prevId = spriteManager.prevId;
                    spriteManager3.nextId = spriteManager.nextId;
                }
                else {
                    SpriteManager.tailId = spriteManager3.index;
                }
            }
        }
        else {
            SpriteManager.headId = spriteManager.nextId;
        }
        spriteManager.prevId = spriteManager2.prevId;
        spriteManager.nextId = spriteManager2.index;
        spriteManager2.prevId = spriteManager.index;
        // Both ends are forced closed: when spriteManager was the head, its old successor still
        // points back at it, and when it was the tail, its old predecessor still points forward at
        // it.
        SpriteManager.sprites[SpriteManager.headId].prevId = -1;
        SpriteManager.sprites[SpriteManager.tailId].nextId = -1;
    }

    /**
     * Swaps a sprite with its successor while its worldX is greater, restoring ascending order
     * after it moves right. It only looks forward, so a sprite that moved left is not moved back.
     */
    protected static void bubbleUp(final SpriteManager spriteManager) {
        while (spriteManager.nextId != -1) {
            final SpriteManager spriteManager2 = SpriteManager.sprites[spriteManager.nextId];
            if (spriteManager.worldX <= spriteManager2.worldX) {
                break;
            }
            spriteManager2.prevId = spriteManager.prevId;
            if (spriteManager.prevId != -1) {
                SpriteManager.sprites[spriteManager.prevId].nextId = spriteManager.nextId;
            }
            spriteManager.nextId = spriteManager2.nextId;
            spriteManager2.nextId = spriteManager.index;
            spriteManager.prevId = spriteManager2.index;
            if (spriteManager.nextId != -1) {
                SpriteManager.sprites[spriteManager.nextId].prevId = spriteManager.index;
            }
            // If the sprite was the head, its former successor now leads; if that successor was
            // the tail, the sprite becomes the tail.
            if (spriteManager.index == SpriteManager.headId) {
                SpriteManager.headId = spriteManager.prevId;
            }
            else {
                if (spriteManager.prevId != SpriteManager.tailId) {
                    continue;
                }
                SpriteManager.tailId = spriteManager.index;
            }
        }
    }

    /**
     * Gathers the slots whose boxes overlap spriteManager and returns whether any were found. The
     * scan stops at the first sprite whose uncentred left edge lies past spriteManager's right
     * edge, which relies on the list's x order.
     */
    protected static boolean collectHits(final SpriteManager spriteManager) {
        int n = SpriteManager.headId;
        int n2 = 0;
        for (int n3 = spriteManager.worldX + spriteManager.width; spriteManager.active && n != -1 && SpriteManager.sprites[n].worldX - SpriteManager.spriteOffsets[SpriteManager.sprites[n].type][0] <= n3; n = SpriteManager.sprites[n].nextId) {
            // Skips hidden, inactive and same-slot sprites; a type-1 sprite ignores player 0, and
            // a sprite in state 5 collects nothing.
            if (SpriteManager.sprites[n].visible && SpriteManager.sprites[n].active && spriteManager.index != SpriteManager.sprites[n].index && (spriteManager.type != 1 || SpriteManager.sprites[n] != SpriteManager.fixedSprites[0]) && spriteManager.state != 5 && SpriteManager.sprites[n].worldX + SpriteManager.sprites[n].width >= spriteManager.worldX) {
                if (overlaps(spriteManager, SpriteManager.sprites[n])) {
                    SpriteManager.collisionHits[n2++] = n;
                }
            }
        }
        // With ten hits there is no -1 terminator, so readers must also stop at the array length.
        if (n2 < 10) {
            SpriteManager.collisionHits[n2] = -1;
        }
        return n2 > 0;
    }

    /**
     * Walks the list from the head. In viewMode 1, top-level sprites more than one screen width
     * left of the camera are removed and their slots recycled. The walk stops at the first
     * top-level sprite more than two screen widths right; all others are marked visible and
     * advanced by updateMotion.
     */
    private static void stepAll(final int n, final int n2) {
        int id = SpriteManager.headId;
        int n3 = 0;
        while (id != -1) {
            boolean b = false;
            final SpriteManager spriteManager = SpriteManager.sprites[id];
            // The next id is read first because removeSprite, called here or inside updateMotion,
            // can unlink this sprite and re-append it at the tail, so a recycled slot may be
            // reached again in the same walk.
            id = spriteManager.nextId;
            if (spriteManager.parentId == -1 && SpriteManager.viewMode == 1 && toScreenX(spriteManager.worldX + spriteManager.width, spriteManager.worldY) - game.camX < -game.width) {
                b = true;
            }
            if (b) {
                removeSprite(spriteManager);
            }
            else {
                if (spriteManager.parentId == -1 && toScreenX(spriteManager.worldX - SpriteManager.spriteOffsets[spriteManager.type][0], spriteManager.worldY - SpriteManager.spriteOffsets[spriteManager.type][1]) - game.camX > game.width << 1) {
                    break;
                }
                spriteManager.visible = true;
                spriteManager.updateMotion(n);
            }
        }
    }
    
    /**
     * Box test on altitude, x and y with strict comparisons, so boxes that only touch do not
     * overlap; for example, x spans 0 to 6144 and 6144 to 12288 do not overlap.
     */
    private static boolean overlaps(final SpriteManager spriteManager, final SpriteManager spriteManager2) {
        final int n = spriteManager.width;
        final int n2 = 0;
        return spriteManager.altitude < spriteManager2.altitude + spriteManager2.hitDepth && spriteManager.altitude + spriteManager.hitDepth > spriteManager2.altitude && spriteManager.worldX < spriteManager2.worldX + spriteManager2.width && spriteManager.worldX + n > spriteManager2.worldX && spriteManager.worldY + n2 < spriteManager2.worldY + spriteManager2.height && spriteManager.worldY + spriteManager.height > spriteManager2.worldY;
    }
    
    /**
     * Builds drawOrder by walking the list from tail to head and inserting each visible sprite. An
     * earlier entry shifts up, so it is painted later and covers the new one, when its vertical
     * midpoint lies below the new sprite's bottom edge or its altitude exceeds the new sprite's
     * top.
     */
    private static void sortActiveByY() {
        int n = 0;
        int prevId = SpriteManager.tailId;
        int n2 = 0;
        int n3 = 0;
        // Insertion sort of the visible sprites into draw order
        while (prevId != -1) {
            final SpriteManager spriteManager = SpriteManager.sprites[prevId];
            if (spriteManager.visible) {
                // The loop leaves n2 at the insertion point: i where shifting stopped, or 0 if
                // every entry shifted.
                for (int i = n; i > 0; --i, ++n3) {
                    if (SpriteManager.sprites[SpriteManager.drawOrder[i - 1]].worldY + (SpriteManager.sprites[SpriteManager.drawOrder[i - 1]].height >> 1) > spriteManager.worldY + spriteManager.height || SpriteManager.sprites[SpriteManager.drawOrder[i - 1]].altitude > spriteManager.altitude + spriteManager.hitDepth) {
                        SpriteManager.drawOrder[i] = SpriteManager.drawOrder[i - 1];
                    }
                    else {
                        n2 = i;
                        break;
                    }
                    n2 = i - 1;
                }
                SpriteManager.drawOrder[n2] = prevId;
                ++n;
            }
            prevId = spriteManager.prevId;
        }
        // When all slots are visible the array is full and needs no -1.
        if (n < SpriteManager.orderCapacity) {
            SpriteManager.drawOrder[n] = -1;
        }
    }
    
    // Isometric projection of fixed-point world coordinates to screen pixels
    public static int toScreenX(final int n, final int n2) {
        // Both inputs are cut to multiples of 512 (2 pixels) and the sum is halved to pixels; for
        // example, x = 6144 (24 pixels) and y = 0 give 12, and x = 0, y = 6144 also give 12.
        return ((n >> 9 << 9) + (n2 >> 9 << 9)) * 24 / 24 >> 9;
    }
    
    public static int toScreenY(final int n, final int n2) {
        // Gives (y - x) / 4 in pixels; x = 6144 with y = 0 gives -6, so one tile along x moves 12
        // pixels right and 6 up, and one tile along y moves 12 right and 6 down.
        return ((n2 >> 9 << 9) - (n >> 9 << 9)) * 12 / 24 >> 9;
    }
    
    /**
     * index must equal the slot's position in sprites, because link ids are read as array indices.
     */
    public SpriteManager(final int type, final int parentId, final int index) {
        this.type = type;
        this.parentId = parentId;
        this.index = index;
        this.visible = false;
        this.active = true;
        this.state = 0;
    }
    
    protected void release() {
        if (this.animation != null) {
            this.animation.release();
        }
    }
    
    protected void setPosition(final int n, final int n2) {
        // Pixels become 8-bit fixed point; for example, 24 becomes 6144.
        this.worldX = n << 8;
        this.worldY = n2 << 8;
    }
    
    protected void setSize(final int n, final int n2, final int n3) {
        this.width = n << 8;
        this.height = n2 << 8;
        this.hitDepth = n3 << 8;
    }
    
    /**
     * State 3 deactivates the sprite so collectHits ignores it; state 5 launches it toward target
     * from the other player; state 6 starts a bounce from its current altitude.
     */
    protected void setState(final int state) {
        this.state = state;
        if (this.state == 3) {
            this.active = false;
        }
        else if (this.state == 5) {
            SpriteManager spriteManager;
            // The launch starts at fixedSprites[2] when the target is player 0, and at player 0
            // otherwise.
            if (this.target == SpriteManager.fixedSprites[0]) {
                spriteManager = SpriteManager.fixedSprites[2];
            }
            else {
                spriteManager = SpriteManager.fixedSprites[0];
            }
            this.worldX = spriteManager.worldX;
            this.worldY = spriteManager.worldY + spriteManager.height;
            // 7680 is 30 pixels above the launcher's altitude, with worldY set to the launcher's
            // bottom edge.
            this.altitude = spriteManager.altitude + 7680;
            this.chaseTimer = 0;
            final int n = this.worldX - this.target.worldX >> 8;
            final int n2 = this.worldY - this.target.worldY >> 8;
            final int n3 = n * n + n2 * n2;
            // Uses squared pixel distance: under 120 pixels the flight lasts 800. Otherwise 14 *
            // d² >> 8, so 150 pixels gives 22500 * 14 >> 8 = 1230, while 200 pixels gives 2187,
            // which is capped at 1500.
            if (n3 < 14400) {
                this.chaseDuration = 800;
            }
            else {
                this.chaseDuration = 14 * n3 >> 8;
                if (this.chaseDuration > 1500) {
                    this.chaseDuration = 1500;
                }
            }
            this.startX = this.worldX;
            this.startY = this.worldY;
            this.baseAltitude = 0;
        }
        else if (this.state == 6) {
            this.baseAltitude = this.altitude;
            this.chaseTimer = 0;
            final int n4 = (this.target.index == 0) ? 0 : 1;
            game.incomingWarning[n4] = false;
            // In mode 1, a bounce off player 0 on step TUTORIAL_STEP_B sets progress flag 5.
            if (GameScene.gameMode == 1 && GameScene.tutorialStep == GameScene.TUTORIAL_STEP_B && this.target.index == 0) {
                GameScene.visited[5] = true;
            }
        }
    }
    
    /**
     * Advances a state-5 or state-6 flight by delta n; other states do nothing here.
     */
    protected void updateMotion(final int n) {
        if (this.state == 5 || this.state == 6) {
            this.chaseTimer += n;
            final int scale = GameScene.scale(this.chaseTimer, this.chaseDuration, 100);
            final int n2 = (this.target.index == 0) ? 0 : 1;
            // The flight continues while progress is under 100 and either still in its first half
            // or still above the target's top; otherwise it has ended.
            if (scale < 100 && (scale <= 50 || this.altitude > this.target.altitude + this.target.hitDepth)) {
                if (this.state == 5) {
                    // Launch flights interpolate x and y linearly from the start toward the
                    // target's centre; bounces keep their position.
                    this.worldX = this.startX + (this.target.worldX + (this.target.width >> 1) - this.startX) * scale / 100;
                    this.worldY = this.startY + (this.target.worldY + (this.target.height >> 1) - this.startY) * scale / 100;
                }
                // Parabolic arc: v * t - g * t^2
                final int n3 = (GameScene.scale(this.chaseTimer * 800 / this.chaseDuration, 800, 800) << 8) / 1000;
                final int n4 = ((this.state == 5) ? 324 : 225) * n3 + -1500 * (n3 * n3) / 1000;
                this.altitude = this.baseAltitude + n4;
                if (this.altitude < 0) {
                    this.altitude = 0;
                }
                // Reorders the list after x changes, keeping the x order that collectHits and
                // stepAll rely on.
                bubbleUp(this);
                if (scale >= 40 && this.state == 5) {
                    game.incomingWarning[n2] = true;
                    // From progress 75, a type-3 target that has hasHit set and is in state 1 is
                    // switched to state 7.
                    if (this.target.type == 3 && scale >= 75 && this.target.hasHit && this.target.state == 1) {
                        this.target.setState(7);
                    }
                }
            }
            else if (this.state == 5) {
                // A landing launch bounces if the target has hasHit. Otherwise, a target in state
                // 2 or 3 puts fixedSprites[1] into state 4; else, when game.shift is under 2, the
                // target loses 15360 energy (60 << 8) after its peak is saved and takes tier type
                // - 9 (type 11 gives 2). In every non-bounce case the object is removed.
                game.incomingWarning[n2] = false;
                if (this.target.hasHit) {
                    this.setState(6);
                }
                else {
                    if (this.target.state == 2 || this.target.state == 3) {
                        SpriteManager.fixedSprites[1].setState(4);
                    }
                    else if (game.shift < 2) {
                        if (this.target.energy > this.target.peakEnergy) {
                            this.target.peakEnergy = this.target.energy;
                        }
                        final Runner target = this.target;
                        target.energy -= 15360;
                        this.target.tier = (byte)(this.type - 10 + 1);
                        this.target.setState(6);
                    }
                    // Removal recycles the slot for the next record, so this object must not be
                    // used afterwards.
                    removeSprite(this);
                }
            }
        }
    }
    
    protected void paint(final Graphics graphics) {
        if (this.type != 10 && this.type == 11) {
        }
        if (this.type == 22) {
            if (this.state == 3) {
                // Type 22 shows frame 1 once it is in state 3, and frame 0 otherwise.
                this.animation.setFrame(1);
            }
            else {
                this.animation.setFrame(0);
            }
        }
        if (this.type >= 16 && this.type <= 18) {
            // Copies step 12 pixels right and 6 up, matching one tile along x in toScreenX and
            // toScreenY; they are drawn last to first, so copy 0 is painted last.
            for (int i = this.copyCount - 1; i > -1; --i) {
                this.animation.draw(graphics, this.screenX + i * 12, this.screenY - i * 6);
            }
        }
        else {
            this.animation.draw(graphics, this.screenX, this.screenY);
        }
    }
    
    static {
        // Ten entries bound the hits one collectHits scan can record.
        SpriteManager.collisionHits = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        // One flag per section index; true marks a gated section in mode 1.
        sectionFlags = new boolean[] { false, true, false, true, false, true, false };
    }
}
