/*
 * Wraps the MIDP platform for a game controller. A full-screen GameCanvas records held keys and
 * forwards key events to the controller as a code plus a kind, draws each frame with two softkey
 * labels on top, and plays sounds through MMAPI. Packed jar resources are loaded one file at a
 * time into a single shared buffer, so every entry lookup first loads its file and then reads that
 * file's offset table. Strings are decoded through a glyph table, and each record store holds one
 * record. setController must run before initResources, and initResources before any rendering or
 * softkey call, because together they create the canvas, graphics, font and slot table those calls
 * use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared. The one instance receives canvas key callbacks, acts as the
 * player listener, and its class is used to open jar resources.
 */
public final class Device extends GameCanvas implements PlayerListener {
    private static GameMidlet controller;
    private static boolean needsRedraw;

    /**
     * Holds the command key registered through putSlot, or -1 when the side is empty; both
     * drawSoftKeys and keyPressed test for -1.
     */
    private static int leftKey;
    private static String leftLabel;
    private static Image leftImage;
    /**
     * Copies the slot value stored under the 50331648 tag, and setSoftKey compares new commands
     * against it.
     */
    private static int leftPriority;

    private static int rightKey;
    private static String rightLabel;
    private static Image rightImage;
    private static int rightPriority;

    /**
     * Each key is a tag in bits 24 and up ORed with the command key: 0 for the label index,
     * 16777216 for the decoded label, 33554432 for the image and 50331648 for the slot value, so
     * command keys must stay below 16777216 to keep the four kinds apart.
     */
    private static Hashtable resources;
    private static Font font;
    private static Device instance;

    /**
     * pressedCount is the index of the last held key in pressedKeys, so -1 means no key is held.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    private static int[] keyTimes;
    private static int holdTimeIndex;
    private static int[] keyRepeatCounts;
    private static int repeatIndex;
    private static int[] keyActions;
    private static int actionIndex;
    public static boolean soundDisabled = false;
    public static boolean dirty = false;
    public static boolean loaded = false;

    private static int lineHeight;
    private static Graphics graphics;

    private static final String[] mimeTypes = new String[]{"audio/midi","audio/wav","audio/amr","audio/mpeg"};
    private static final String[] fileExtensions = new String[]{".mid",".wav",".amr",".mp3"};
    private static Player ambientPlayer;
    private static Player currentPlayer;
    /**
     * Kept after setSoundLevel closes the player, so resumePlayer can rebuild the same sound.
     */
    private static int currentSoundId;
    /**
     * Zero mutes: playSound and resumePlayer then do nothing, and setSoundLevel(0) drops the
     * current player.
     */
    private static int soundLevel;
    private static int loopCount;
    /**
     * Only case 0 reads from the jar; any other value makes loadDataFile load nothing and return
     * false.
     */
    private static int loadMode;
    /**
     * Name of the file currently held in resourceData. It acts as a one-file cache and is null
     * after a failed load, so the next request retries.
     */
    private static String loadedPath;
    private static byte[] resourceData;
    private static int resourceBank;
    private static String[] softKeyLabels;
    private static String[] appProperties;
    /**
     * Built once by loadString; each byte of an encoded string is an index into this table.
     */
    private static char[] glyphTable;
    private static boolean saveBlocked;
    private static Screen screen;

    private static int frameDelay = 1000;

    public Device() {
        // False leaves ordinary key events delivered to keyPressed, keyReleased and keyRepeated.
        super(false);
        setFullScreenMode(true);
        pressedKeys = new int[5];
        keyTimes = new int[5];
        keyRepeatCounts = new int[5];
        keyActions = new int[5];
        // -1 marks each list as empty, which keyPressed relies on when it increments before
        // storing.
        pressedCount = -1;
        holdTimeIndex = -1;
        repeatIndex = -1;
        actionIndex = -1;
    }

    /** Player events are ignored. */
    public void playerUpdate(Player player, String event, Object eventData) {
    }

    /** Stops the currently tracked player without releasing it. */
    public static void stopPlayer() {
        // Stops without closing, so resumePlayer can later call start() on the same player instead
        // of rebuilding it.
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception ignored) {
            }
        }
        return;
    }

    /** Called when a physical key is released; soft keys are not forwarded. */
    protected void keyReleased(int keyCode) {
        // Compacts the list in place: accountedKeys counts matches seen so far, and each slot is
        // copied from that many places further on. Example: [a, b, c] with count 2, releasing b:
        // index 0 keeps a, index 1 matches and takes c, index 2 is past the shifted end, and the
        // count drops to 1, leaving [a, c].
        int accountedKeys = 0;
        for (int index = 0; index <= pressedCount; index++) {
            if (pressedKeys[index] == keyCode) {
                accountedKeys++;
            }
            if (index + accountedKeys <= pressedCount) {
                pressedKeys[index] = pressedKeys[index + accountedKeys];
            }
        }
        pressedCount -= accountedKeys;

        // Kinds sent to the controller are 0 for press, 1 for release, 2 for repeat and 3 for a
        // softkey command.
        switch (keyCode) {
            case -21:
                break;
            case -22:
                break;
            default:
                controller.onKey(keyCode, 1);
                break;
        }
        return;
    }

    /** Releases the currently tracked player for the next asset request. */
    public static void closeCurrent() {
        // Nulling currentPlayer is what stops resumePlayer from rebuilding this sound.
        closePlayer(currentPlayer);
        currentSoundId = -1;
        currentPlayer = null;
        return;
    }

    protected void hideNotify() {
    }

    /** Reads one packed resource entry identified by high/low 16-bit indexes. */
    public static byte[] readResource(int resourceId) {
        byte[] data = null;

        if (resourceId != -1) {
            // The unsigned shift takes the top 16 bits. Example: 131077 (0x20005) reads entry 5 of
            // file "r2".
            int bank = resourceId >>> 16;
            int index = resourceId & 0xffff;

            // The result is not checked. A cached file returns at once; otherwise this call
            // replaces the shared buffer.
            loadDataFile("r" + bank);
            data = extractEntry(index);
        }

        return data;
    }

    /** Releases every held key when called with zero. */
    public static void releaseAllKeys(int holdThreshold) {
        // Only zero releases; any other value leaves held keys untouched.
        if (holdThreshold == 0) {
            for (int index = 0; index <= pressedCount; index++) {
                // Each held key gets a release event of kind 1, in press order, before the list is
                // emptied.
                controller.onKey(pressedKeys[index], 1);
            }
            pressedCount = -1;
        }
        return;
    }

    public static boolean loadDataFile(String resourcePath) {
        boolean loaded = false;

        // A cache hit does no I/O and skips the suppress calls.
        if (resourcePath.equals(loadedPath)) {
            loaded = true;
        } else {
            GameMidlet.skipNextIdleCheck();
            GameMidlet.skipNextScreenUpdate();

            // Cleared first, so a failed read leaves no buffer recorded under the old name.
            loadedPath = null;
            resourceData = null;

            try {
                switch (loadMode) {
                    case 0:
                        // The first four bytes give the total file length big-endian, counting
                        // those four bytes. The buffer is reallocated to that size and filled from
                        // offset 4, so its first four bytes stay zero and entries are addressed by
                        // absolute offset. Example: a length of 100 reads 96 more bytes.
                        resourceData = new byte[4];
                        InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
                        if (stream != null) {
                            stream.read(resourceData, 0, 4);
                            int resourceLength = readInt(0);
                            int readOffset = 4;
                            resourceData = new byte[resourceLength];
                            // read may return fewer bytes than asked, so this loops until the
                            // buffer is full.
                            while (readOffset < resourceLength) {
                                readOffset += stream.read(resourceData, readOffset, resourceLength - readOffset);
                            }
                            stream.close();
                            loadedPath = resourcePath;
                            loaded = true;
                        }
                        break;
                }
            } catch (Exception ignored) {
            }
        }
        return loaded;
    }

    /** Forwards repeated key events; soft keys are not forwarded. */
    protected void keyRepeated(int keyCode) {
        switch (keyCode) {
            case -21:
                break;
            case -22:
                break;
            default:
                controller.onKey(keyCode, 2);
                break;
        }
        return;
    }

    /** Reads a slot priority used in softkey selection. */
    public static int getSlotValue(int commandKey) {
        // Unboxing the lookup throws NullPointerException when the command key was never
        // registered through putSlot.
        return ((Integer) resources.get(new Integer(50331648 | commandKey))).intValue();
    }

    /** Closes and releases the ambient player. */
    public static void closeAmbient() {
        closePlayer(ambientPlayer);
        ambientPlayer = null;
        return;
    }

    /** Makes this canvas the current displayable when requested. */
    public static void showScreen(boolean show) {
        if (show) {
            // Switches the display only when the flag is true.
            Display.getDisplay(controller).setCurrent(instance);
        }
        return;
    }

    /** Clears all softkey slots before a fresh UI mode assigns labels. */
    public static void reset() {
        // Clears only the two visible sides; registrations in resources remain, so setSoftKey can
        // reassign them.
        leftKey = -1;
        leftImage = null;
        leftLabel = null;
        rightKey = -1;
        rightImage = null;
        rightLabel = null;
        return;
    }

    /** Creates the canvas on first use and stores the owning controller. */
    public static void setController(GameMidlet controller) {
        // The canvas is created once; later calls only replace the controller.
        if (instance == null) {
            instance = new Device();
        }
        Device.controller = controller;
    }

    /** Stops previous loops/ambient audio and starts a new resource-backed sound. */
    public static void playSound(int resourceId, int loopCount) {
        // Skipped when muted or for id -1. Both the ambient and current players are closed first
        // so only one sound plays.
        if (soundLevel != 0 && resourceId != -1) {
            closeAmbient();
            closeCurrent();
            Device.loopCount = loopCount;
            // startPlayer can return null, and then resumePlayer has nothing to restart.
            currentPlayer = startPlayer(resourceId, loopCount, soundLevel);
            currentSoundId = resourceId;
        }
        return;
    }

    /** Fixed screen width in pixels. */
    public static int getScreenWidth() {
        // Fixed value whatever the real canvas size is; drawSoftKeys lays out against it.
        return 128;
    }

    /** Reads a big-endian 32-bit integer from the loaded resource buffer. */
    private static int readInt(int offset) {
        // Masking with 255 removes sign extension. Example: bytes 00 00 01 2C give 300.
        return ((resourceData[offset] & 255) << 24) | ((resourceData[offset + 1] & 255) << 16)
                | ((resourceData[offset + 2] & 255) << 8) | (resourceData[offset + 3] & 255);
    }

    /** Maps physical keys and game actions to numeric key codes. */
    public static int mapKeyCode(int physicalKeyCode) {
        int mappedCode = 0;

        // Digit keys, '*' and '#' pass through as their character codes.
        if ((physicalKeyCode >= Canvas.KEY_NUM0 && physicalKeyCode <= Canvas.KEY_NUM9)
                || physicalKeyCode == Canvas.KEY_STAR
                || physicalKeyCode == Canvas.KEY_POUND) {
            mappedCode = physicalKeyCode;
        } else {
            int gameAction = 0;
            try {
                // getGameAction throws for codes that are not valid key codes; the catch leaves 0,
                // meaning unmapped.
                gameAction = instance.getGameAction(physicalKeyCode);
            } catch (Exception ignored) {
            }
            if (gameAction != 0) {
                // Directions become keypad digit codes (FIRE '5', UP '2', DOWN '8', LEFT '4',
                // RIGHT '6'), so the controller treats joystick and keypad alike. Other actions
                // give 0.
                if (gameAction == Canvas.FIRE) {
                    mappedCode = Canvas.KEY_NUM5;
                } else if (gameAction == Canvas.UP) {
                    mappedCode = Canvas.KEY_NUM2;
                } else if (gameAction == Canvas.DOWN) {
                    mappedCode = Canvas.KEY_NUM8;
                } else if (gameAction == Canvas.LEFT) {
                    mappedCode = Canvas.KEY_NUM4;
                } else if (gameAction == Canvas.RIGHT) {
                    mappedCode = Canvas.KEY_NUM6;
                } else {
                    mappedCode = 0;
                }
            }
        }

        return mappedCode;
    }

    /** Loads the properties, softkey labels, font and graphics context. */
    public static void initResources() {
        GameMidlet.skipNextIdleCheck();
        GameMidlet.skipNextScreenUpdate();

        // File "p" holds records of a one-byte, 1-based index followed by a UTF string, read until
        // EOF. An index outside 1 to 22 throws and ends reading through the outer catch.
        appProperties = new String[22];
        try {
            InputStream stream = instance.getClass().getResourceAsStream("p");
            if (stream != null) {
                DataInputStream dis = new DataInputStream(stream);
                try {
                    while (true) {
                        byte index = dis.readByte();
                        String value = dis.readUTF();
                        appProperties[index - 1] = value;
                    }
                } catch (EOFException endOfFile) {
                    dis.close();
                }
            }
        } catch (Exception ignored) {
        }

        // Application attributes DCHOC-1 to DCHOC-22 override values from the file; absent
        // attributes keep the file's value.
        for (int index = 1; index <= 22; index++) {
            String value = GameMidlet.getInstance().getAppProperty("DCHOC-" + index);
            if (value != null) {
                appProperties[index - 1] = value;
            }
        }

        softKeyLabels = new String[1];
        // Decoding here loads the language files and builds the glyph table.
        softKeyLabels[0] = loadString(2);

        resources = new Hashtable();
        leftKey = -1;
        rightKey = -1;

        // MIDP constants for a monospace face, bold style and small size.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The font height plus four pixels; two of them cover the one-pixel outline drawn above
        // and below each label.
        lineHeight = font.getHeight() + 1 + 1 + 2;

        // One Graphics object is fetched here and reused by renderFrame for every frame.
        graphics = instance.getGraphics();
        return;
    }

    /** Creates a player for an audio resource. */
    private static Player createPlayer(int resourceId) {
        try {
            // The whole entry is wrapped in memory. getMimeIndex always returns 0, so every sound
            // is opened as audio/midi. Any failure returns null.
            Player player = Manager.createPlayer(new ByteArrayInputStream(readResource(resourceId)),
                    mimeTypes[getMimeIndex(resourceId)]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Draws one frame with the softkeys and flushes it to the screen. */
    public static void renderFrame() {
        // Order matters: the scene first, softkeys over it, the overlay over both, and then
        // flushGraphics shows the back buffer.
        controller.render(graphics);
        drawSoftKeys(graphics);
        controller.renderOverlay(graphics);
        instance.flushGraphics();
        return;
    }

    /** Enables or blocks ordinary record saving. */
    public static void setSaveEnabled(boolean enabled) {
        // saveRecord honours this flag; saveRecordWithPriority ignores it for priority 1.
        saveBlocked = !enabled;
        return;
    }

    /** Opens, reads, and closes a user record store. */
    public static byte[] readRecord(String recordName) {
        GameMidlet.skipNextIdleCheck();
        GameMidlet.skipNextScreenUpdate();
        byte[] data = null;
        try {
            // With false, a missing store throws and the method returns null. Record 1 is read
            // because saving recreates the store, so its only record gets ID 1.
            RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /** Registers one softkey label/image/priority tuple. */
    public static void putSlot(int commandKey, int labelIndex, Image image, int slotValue) {
        // Stores four entries under the tags described at the resources field. The label is
        // decoded now, at registration time.
        resources.put(new Integer(0 | commandKey), new Integer(labelIndex));
        resources.put(new Integer(16777216 | commandKey), loadString(labelIndex));
        if (image != null) {
            resources.put(new Integer(33554432 | commandKey), image);
        }
        resources.put(new Integer(50331648 | commandKey), new Integer(slotValue));
    }

    /** Returns one entry from the loaded indexed resource archive. */
    private static byte[] extractEntry(int index) {
        int archiveSize = resourceData.length;
        // Layout: the entry count is at offset 4, and a table of 4-byte absolute start offsets
        // begins at offset 8. Example with 3 entries: entry 1 runs from readInt(12) to
        // readInt(16), and entry 2 runs to the end of the buffer.
        int entryCount = readInt(4);
        int start = readInt(8 + index * 4);
        int length;
        if (index == entryCount - 1) {
            length = archiveSize - start;
        } else {
            length = readInt(8 + index * 4 + 4) - start;
        }
        byte[] entry = new byte[length];
        System.arraycopy(resourceData, start, entry, 0, length);
        return entry;
    }

    /** Updates volume and synchronizes the currently tracked loop. */
    public static void setSoundLevel(int level) {
        soundLevel = level;
        // Zero closes and forgets the player. A nonzero level closes it but keeps the reference,
        // so resumePlayer finds it CLOSED and rebuilds it at the new volume.
        if (soundLevel == 0) {
            closeCurrent();
        } else {
            closePlayer(currentPlayer);
            resumePlayer();
        }
        return;
    }

    public void paint(Graphics g) {
        // The emulator's flushGraphics shows the off-screen buffer through paint.
        super.paint(g);
    }

    /** Creates, configures loop count/volume, and starts a player. */
    private static Player startPlayer(int resourceId, int loopCount, int volumeLevel) {
        Player player = null;
        try {
            player = createPlayer(resourceId);
            // Prefetching before setLoopCount keeps the player out of STARTED, where a loop count
            // cannot be set.
            if (player.getState() != Player.PREFETCHED) {
                player.prefetch();
            }
            player.setLoopCount(loopCount);
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                // VolumeControl uses 0 to 100, so a level of 5 maps to 100.
                volumeControl.setLevel(volumeLevel * 20);
            }
            // If createPlayer returned null, the getState call throws, the catch absorbs it, and
            // null is returned.
            player.start();
        } catch (Exception ignored) {
        }
        return player;
    }

    /** Opens a record store, writes one record, and closes the store. */
    public static void saveRecord(String recordName, byte[] data) {
        GameMidlet.skipNextIdleCheck();
        GameMidlet.skipNextScreenUpdate();

        // While blocked, nothing is deleted or written.
        if (saveBlocked) {
            return;
        }

        try {
            // Null data only deletes the store. Other data replaces record 1 in place, so the old
            // save stays until the new one is written; a new store's single record gets ID 1,
            // which readRecord reads back.
            if (data == null) {
                RecordStore.deleteRecordStore(recordName);
            }
        } catch (Exception ignored) {
        }

        if (data != null) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(recordName, true);
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Tracks the pressed key and forwards it, mapping soft keys to their assigned commands. */
    protected void keyPressed(int keyCode) {
        // The argument is not zero, so no keys are released here.
        releaseAllKeys(3);
        int newSlot = pressedCount + 1;
        pressedCount = newSlot;
        // The list grows by one slot when full, with no upper limit.
        if (newSlot >= pressedKeys.length) {
            int[] expanded = pressedKeys;
            pressedKeys = new int[expanded.length + 1];
            System.arraycopy(expanded, 0, pressedKeys, 0, expanded.length);
        }
        pressedKeys[pressedCount] = keyCode;

        switch (keyCode) {
            case -21:
                // The raw soft key code is still recorded as held, but the controller receives the
                // assigned command key with kind 3. An empty side sends nothing.
                if (leftKey != -1) {
                    controller.onKey(leftKey, 3);
                }
                break;
            case -22:
                if (rightKey != -1) {
                    controller.onKey(rightKey, 3);
                }
                break;
            default:
                controller.onKey(keyCode, 0);
                break;
        }
        return;
    }

    /** Returns the menu label selected by property 22, or an empty string. */
    public static String getMenuLabel(int menuId) {
        String label = null;
        // Rows are indexed by menuId 0 to 2 and columns by the value of property 22, 0 to 5.
        // Example: menuId 1 with property "3" loads string 466. A -1 cell makes loadString return
        // null, so the result is "".
        int[][] menuLabels = new int[][]{
                {-1, 467, 464, 468, 469, -1, },
                {-1, 465, 464, 466, -1, -1, },
                {-1, 470, 464, 471, 472, 473, },
        };

        String state = getProperty(22);
        if (state != null) {
            // A non-numeric property throws NumberFormatException, and a value above 5 throws an
            // index error; neither is caught here.
            int stateValue = Integer.parseInt(state);
            label = loadString(menuLabels[menuId][stateValue]);
            // A single-character label is treated as no label.
            if (label != null && label.length() == 1) {
                label = null;
            }
        }

        return (label != null) ? label : "";
    }

    /** Replaces %U, or %0U, %1U and so on, with the given arguments. */
    public static String formatMessage(String message, String[] args) {
        try {
            // A single argument fills "%U"; otherwise "%0U", "%1U" and so on are filled. Example:
            // "%0U of %1U" with {"3", "7"} gives "3 of 7". A null array is caught and the message
            // is returned unchanged.
            if (args.length == 1) {
                message = replaceToken(message, "%U", args[0]);
            } else {
                for (int index = 0; index < args.length; index++) {
                    message = replaceToken(message, "%" + index + "U", args[index]);
                }
            }
        } catch (Exception ignored) {
        }
        return message;
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    /** Decodes an image from a packed resource entry. */
    public static Image loadImage(int index) {
        Image image = null;

        if (index != -1 && image == null) {
            byte[] resource = readResource(index);
            // The entry bytes are decoded as a whole; an index of -1 returns null.
            image = Image.createImage(resource, 0, resource.length);
        }

        return image;
    }

    /** Decodes a localized string through the glyph table of the current language bank. */
    public static String loadString(int stringId) {
        String text = null;

        // -1 and -2 are answered without touching any file.
        if (stringId == -1) {
            return null;
        }
        if (stringId == -2) {
            return "";
        }

        if (text == null) {
            try {
                // The table comes from entry 0 of "l<resourceBank>_0" after skipping two leading
                // bytes, and stays cached for the life of the class.
                if (glyphTable == null) {
                    loadDataFile("l" + resourceBank + "_0");
                    byte[] blob = extractEntry(0);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(blob));
                    dis.readByte();
                    dis.readByte();
                    String glyphs = dis.readUTF();
                    dis.close();
                    glyphTable = glyphs.toCharArray();
                }

                // Same split as readResource. Example: 65541 (0x10005) reads entry 5 of
                // "l<resourceBank>_1".
                int bank = stringId >>> 16;
                int index = stringId & 65535;
                loadDataFile("l" + resourceBank + "_" + bank);
                byte[] entry = extractEntry(index);

                StringBuffer buffer = new StringBuffer(entry.length);
                for (int i = 0; i < entry.length; i++) {
                    // Each byte is read unsigned, 0 to 255. A byte past the end of the table
                    // throws, and the method returns null.
                    buffer.append(glyphTable[entry[i] & 255]);
                }
                text = buffer.toString();
            } catch (Exception ignored) {
            }
        }
        return text;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    /** Resumes the current loop at the configured volume if one is known. */
    public static void resumePlayer() {
        // Does nothing when muted or when no player is tracked.
        if (soundLevel != 0 && currentPlayer != null) {
            try {
                // A CLOSED player, left by setSoundLevel, is rebuilt from the saved id and loop
                // count; a stopped one is simply started again.
                if (currentPlayer.getState() == Player.CLOSED) {
                    currentPlayer = startPlayer(currentSoundId, loopCount, soundLevel);
                } else {
                    currentPlayer.start();
                }
            } catch (Exception ignored) {
            }
        }
        return;
    }

    /** Told each life-cycle state; a resume restarts the sound that pausing stopped. */
    public static void setState(int state) {
        if (state == GameMidlet.STATE_RESUMED) {
            resumePlayer();
        }
    }

    /** Saves a record; a priority of 1 saves even while saving is blocked. */
    public static void saveRecordWithPriority(String recordName, byte[] data, int priority) {
        GameMidlet.skipNextIdleCheck();
        GameMidlet.skipNextScreenUpdate();

        // Only priority 1 overrides the block.
        if (saveBlocked && priority != 1) {
            return;
        }

        try {
            if (data == null) {
                RecordStore.deleteRecordStore(recordName);
            }
        } catch (Exception ignored) {
        }

        if (data != null) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(recordName, true);
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Assigns a registered command to the left or right softkey, moving a displaced one to the other side. */
    public static void setSoftKey(int commandKey, int slot) {
        // commandKey is the key passed to putSlot; slotValue is the number compared against the
        // stored side priorities. An unregistered key throws at the unboxing.
        String label = (String) resources.get(new Integer(16777216 | commandKey));
        Image image = (Image) resources.get(new Integer(33554432 | commandKey));
        int slotValue = ((Integer) resources.get(new Integer(50331648 | commandKey))).intValue();

        boolean rightSlot = true;
        int displacedKey = -1;

        switch (slot) {
            case 0:
                // For slot 0, a value other than 0 or 1 takes the left side when the right is
                // empty. Example: the right holds value 2 and a new value 4 arrives: since 4 > 2,
                // both sides are cleared, the old command is placed back on the right through slot
                // 1, and the new one takes the left. A value of 2 or less replaces the right
                // command.
                if (slotValue != 0 && slotValue != 1) {
                    if (rightKey == -1) {
                        rightSlot = false;
                    } else if (slotValue > rightPriority) {
                        displacedKey = rightKey;
                        rightSlot = false;
                    }
                } else if (leftKey != -1) {
                    if (slotValue < leftPriority) {
                        displacedKey = leftKey;
                    } else {
                        rightSlot = false;
                    }
                } else if (rightKey != -1) {
                    rightSlot = false;
                }

                if (displacedKey != -1) {
                    // reset clears both sides, so a command on the side not being displaced is
                    // dropped.
                    reset();
                    if (rightSlot) {
                        setSoftKey(displacedKey, 3);
                    } else {
                        setSoftKey(displacedKey, 1);
                    }
                }
                break;
            case 1:
                break;
            default:
                // Slot 1 forces the right side, and any slot above 1 forces the left.
                rightSlot = false;
                break;
        }

        if (rightSlot) {
            rightKey = commandKey;
            rightImage = image;
            rightLabel = label;
            rightPriority = slotValue;
        } else {
            leftKey = commandKey;
            leftImage = image;
            leftLabel = label;
            leftPriority = slotValue;
        }
        return;
    }

    /** Replaces the first occurrence of target in text. */
    private static String replaceToken(String text, String target, String value) {
        // Only the first occurrence is replaced.
        int index = text.indexOf(target);
        return index >= 0
                ? text.substring(0, index) + value + text.substring(index + target.length())
                : text;
    }

    /** Fixed screen height in pixels. */
    public static int getScreenHeight() {
        // Fixed height; the softkey baseline is drawn one pixel above it.
        return 116;
    }

    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception ignored) {
            }
        }
        return;
    }

    protected void showNotify() {
        if (needsRedraw) {
            needsRedraw = false;
        }
        return;
    }

    /** Draws both softkey labels/images at the bottom corners, clipped to screen bounds. */
    private static void drawSoftKeys(Graphics g) {
        // Resets the clip to the full screen whatever the scene left, and renderOverlay inherits
        // this clip.
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        int width = getScreenWidth();
        // The bottom pixel row, y = 115.
        int baseline = getScreenHeight() - 1;
        g.setFont(font);

        if (leftKey != -1) {
            if (leftImage != null) {
                // Places the image with its bottom edge on row 115 and its left edge at x = 1.
                g.drawImage(leftImage, 1, baseline - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                int textX = 2;
                int textY = baseline - 1;
                // Black copies at four one-pixel offsets, then white on top, give an outlined
                // label readable on any background.
                g.setColor(0);
                g.drawString(leftLabel, textX - 1, textY, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftLabel, textX, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftLabel, textX + 1, textY, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftLabel, textX, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(16777215);
                g.drawString(leftLabel, textX, textY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (rightKey != -1) {
            if (rightImage != null) {
                // Right-aligned image: x is 127 minus the image width.
                g.drawImage(rightImage, width - 1 - rightImage.getWidth(),
                        baseline - rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                int textX = width - 1;
                int textY = baseline - 1;
                g.setColor(0);
                g.drawString(rightLabel, textX - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightLabel, textX, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightLabel, textX + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightLabel, textX, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(16777215);
                g.drawString(rightLabel, textX, textY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        return;
    }

    /** Returns a configuration property by its 1-based index. */
    public static String getProperty(int propertyId) {
        // 1-based: an id of 0 or above 22 throws, and the result is null when neither the file nor
        // an attribute set the value.
        return appProperties[propertyId - 1];
    }

    /** Returns the shared screen, creating it on first use. */
    public static Screen getScreen() {
        if (screen == null) {
            // Created on first call; every later call returns the same instance.
            screen = new DefaultScreen();
        }
        return screen;
    }

    /** Every audio resource uses the first MIME type. */
    private static int getMimeIndex(int resourceId) {
        // Always 0, so every sound uses audio/midi.
        return 0;
    }

}
