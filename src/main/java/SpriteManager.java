import javax.microedition.lcdui.Graphics;

/**
 * Owns every on-field sprite and the level object streams. Slots live in sprites[], and the live
 * ones form a doubly linked list by slot index, which bubbleUp, collectHits and stepAll treat as
 * ordered by worldX.
 */
public class SpriteManager
{
    public static final int fixedCount = 3;
    /**
     * Slots 0..2 hold the Runner objects, and slots 3..62 are a pool refilled from the level
     * stream.
     */
    public static final int spriteCapacity = fixedCount + 60;
    private static final int orderCapacity = fixedCount + 60;
    
    private static int levelCount;
    private static byte[][] levelData;
    /**
     * Byte offset of each object record in levelData, with one entry per record.
     */
    private static short[][] levelObjectOffsets;
    private static int[] levelObjectCounts;
    public static int[] tileCounts;
    
    public static int scrollX;
    
    public static int scrollOffset;
    private static int scrollBase;
    
    protected static GameScene game;
    
    /**
     * Ends of the live sprite list. As with prevId and nextId, -1 means empty or no neighbour.
     */
    protected static int headId;
    protected static int tailId;
    protected static Runner[] fixedSprites;
    
    protected static SpriteManager[] sprites;
    /**
     * Slot indices in paint order, ended by -1 unless every entry is in use.
     */
    private static int[] drawOrder;
    
    protected static int currentLevel;
    private static int spawnIndex;
    private static int waitCounter;
    public static int nextLevel;
    public static int viewMode;
    
    private static SpriteAnimation[] objectAnimations;
    private static final boolean[] sectionFlags;
    
    public static int activeIndex;
    public static int spawnLimit;
    public static int spawnDistance;
    
    public static SpriteManager bossSprite;
    public int stateTimer;
    protected int type;
    protected int parentId;
    protected int index;
    protected int prevId;
    protected int nextId;
    protected int state;
    protected int screenX;
    protected int frameWidth;
    protected int screenY;
    /**
     * World coordinates, sizes and altitude are fixed point with 8 fractional bits, so 24 pixels
     * is 6144.
     */
    protected int worldX;
    protected int offsetX;
    protected int worldY;
    protected int altitude;
    protected int width;
    protected int height;
    protected int hitDepth;
    protected boolean visible;
    protected boolean active;
    protected int copyCount;
    protected Runner target;
    private int chaseTimer;
    private int chaseDuration;
    private int startX;
    private int startY;
    protected int baseAltitude;
    public SpriteAnimation animation;
    
    /**
     * Per-type centring offset in fixed point, where -1 marks a type whose offset is not yet
     * computed.
     */
    protected static int[][] spriteOffsets;
    /**
     * Up to 10 hit slot indices from collectHits, ended by -1 when there are fewer than 10.
     */
    protected static int[] collisionHits;

    /**
     * Loading is split into steps 0..3 so it can be spread across frames. Step 0 must run first
     * because later steps fill arrays it allocates.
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
                SpriteManager.drawOrder[i] = -1;
            }
            resetActive();
            objectAnimations = new SpriteAnimation[16];
        }
        else if (step == 1) {
            objectAnimations[14] = new SpriteAnimation(ImageLoader.loadFrames(65591, true), true);
            objectAnimations[15] = new SpriteAnimation(ImageLoader.loadFrames(65586, true), true);
        }
        else if (step == 2) {
            objectAnimations[1] = new SpriteAnimation(ImageLoader.loadFrames(65573, true), true);
            objectAnimations[2] = new SpriteAnimation(ImageLoader.loadFrames(-1, true), true);
            objectAnimations[3] = new SpriteAnimation(ImageLoader.loadFrames(65585, true), true);
            objectAnimations[4] = new SpriteAnimation(ImageLoader.loadFrames(65572, true), true);
            objectAnimations[5] = new SpriteAnimation(ImageLoader.loadFrames(65570, true), true);
            objectAnimations[6] = new SpriteAnimation(ImageLoader.loadFrames(65571, true), true);
            objectAnimations[7] = new SpriteAnimation(ImageLoader.loadFrames(65568, true), true);
        }
        else if (step == 3) {
            objectAnimations[10] = new SpriteAnimation(ImageLoader.loadFrames(65569, true), true);
            objectAnimations[13] = new SpriteAnimation(ImageLoader.loadFrames(65590, true), true);
            // The offsets cache is not cleared by releaseAll, so offsets computed earlier stay in
            // use after a reload.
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
     * Staged like initStep: 0 allocates the per-level arrays, 1..8 decode level step - 1 when it
     * exists, and 9 resets scrolling. Only the first 8 ids are ever decoded.
     */
    public static void loadStage(final int[] levelIds, final int step) {
        if (step == 0) {
            levelCount = levelIds.length;
            SpriteManager.levelData = new byte[levelCount][];
            SpriteManager.levelObjectOffsets = new short[levelCount][];
            levelObjectCounts = new int[levelCount];
            SpriteManager.tileCounts = new int[levelCount];
        }
        else if (step >= 1 && step < 9) {
            if (step - 1 < levelCount) {
                decodeLevel(levelIds[step - 1], step - 1);
            }
        }
        else if (step == 9) {
            scrollBase = 0;
            SpriteManager.currentLevel = 0;
            SpriteManager.nextLevel = -1;
            SpriteManager.waitCounter = 0;
            // In mode 1, sections are chained by advanceSpawn, starting with level 1 after level
            // 0.
            if (GameScene.gameMode == 1) {
                SpriteManager.nextLevel = 1;
            }
            // The scroll limit starts at the right end of level 0, in pixels.
            scrollX = SpriteManager.tileCounts[SpriteManager.currentLevel] * 24;
            SpriteManager.scrollOffset = 0;
        }
    }

    /**
     * Byte 1 is the level's width in 24-pixel tiles and byte 2 the record count. Records start at
     * byte 3.
     */
    public static void decodeLevel(final int id, final int level) {
        SpriteManager.levelData[level] = Device.readResource(id);
        SpriteManager.tileCounts[level] = (SpriteManager.levelData[level][1] & 0xFF);
        SpriteManager.levelObjectCounts[level] = (SpriteManager.levelData[level][2] & 0xFF);
        SpriteManager.levelObjectOffsets[level] = new short[SpriteManager.levelObjectCounts[level]];
        int offset = 3;
        int recordIndex = 0;
        final int length = SpriteManager.levelData[level].length;
        // Records are 3 bytes long, types 16..18 carry an extra count byte
        while (offset < length) {
            SpriteManager.levelObjectOffsets[level][recordIndex] = (short)offset;
            final int recordType = 8 + SpriteManager.levelData[level][offset] & 0xFF;
            if (recordType >= 16 && recordType <= 18) {
                offset += 4;
            }
            else {
                offset += 3;
            }
            ++recordIndex;
        }
    }
    
    /**
     * Fills a pool slot from the record at recordIndex in the current level: it picks image and
     * hitbox by type, then places the sprite from the packed position.
     */
    private static void spawnObject(final SpriteManager sprite, final int recordIndex) {
        final short offset = SpriteManager.levelObjectOffsets[SpriteManager.currentLevel][recordIndex];
        final byte[] data = SpriteManager.levelData[SpriteManager.currentLevel];
        sprite.type = (8 + (data[offset] & 0xFF));
        // Types 23 and 24 are never shown. The slot is passed straight on to the next record,
        // which may recurse through advanceSpawn.
        if (sprite.type == 23 || sprite.type == 24) {
            advanceSpawn(sprite);
            return;
        }
        if (sprite.type == 8) {
            sprite.animation = SpriteManager.objectAnimations[14];
        }
        else if (sprite.type == 9) {
            sprite.animation = SpriteManager.objectAnimations[15];
        }
        else if (sprite.type == 21) {
            sprite.type = 22;
            sprite.animation = SpriteManager.objectAnimations[10];
        }
        else if (sprite.type == 22) {
            sprite.animation = SpriteManager.objectAnimations[10];
        }
        else if (sprite.type == 10) {
            sprite.type = 11;
            sprite.animation = SpriteManager.objectAnimations[13];
        }
        else if (sprite.type == 11) {
            sprite.animation = SpriteManager.objectAnimations[13];
        }
        else if (sprite.type == 19) {
            sprite.animation = SpriteManager.objectAnimations[1];
        }
        else if (sprite.type == 14) {
            sprite.type = 12;
            sprite.animation = SpriteManager.objectAnimations[5];
        }
        else if (sprite.type == 13) {
            sprite.animation = SpriteManager.objectAnimations[3];
        }
        else if (sprite.type == 15) {
            sprite.animation = SpriteManager.objectAnimations[4];
        }
        else if (sprite.type == 12) {
            sprite.animation = SpriteManager.objectAnimations[5];
        }
        else if (sprite.type == 20) {
            sprite.animation = SpriteManager.objectAnimations[6];
        }
        else if (sprite.type == 16) {
            sprite.animation = SpriteManager.objectAnimations[7];
        }
        else if (sprite.type == 18) {
            sprite.animation = SpriteManager.objectAnimations[7];
        }
        else if (sprite.type == 17) {
            sprite.animation = SpriteManager.objectAnimations[7];
        }
        // Types 25..28 have no image, and paintSprites skips sprites whose animation is null.
        if (sprite.type >= 25 && sprite.type <= 28) {
            sprite.animation = null;
        }
        else {
            sprite.animation.setFrame(0);
        }
        sprite.state = 0;
        sprite.active = true;
        if (sprite.type == 19) {
            sprite.setSize(12, 10, 2);
        }
        else if (sprite.type == 11) {
            sprite.setSize(25, 10, 7);
        }
        else if (sprite.type == 13) {
            sprite.setSize(24, 24, 4);
        }
        else if (sprite.type == 12) {
            sprite.setSize(24, 10, 2);
        }
        else if (sprite.type == 8 || sprite.type == 9) {
            sprite.setSize(15, 10, 10);
        }
        else if (sprite.type == 22) {
            sprite.setSize(15, 15, 17);
        }
        else if (sprite.type == 20) {
            sprite.setSize(12, 12, 1);
        }
        else if (sprite.type == 15) {
            sprite.setSize(24, 24, 9);
        }
        else if (sprite.type == 16) {
            sprite.setSize(22, 15, 1000);
        }
        else if (sprite.type == 17 || sprite.type == 18) {
            sprite.setSize(22, 24, 1000);
        }
        // copyCount is reset before the centring step so the offset uses single-frame width.
        // Types 16..18 are widened only after it.
        sprite.copyCount = 1;
        // Centre each object type within its 24x24 tile (fixed-point, 24 << 8 = 6144)
        if (SpriteManager.spriteOffsets[sprite.type][0] == -1 && sprite.type != 26 && sprite.type != 25) {
            // Computed once, from the first sprite of each type, and shared by all later ones. For
            // a 12-pixel wide object, (6144 - 3072) >> 1 = 1536, which is six pixels.
            if (6144 > sprite.width) {
                SpriteManager.spriteOffsets[sprite.type][0] = (6144 - sprite.width >> 1);
            }
            else {
                SpriteManager.spriteOffsets[sprite.type][0] = 0;
            }
            if (6144 > sprite.height) {
                SpriteManager.spriteOffsets[sprite.type][1] = (6144 - sprite.height >> 1);
            }
            else {
                SpriteManager.spriteOffsets[sprite.type][1] = 0;
            }
        }
        // A row of copyCount copies, the count being the record's fourth byte.
        if (sprite.type >= 16 && sprite.type <= 18) {
            sprite.copyCount = (data[offset + 3] & 0xFF);
            sprite.width *= sprite.copyCount;
        }
        else if (sprite.type == 26) {
            // 36864 is 144 pixels of height and 256000 is 1000 pixels of hit depth.
            sprite.height = 36864;
            sprite.hitDepth = 256000;
        }
        else if (sprite.type == 25 && SpriteManager.bossSprite == null) {
            SpriteManager.bossSprite = sprite;
            sprite.height = 36864;
            sprite.hitDepth = 256000;
        }
        // Bytes 1 and 2 pack a cell: the column is code / 6 from the level start and the row is 5
        // - code % 6, so code 20 gives column 3, row 3. Types 25 and 26 are fixed to row 0.
        final int cellCode = game.packShort(data[offset + 1],data[offset + 2]);
        final int column = SpriteManager.scrollBase + cellCode / 6;
        int row;
        if (sprite.type == 26) {
            row = 0;
        }
        else if (sprite.type == 25) {
            row = 0;
        }
        else {
            row = 5 - cellCode % 6;
        }
        sprite.setPosition(column * 24, row * 24);
        // updateScreenPos and collectHits subtract this offset again, so images are drawn from the
        // cell corner.
        sprite.worldX += SpriteManager.spriteOffsets[sprite.type][0];
        sprite.worldY += SpriteManager.spriteOffsets[sprite.type][1];
        sprite.altitude = 0;
        // Without an image, or for type 11, the on-screen width comes from the hitbox in pixels.
        if (sprite.animation == null || sprite.type == 11) {
            sprite.frameWidth = sprite.width >> 8;
        }
        else {
            sprite.frameWidth = sprite.copyCount * sprite.animation.getFrameWidth();
        }
    }
    
    /**
     * Fills all 60 pool slots, front to back in view mode 1 and back to front otherwise.
     */
    public static void startLevel(final int viewMode) {
        SpriteManager.bossSprite = null;
        SpriteManager.spawnIndex = 0;
        SpriteManager.viewMode = viewMode;
        for (int i = 0; i < 60; ++i) {
            advanceSpawn(SpriteManager.sprites[fixedCount + ((viewMode == 1) ? i : (60 - i - 1))]);
        }
    }
    
    /**
     * Hands the next record of the current level to the slot, moving on once the level is used up.
     * It returns false, leaving the slot unfilled, when nothing is left. A negative spawnIndex
     * stops all spawning.
     */
    public static boolean advanceSpawn(final SpriteManager sprite) {
        if (SpriteManager.spawnIndex >= 0) {
            // A level change happens only while nextLevel is set. With nextLevel at -1 the stream
            // simply ends.
            if (SpriteManager.nextLevel != -1 && SpriteManager.spawnIndex == SpriteManager.levelObjectCounts[SpriteManager.currentLevel]) {
                // Outside mode 1, the old level's width is added before switching, so new objects
                // are placed after it.
                if (GameScene.gameMode != 1) {
                    SpriteManager.scrollBase += SpriteManager.tileCounts[SpriteManager.currentLevel];
                    SpriteManager.currentLevel = SpriteManager.nextLevel;
                }
                boolean layOutLevel = true;
                if (GameScene.gameMode == 1) {
                    boolean sectionCleared = true;
                    // Sections 1, 3 and 5 are gated and are not left until their progress flag is
                    // set.
                    if (SpriteManager.sectionFlags[SpriteManager.currentLevel]) {
                        sectionCleared = GameScene.visited[SpriteManager.currentLevel];
                        if (!sectionCleared) {
                            // The first time, if the section's step has not been reached,
                            // layOutLevel stays true and the gated section is laid out once more.
                            // After that it repeats only while the current step belongs to it, and
                            // otherwise spawning stalls. The -1 check comes first so tutorialMap is
                            // never indexed with -1.
                            if (GameScene.tutorialStep >= GameScene.tutorialSteps[SpriteManager.currentLevel] || SpriteManager.waitCounter >= 1) {
                                layOutLevel = (GameScene.tutorialStep != -1 && SpriteManager.currentLevel == GameScene.tutorialMap[GameScene.tutorialStep]);
                            }
                            else {
                                ++SpriteManager.waitCounter;
                            }
                        }
                    }
                    if (layOutLevel) {
                        // The width added is that of the level just finished, before currentLevel
                        // moves on.
                        SpriteManager.scrollBase += SpriteManager.tileCounts[SpriteManager.currentLevel];
                    }
                    if (sectionCleared) {
                        if (SpriteManager.currentLevel < SpriteManager.levelCount - 1) {
                            ++SpriteManager.currentLevel;
                            // A gated section becomes its own nextLevel so the next pass
                            // re-examines it, and waitCounter restarts for it.
                            if (SpriteManager.sectionFlags[SpriteManager.currentLevel]) {
                                SpriteManager.nextLevel = SpriteManager.currentLevel;
                                SpriteManager.waitCounter = 0;
                            }
                            else {
                                SpriteManager.nextLevel = SpriteManager.currentLevel + 1;
                            }
                        }
                        else {
                            // At the last level nextLevel becomes -1, so no further transitions
                            // happen.
                            SpriteManager.nextLevel = -1;
                        }
                    }
                }
                if (layOutLevel) {
                    // scrollX becomes the right end of the level just laid out, in pixels.
                    SpriteManager.scrollX = (SpriteManager.scrollBase + SpriteManager.tileCounts[SpriteManager.currentLevel]) * 24;
                    SpriteManager.spawnIndex = 0;
                }
            }
            if (SpriteManager.spawnIndex < SpriteManager.levelObjectCounts[SpriteManager.currentLevel]) {
                ++SpriteManager.spawnIndex;
                // View mode 1 takes records in file order. Other modes take them from the last
                // record backward.
                spawnObject(sprite, (SpriteManager.viewMode == 1) ? (SpriteManager.spawnIndex - 1) : (SpriteManager.levelObjectCounts[SpriteManager.currentLevel] - SpriteManager.spawnIndex));
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Staged setup: 0 sizes the spawn window, 1..6 build the slots and link them in index order,
     * and 7 starts level 0 with one zero-time update. Steps 1..6 must each run once, in order,
     * after initStep step 0 has reset the list ends.
     */
    public static void initSpriteSlots(final int step) {
        if (step == 0) {
            final int quarterWidth = game.halfWidth >> 1;
            // The distance is rounded to a whole number of 24-pixel tiles and kept in fixed point.
            // spawnLimit is twice it.
            SpriteManager.spawnDistance = ((GameScene.sqrt(5 * quarterWidth * quarterWidth) >> 8) / 14 + 1) * 24 << 8;
            SpriteManager.spawnLimit = SpriteManager.spawnDistance << 1;
        }
        else if (step >= 1 && step < 7) {
            final int quarterWidth = game.halfWidth >> 1;
            // spawnTiles is the same tile count used for spawnDistance, here used to start runners
            // that many tiles to the left.
            final int spawnTiles = (GameScene.sqrt(5 * quarterWidth * quarterWidth) >> 8) / 14 + 1;
            // Steps 1..5 create one slot each, step 6 creates all remaining slots
            final int chunk = 1;
            final int first = (step - 1) * chunk;
            for (int end = (step == 6) ? sprites.length : (first + chunk), i = first; i < end; ++i) {
                if (i < SpriteManager.fixedCount) {
                    int runnerType = 0;
                    int variant = 1;
                    int x = 24;
                    int y = 24;
                    boolean flip = false;
                    boolean automatic = false;
                    // Slot 0 is the player with the chosen variant, placed 2 or 3 tiles down
                    // depending on mode.
                    if (i == 0) {
                        runnerType = 0;
                        variant = game.slot;
                        x *= -spawnTiles;
                        y *= ((GameScene.gameMode == 1) ? 2 : 3);
                    }
                    else if (i == 1) {
                        // Slot 1 starts 2400 tiles to the left, far outside the view.
                        runnerType = 1;
                        x *= -2400;
                    }
                    else if (i == 2) {
                        runnerType = 3;
                        variant = 0;
                        automatic = true;
                        x *= -spawnTiles;
                        y *= 1;
                    }
                    SpriteManager.fixedSprites[i] = new Runner(runnerType, variant, i, flip, automatic);
                    SpriteManager.sprites[i] = SpriteManager.fixedSprites[i];
                    SpriteManager.sprites[i].setPosition(x, y);
                    // Kind 1 gets a 10-pixel hit depth and the others 25.
                    SpriteManager.sprites[i].setSize(20, 20, (runnerType == 1) ? 10 : 25);
                }
                else {
                    SpriteManager.sprites[i] = new SpriteManager(0, -1, i);
                    SpriteManager.sprites[i].setSize(24, 24, 20);
                }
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
            startLevel(1);
            scrollOffset = 0;
            updateSprites(0);
        }
    }

    /**
     * Guarded on sprites, so a second call does nothing.
     */
    public static void releaseAll() {
        if (SpriteManager.sprites != null) {
            for (int j = objectAnimations.length - 1; j > -1; --j) {
                if (objectAnimations[j] != null) {
                    objectAnimations[j].release();
                }
            }
            objectAnimations = null;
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
     * Player 0 always starts, and with startOthers the slots from 2 up start too. In mode 1 no slot
     * takes key input afterwards.
     */
    public static void activatePlayers(final boolean startOthers) {
        SpriteManager.fixedSprites[0].setState(1);
        if (startOthers) {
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
     * Key input is read only when a slot is controlled and there is no boss or player 0 is still
     * left of it.
     */
    public static void updateSprites(final int deltaTime) {
        int direction = 0;
        if (SpriteManager.activeIndex > -1 && (SpriteManager.bossSprite == null || SpriteManager.fixedSprites[0].worldX < SpriteManager.bossSprite.worldX)) {
            final Runner runner = SpriteManager.fixedSprites[SpriteManager.activeIndex];
            // Direction changes only on the ground and never on tutorial step TUTORIAL_STEP_B. Bit
            // 0x1 is tested last, so it wins when both keys are held.
            if (runner.altitude == 0 && GameScene.tutorialStep != GameScene.TUTORIAL_STEP_B) {
                if ((game.keyState & 0x2) != 0x0) {
                    direction = 1;
                }
                if ((game.keyState & 0x1) != 0x0) {
                    direction = -1;
                }
            }
            // The action key starts state 7 only when lastFrame is -1. In mode 1, doing so on step
            // 3 sets progress flag 1.
            if ((game.keyState & 0x10) != 0x0 && runner.lastFrame == -1) {
                runner.setState(7);
                if (GameScene.gameMode == 1 && GameScene.tutorialStep == 3 && !GameScene.visited[1]) {
                    GameScene.visited[1] = true;
                }
            }
        }
        for (int i = 0; i < SpriteManager.fixedCount; ++i) {
            if (SpriteManager.fixedSprites[i] != null && SpriteManager.fixedSprites[i].walking) {
                // Every walking runner advances by deltaTime, but only the controlled one gets a
                // direction.
                SpriteManager.fixedSprites[i].move(deltaTime, (i == SpriteManager.activeIndex) ? direction : 0);
            }
        }
        stepAll(deltaTime, toScreenX(SpriteManager.scrollOffset, 0));
    }

    /**
     * Converts the world position to screen pixels relative to (camX, camY), with altitude raising
     * the sprite.
     */
    public void updateScreenPos(final int camX, final int camY) {
        final int x = this.worldX - SpriteManager.spriteOffsets[this.type][0] + this.offsetX;
        final int y = this.worldY - SpriteManager.spriteOffsets[this.type][1];
        this.screenX = toScreenX(x, y) - camX;
        this.screenY = toScreenY(x, y) - (this.altitude >> 8) - camY;
        // Type 26 is always kept visible. Other types need some horizontal overlap with the
        // screen.
        if (this.type == 26) {
            this.visible = true;
        }
        else {
            this.visible = (this.screenX < game.width && this.screenX + this.frameWidth >= 0);
        }
    }

    /**
     * Sorting must come first, because the loop walks drawOrder only up to its -1 end.
     */
    public static void updateViewport(final int camX, final int camY) {
        sortActiveByY();
        for (int i = 0; i < SpriteManager.orderCapacity && SpriteManager.drawOrder[i] != -1; ++i) {
            SpriteManager.sprites[SpriteManager.drawOrder[i]].updateScreenPos(camX, camY);
        }
    }

    public static void paintSprites(final Graphics graphics) {
        graphics.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
        for (int j = 0; j < SpriteManager.orderCapacity && SpriteManager.drawOrder[j] != -1; ++j) {
            final SpriteManager sprite = SpriteManager.sprites[SpriteManager.drawOrder[j]];
            // Types 25..28 have no image and are never painted.
            if (sprite != null && sprite.animation != null && sprite.visible) {
                sprite.paint(graphics);
            }
        }
    }

    /**
     * Unlinks the slot and, for types 10 and 11, clears the target's incoming warning. It then
     * refills the slot from the level stream and appends it at the tail.
     */
    protected static void removeSprite(final SpriteManager sprite) {
        if (sprite.index == SpriteManager.headId) {
            SpriteManager.headId = sprite.nextId;
        }
        else {
            SpriteManager.sprites[sprite.prevId].nextId = sprite.nextId;
        }
        if (sprite.nextId != -1) {
            SpriteManager.sprites[sprite.nextId].prevId = sprite.prevId;
        }
        else if (sprite.prevId != -1) {
            SpriteManager.tailId = sprite.prevId;
        }
        sprite.prevId = -1;
        sprite.nextId = -1;
        sprite.visible = false;
        // incomingWarning index 0 belongs to runner index 0 and index 1 to any other.
        if (sprite.target != null && (sprite.type == 10 || sprite.type == 11)) {
            final int side = (sprite.target.index == 0) ? 0 : 1;
            game.incomingWarning[side] = false;
        }
        // Reuse the freed slot for the next object of the level
        if (advanceSpawn(sprite)) {
            sprite.prevId = SpriteManager.tailId;
            SpriteManager.sprites[SpriteManager.tailId].nextId = sprite.index;
            SpriteManager.tailId = sprite.index;
        }
    }

    /**
     * Moves the first sprite so it sits directly before the second in the list. Nothing happens if
     * it already does.
     */
    protected static void moveBefore(final SpriteManager sprite, final SpriteManager anchor) {
        if (sprite.nextId == anchor.index) {
            return;
        }
        // headId is saved before it may change, to tell whether the moved sprite was the head.
        final int oldHead = SpriteManager.headId;
        if (anchor.index == SpriteManager.headId) {
            SpriteManager.headId = sprite.index;
        }
        else {
            SpriteManager.sprites[anchor.prevId].nextId = sprite.index;
        }
        if (oldHead != sprite.index) {
            if (sprite.prevId != -1) {
                final SpriteManager prev = SpriteManager.sprites[sprite.prevId];
                if (sprite.nextId != -1) {
                    SpriteManager.sprites[sprite.nextId].prevId = sprite.prevId;
                    prev.nextId = sprite.nextId;
                }
                else {
                    SpriteManager.tailId = prev.index;
                }
            }
        }
        else {
            SpriteManager.headId = sprite.nextId;
        }
        sprite.prevId = anchor.prevId;
        sprite.nextId = anchor.index;
        anchor.prevId = sprite.index;
        // Both list ends are re-terminated because the relinking can leave stale neighbours on
        // them.
        SpriteManager.sprites[SpriteManager.headId].prevId = -1;
        SpriteManager.sprites[SpriteManager.tailId].nextId = -1;
    }

    /**
     * Swaps the sprite forward past neighbours with a smaller worldX, restoring list order after
     * it moves right. An equal worldX stops the walk.
     */
    protected static void bubbleUp(final SpriteManager sprite) {
        while (sprite.nextId != -1) {
            final SpriteManager next = SpriteManager.sprites[sprite.nextId];
            if (sprite.worldX <= next.worldX) {
                break;
            }
            next.prevId = sprite.prevId;
            if (sprite.prevId != -1) {
                SpriteManager.sprites[sprite.prevId].nextId = sprite.nextId;
            }
            sprite.nextId = next.nextId;
            next.nextId = sprite.index;
            sprite.prevId = next.index;
            if (sprite.nextId != -1) {
                SpriteManager.sprites[sprite.nextId].prevId = sprite.index;
            }
            // If it was the head, the neighbour it passed becomes the head. If that neighbour was
            // the tail, this sprite becomes the tail.
            if (sprite.index == SpriteManager.headId) {
                SpriteManager.headId = sprite.prevId;
            }
            else {
                if (sprite.prevId != SpriteManager.tailId) {
                    continue;
                }
                SpriteManager.tailId = sprite.index;
            }
        }
    }

    /**
     * Collects overlapping sprites into collisionHits. The scan stops at the first sprite whose
     * cell corner lies past this sprite's right edge, relying on the list being ordered by worldX.
     */
    protected static boolean collectHits(final SpriteManager sprite) {
        int id = SpriteManager.headId;
        int hitCount = 0;
        for (int rightEdge = sprite.worldX + sprite.width; sprite.active && id != -1 && SpriteManager.sprites[id].worldX - SpriteManager.spriteOffsets[SpriteManager.sprites[id].type][0] <= rightEdge; id = SpriteManager.sprites[id].nextId) {
            // Skips itself, hidden or inactive sprites, and player 0 for type-1 sprites. It skips
            // everything while this sprite is in flight (state 5).
            if (SpriteManager.sprites[id].visible && SpriteManager.sprites[id].active && sprite.index != SpriteManager.sprites[id].index && (sprite.type != 1 || SpriteManager.sprites[id] != SpriteManager.fixedSprites[0]) && sprite.state != 5 && SpriteManager.sprites[id].worldX + SpriteManager.sprites[id].width >= sprite.worldX) {
                if (overlaps(sprite, SpriteManager.sprites[id])) {
                    SpriteManager.collisionHits[hitCount++] = id;
                }
            }
        }
        if (hitCount < 10) {
            SpriteManager.collisionHits[hitCount] = -1;
        }
        return hitCount > 0;
    }

    /**
     * The next id is read before the body runs because removeSprite relinks the current node.
     */
    private static void stepAll(final int deltaTime, final int screenScroll) {
        int id = SpriteManager.headId;
        while (id != -1) {
            boolean leftBehind = false;
            final SpriteManager sprite = SpriteManager.sprites[id];
            id = sprite.nextId;
            // In view mode 1, unowned sprites more than a screen width behind the camera are
            // removed and their slots refilled.
            if (sprite.parentId == -1 && SpriteManager.viewMode == 1 && toScreenX(sprite.worldX + sprite.width, sprite.worldY) - game.camX < -game.width) {
                leftBehind = true;
            }
            if (leftBehind) {
                removeSprite(sprite);
            }
            else {
                // The first unowned sprite more than two screen widths ahead ends the pass, and
                // sprites after it are not updated this frame.
                if (sprite.parentId == -1 && toScreenX(sprite.worldX - SpriteManager.spriteOffsets[sprite.type][0], sprite.worldY - SpriteManager.spriteOffsets[sprite.type][1]) - game.camX > game.width << 1) {
                    break;
                }
                sprite.visible = true;
                sprite.updateMotion(deltaTime);
            }
        }
    }
    
    /**
     * Box test in altitude, X and Y. The comparisons are strict, so boxes that only touch do not
     * overlap.
     */
    private static boolean overlaps(final SpriteManager a, final SpriteManager b) {
        return a.altitude < b.altitude + b.hitDepth && a.altitude + a.hitDepth > b.altitude && a.worldX < b.worldX + b.width && a.worldX + a.width > b.worldX && a.worldY < b.worldY + b.height && a.worldY + a.height > b.worldY;
    }
    
    /**
     * Walks the list from tail to head and builds drawOrder so sprites with a larger worldY are
     * painted later. An entry is shifted back when its mid height lies below the new sprite's
     * bottom, or when it sits wholly above the new sprite's hit depth.
     */
    private static void sortActiveByY() {
        int count = 0;
        int id = SpriteManager.tailId;
        int insertAt = 0;
        // Insertion sort of the visible sprites into draw order
        while (id != -1) {
            final SpriteManager sprite = SpriteManager.sprites[id];
            if (sprite.visible) {
                for (int i = count; i > 0; --i) {
                    if (SpriteManager.sprites[SpriteManager.drawOrder[i - 1]].worldY + (SpriteManager.sprites[SpriteManager.drawOrder[i - 1]].height >> 1) > sprite.worldY + sprite.height || SpriteManager.sprites[SpriteManager.drawOrder[i - 1]].altitude > sprite.altitude + sprite.hitDepth) {
                        SpriteManager.drawOrder[i] = SpriteManager.drawOrder[i - 1];
                    }
                    else {
                        insertAt = i;
                        break;
                    }
                    insertAt = i - 1;
                }
                SpriteManager.drawOrder[insertAt] = id;
                ++count;
            }
            id = sprite.prevId;
        }
        // When all 63 entries are visible no -1 end is written, so readers also stop at
        // orderCapacity.
        if (count < SpriteManager.orderCapacity) {
            SpriteManager.drawOrder[count] = -1;
        }
    }
    
    // Isometric projection of fixed-point world coordinates to screen pixels
    public static int toScreenX(final int x, final int y) {
        // Inputs are first truncated to multiples of 512 (2 pixels). x = 6144, y = 0 gives 12
        // pixels right.
        return ((x >> 9 << 9) + (y >> 9 << 9)) * 24 / 24 >> 9;
    }
    
    public static int toScreenY(final int x, final int y) {
        // A quarter of (y - x) in pixels. x = 6144, y = 0 gives -6, so one tile along x moves 12
        // right and 6 up.
        return ((y >> 9 << 9) - (x >> 9 << 9)) * 12 / 24 >> 9;
    }
    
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
    
    /**
     * Takes pixels and stores them in fixed point.
     */
    protected void setPosition(final int x, final int y) {
        this.worldX = x << 8;
        this.worldY = y << 8;
    }
    
    /**
     * Width, height and hit depth in pixels, stored in fixed point.
     */
    protected void setSize(final int width, final int height, final int hitDepth) {
        this.width = width << 8;
        this.height = height << 8;
        this.hitDepth = hitDepth << 8;
    }
    
    /**
     * State 3 deactivates, 5 launches from the other runner toward the target, and 6 starts a
     * bounce from the current height.
     */
    protected void setState(final int state) {
        this.state = state;
        if (this.state == 3) {
            this.active = false;
        }
        else if (this.state == 5) {
            SpriteManager launcher;
            // The launch point is the foot of slot 2 when targeting slot 0, otherwise the foot of
            // slot 0. It starts 30 pixels (7680) above that runner's altitude.
            if (this.target == SpriteManager.fixedSprites[0]) {
                launcher = SpriteManager.fixedSprites[2];
            }
            else {
                launcher = SpriteManager.fixedSprites[0];
            }
            this.worldX = launcher.worldX;
            this.worldY = launcher.worldY + launcher.height;
            this.altitude = launcher.altitude + 7680;
            this.chaseTimer = 0;
            final int dx = this.worldX - this.target.worldX >> 8;
            final int dy = this.worldY - this.target.worldY >> 8;
            // Squared pixel distance: under 120 pixels (14400) the flight takes 800. Beyond that
            // it takes 14 * d² >> 8, capped at 1500, so d = 150 gives 1230 and d = 200 hits the
            // cap.
            final int distanceSquared = dx * dx + dy * dy;
            if (distanceSquared < 14400) {
                this.chaseDuration = 800;
            }
            else {
                this.chaseDuration = 14 * distanceSquared >> 8;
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
            final int side = (this.target.index == 0) ? 0 : 1;
            game.incomingWarning[side] = false;
            // In mode 1, a bounce off player 0 on step TUTORIAL_STEP_B sets progress flag 5.
            if (GameScene.gameMode == 1 && GameScene.tutorialStep == GameScene.TUTORIAL_STEP_B && this.target.index == 0) {
                GameScene.visited[5] = true;
            }
        }
    }
    
    /**
     * Advances launched or bouncing sprites by elapsed time deltaTime. Other states do nothing
     * here.
     */
    protected void updateMotion(final int deltaTime) {
        if (this.state == 5 || this.state == 6) {
            this.chaseTimer += deltaTime;
            final int progress = GameScene.scale(this.chaseTimer, this.chaseDuration, 100);
            final int side = (this.target.index == 0) ? 0 : 1;
            // Flight continues until progress reaches 100. Past the halfway mark it ends as soon
            // as the sprite drops to the target's top.
            if (progress < 100 && (progress <= 50 || this.altitude > this.target.altitude + this.target.hitDepth)) {
                if (this.state == 5) {
                    // X and Y move linearly from the launch point to the target's centre.
                    this.worldX = this.startX + (this.target.worldX + (this.target.width >> 1) - this.startX) * progress / 100;
                    this.worldY = this.startY + (this.target.worldY + (this.target.height >> 1) - this.startY) * progress / 100;
                }
                // Parabolic arc: v * t - g * t^2
                final int t = (GameScene.scale(this.chaseTimer * 800 / this.chaseDuration, 800, 800) << 8) / 1000;
                // Launches rise with 324 and bounces with 225, both against the same pull of 1500.
                final int rise = ((this.state == 5) ? 324 : 225) * t + -1500 * (t * t) / 1000;
                this.altitude = this.baseAltitude + rise;
                if (this.altitude < 0) {
                    this.altitude = 0;
                }
                // Called after each move so the list stays ordered by worldX for collectHits and
                // stepAll.
                bubbleUp(this);
                // From 40 the target's warning is shown. At 75, a type-3 target in state 1 that
                // hasHit is switched to state 7.
                if (progress >= 40 && this.state == 5) {
                    game.incomingWarning[side] = true;
                    if (this.target.type == 3 && progress >= 75 && this.target.hasHit && this.target.state == 1) {
                        this.target.setState(7);
                    }
                }
            }
            else if (this.state == 5) {
                game.incomingWarning[side] = false;
                // On landing, a target that hasHit sends the sprite bouncing. Otherwise the sprite
                // hits or misses and its slot is recycled.
                if (this.target.hasHit) {
                    this.setState(6);
                }
                else {
                    if (this.target.state == 2 || this.target.state == 3) {
                        SpriteManager.fixedSprites[1].setState(4);
                    }
                    else if (game.shift < 2) {
                        // Peak energy is recorded before the loss of 15360 (60 in fixed point).
                        // The tier is type - 9, so 2 for type 11.
                        if (this.target.energy > this.target.peakEnergy) {
                            this.target.peakEnergy = this.target.energy;
                        }
                        this.target.energy -= 15360;
                        this.target.tier = (byte)(this.type - 10 + 1);
                        this.target.setState(6);
                    }
                    removeSprite(this);
                }
            }
        }
    }
    
    protected void paint(final Graphics graphics) {
        if (this.type != 10 && this.type == 11) {
        }
        // Type 22 shows frame 1 in state 3 and frame 0 otherwise.
        if (this.type == 22) {
            if (this.state == 3) {
                this.animation.setFrame(1);
            }
            else {
                this.animation.setFrame(0);
            }
        }
        if (this.type >= 16 && this.type <= 18) {
            // Copies are drawn from the far end back, each one tile step further (12 right, 6 up),
            // so the first copy ends up in front.
            for (int i = this.copyCount - 1; i > -1; --i) {
                this.animation.draw(graphics, this.screenX + i * 12, this.screenY - i * 6);
            }
        }
        else {
            this.animation.draw(graphics, this.screenX, this.screenY);
        }
    }
    
    static {
        // Both tables are fixed: 10 hit entries, and gating flags for 7 sections.
        SpriteManager.collisionHits = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        sectionFlags = new boolean[] { false, true, false, true, false, true, false };
    }
}
