/*
 * Packs the game's plain data sources into binary resource files. readResources and readLevels
 * fill one shared map from ids to encoded bytes; put rejects any id given twice across both
 * sources. main splits each id into a file number (high 16 bits) and an entry number (low 16 bits)
 * and passes each group to write. strings.txt is encoded apart into a glyph table plus index-coded
 * texts and written as l0_0.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Build step: packs the plain sources in src/main/data into the resource files the game reads
 * from the jar root (Device.loadDataFile). Run from the project root:
 *   java src/build/Pack.java src/main/data target/classes
 * strings.txt becomes l0_0; res.txt and levels.txt become r1, r2, ... by id (file << 16 | entry).
 * A packed file is: 4-byte big-endian length of the whole file, 4-byte entry count, a 4-byte
 * absolute start offset per entry, then the entries. Ids that no source names are empty entries.
 */
public class Pack {
    public static void main(String[] args) throws Exception {
        // Set before any AWT class is touched, so BufferedImage and ImageIO in png can run without
        // a display.
        System.setProperty("java.awt.headless", "true");
        File src = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        Map<Integer, Map<Integer, byte[]>> files = new TreeMap<>();
        Map<Integer, byte[]> res = new TreeMap<>();
        // Levels are read after resources into the same map, so a level id that a res.txt line
        // also uses fails in put.
        readResources(new File(src, "res.txt"), res);
        readLevels(new File(src, "levels.txt"), res);
        for (Map.Entry<Integer, byte[]> e : res.entrySet()) {
            // Example: id 65537 gives 65537 >>> 16 = 1 and 65537 & 0xffff = 1, so it lands as
            // entry 1 of file r1.
            files.computeIfAbsent(e.getKey() >>> 16, k -> new TreeMap<>()).put(e.getKey() & 0xffff, e.getValue());
        }
        for (Map.Entry<Integer, Map<Integer, byte[]>> f : files.entrySet()) {
            write(new File(out, "r" + f.getKey()), f.getValue());
        }
        write(new File(out, "l0_0"), strings(new File(src, "strings.txt")));
    }

    /**
     * Only lines whose very first character is '#' are dropped; a '#' later in a line is kept here
     * and stripped, where needed, by the caller.
     */
    static List<String> lines(File f) throws IOException {
        List<String> list = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                list.add(line);
            }
        }
        return list;
    }

    /** Entry 0: two bytes (the glyph count), then the glyph table as UTF; each text: one glyph index per character. */
    static Map<Integer, byte[]> strings(File f) throws IOException {
        Map<Integer, String> texts = new TreeMap<>();
        TreeSet<Character> glyphSet = new TreeSet<>();
        for (String line : lines(f)) {
            // Id and text are split at the first tab only. A line without a tab makes substring(0,
            // -1) throw. The text after the tab is not trimmed, so its spaces are glyphs too.
            int tab = line.indexOf('\t');
            String text = line.substring(tab + 1);
            if (texts.put(Integer.parseInt(line.substring(0, tab).trim()), text) != null) {
                throw new IllegalArgumentException("text id twice: " + line);
            }
            for (char c : text.toCharArray()) {
                // Limiting texts to printable ASCII caps the glyph table at 95 characters, so
                // every glyph index fits in one byte.
                if (c < 32 || c > 126) {
                    throw new IllegalArgumentException("not printable ASCII: " + line);
                }
                glyphSet.add(c);
            }
        }
        // The TreeSet yields the glyphs in ascending character order. Example: texts "BA" and "AB"
        // give the table "AB", and "BA" then encodes as {1, 0}.
        StringBuilder glyphs = new StringBuilder();
        for (char c : glyphSet) {
            glyphs.append(c);
        }
        Map<Integer, byte[]> entries = new TreeMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(glyphs.length());
        // writeUTF adds its own 2-byte length, which for ASCII equals the count written just
        // before it.
        out.writeUTF(glyphs.toString());
        entries.put(0, bytes.toByteArray());
        for (Map.Entry<Integer, String> e : texts.entrySet()) {
            // Entry 0 holds the glyph table, so text ids start at 1; ids above 0xffff would not
            // fit in a packed id.
            if (e.getKey() < 1 || e.getKey() > 0xffff) {
                throw new IllegalArgumentException("text id out of range: " + e.getKey());
            }
            byte[] encoded = new byte[e.getValue().length()];
            for (int i = 0; i < encoded.length; i++) {
                // indexOf always finds the character, because each character of each text was
                // added to the glyph set.
                encoded[i] = (byte) glyphs.indexOf(String.valueOf(e.getValue().charAt(i)));
            }
            entries.put(e.getKey(), encoded);
        }
        return entries;
    }

    static void readResources(File f, Map<Integer, byte[]> res) throws IOException {
        Map<Integer, String[]> frames = new TreeMap<>();
        for (String line : lines(f)) {
            int hash = line.indexOf('#');
            // A '#' anywhere ends the line's content here. After trimming, w[0] is the id, w[1]
            // the kind and the rest its arguments.
            String[] w = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            int id = Integer.parseInt(w[0]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (w[1]) {
                case "png":
                    // The arguments are width, height and a hex colour, or "-" for transparent.
                    out.write(png(Integer.parseInt(w[2]), Integer.parseInt(w[3]), w[4]));
                    break;
                case "frames":
                    frames.put(id, w);
                    // Frames are only recorded now; continue skips the put, and they are encoded
                    // after every other line, so their image ids can be checked.
                    continue;
                case "desc":
                    out.writeByte(0);
                    out.writeInt(Integer.parseInt(w[2]));
                    // Each desc entry is 6 bytes: a 0 byte, the 4-byte big-endian number and a 253
                    // byte.
                    out.writeByte(253);
                    break;
                case "midi":
                    // A minimal Standard MIDI File: an MThd header of length 6 (format 0, one
                    // track, 96 ticks per quarter note) and a 4-byte MTrk holding only a 96-tick
                    // delta and the end-of-track meta event.
                    out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xff, 0x2f, 0});
                    break;
                case "ids":
                    for (int i = 2; i < w.length; i++) {
                        // Each argument becomes a 4-byte big-endian int.
                        out.writeInt(Integer.parseInt(w[i]));
                    }
                    break;
                case "rgb":
                    for (int i = 2; i < w.length; i++) {
                        // Each argument is hex and is cut to 3 bytes with any top byte dropped;
                        // "ff8000" gives ff 80 00.
                        int rgb = Integer.parseInt(w[i], 16);
                        out.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown kind: " + line);
            }
            put(res, id, bytes.toByteArray());
        }
        // Frames entries are built in ascending id order. One can therefore name images from
        // res.txt's other lines or from frames lines with a lower id.
        for (Map.Entry<Integer, String[]> e : frames.entrySet()) {
            put(res, e.getKey(), frames(e.getValue(), res));
        }
    }

    static void put(Map<Integer, byte[]> res, int id, byte[] data) {
        // A duplicate id throws, whether it comes from res.txt, a frames line or levels.txt.
        if (res.put(id, data) != null) {
            throw new IllegalArgumentException("resource id twice: " + id);
        }
    }

    static byte[] png(int width, int height, String colour) throws IOException {
        // "-" makes an ARGB image with every pixel 0, fully transparent; any other value fills an
        // opaque RGB image with that hex colour.
        boolean clear = colour.equals("-");
        BufferedImage image = new BufferedImage(width, height,
                clear ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, clear ? 0 : Integer.parseInt(colour, 16));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * ImageLoader.loadFrames, compact form (flags 0: one byte per coordinate and per frame time):
     * short array length, flags, frame count, origin x, y (signed), size w, h; per frame a group
     * id 255, then per frame its time, then one skipped byte per frame; then per frame no inserted
     * records (0) and one image item (type 1, x, y, scale/flip byte, 4-byte image id, mode 253)
     * closed by type 0.
     * w: id "frames" ox oy w h ms img[,img...]
     */
    static byte[] frames(String[] w, Map<Integer, byte[]> res) throws IOException {
        String[] images = w[7].split(",");
        int n = images.length, ms = Integer.parseInt(w[6]);
        // Frame time and frame count are each written as a single byte, hence the 1..255 and at
        // most 255 limits.
        if (ms < 1 || ms > 255 || n > 255) {
            throw new IllegalArgumentException("frame time or count out of range: " + w[0]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The length depends only on n; for two images it is 5 + 6 + 12 = 23.
        out.writeShort(5 + 3 * n + 6 * n);
        out.writeByte(0);
        out.writeByte(n);
        for (int i = 2; i < 6; i++) {
            // The origin and size from w[2]..w[5] are each written as one byte; writeByte keeps
            // the low 8 bits, so -1 becomes 255.
            out.writeByte(Integer.parseInt(w[i]));
        }
        for (int i = 0; i < n; i++) {
            out.writeByte(255);
        }
        for (int i = 0; i < n; i++) {
            out.writeByte(ms);
        }
        out.write(new byte[n]);
        for (String image : images) {
            int id = Integer.parseInt(image);
            if (!res.containsKey(id)) {
                throw new IllegalArgumentException("frame image missing: " + id);
            }
            // Every image is placed at x 0, y 0 with a 0 scale/flip byte.
            out.write(new byte[] {0, 1, 0, 0, 0});
            out.writeInt(id);
            out.write(new byte[] {(byte) 253, 0});
        }
        return bytes.toByteArray();
    }

    /**
     * SpriteManager.decodeLevel: byte 0 unused (0), byte 1 the width in tiles, byte 2 the record
     * count, then records ordered by column: type - 8, the big-endian cell code column * 6 + 5 -
     * row, and for types 16-18 a fourth byte, the length of the run.
     */
    static void readLevels(File f, Map<Integer, byte[]> res) throws IOException {
        // A character's index plus 8 is its type. Example: 'c' gives 8, written as 0; 'W', 'D' and
        // 'U' give 16, 17 and 18, the run types.
        String types = "cCtTpqPrWDUhjkKxyFM";
        List<String> all = lines(f);
        // Each level takes seven kept lines: a "level <id>" header, then six lane rows.
        for (int at = 0; at < all.size(); at += 7) {
            String[] head = all.get(at).split("\\s+");
            if (!head[0].equals("level")) {
                throw new IllegalArgumentException("expected level: " + all.get(at));
            }
            String[] rows = all.subList(at + 1, at + 7).toArray(new String[0]);
            // Width comes from the first row; the check below makes every row match it and keeps
            // it within a byte.
            int width = rows[0].length(), count = 0;
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            for (int col = 0; col < width; col++) {
                for (int row = 0; row < 6; row++) {
                    if (rows[row].length() != width || width > 255) {
                        throw new IllegalArgumentException("bad lane width in level " + head[1]);
                    }
                    char c = rows[row].charAt(col);
                    // '.' is empty. A W, D or U equal to the cell on its left continues a run that
                    // the run's first cell has already recorded.
                    if (c == '.' || (col > 0 && c == rows[row].charAt(col - 1) && "WDU".indexOf(c) >= 0)) {
                        continue;
                    }
                    int type = types.indexOf(c) + 8;
                    if (type < 8) {
                        throw new IllegalArgumentException("unknown object '" + c + "' in level " + head[1]);
                    }
                    // Row 0 is the top lane and gets the highest code in its column. Example:
                    // column 3, row 0 gives 3 * 6 + 5 = 23; row 5 gives 18.
                    int code = col * 6 + 5 - row;
                    records.write(new byte[] {(byte) (type - 8), (byte) (code >> 8), (byte) code});
                    if (type >= 16 && type <= 18) {
                        int run = 1;
                        while (col + run < width && rows[row].charAt(col + run) == c) {
                            run++;
                        }
                        records.write(run);
                    }
                    count++;
                }
            }
            // The record count must fit the single count byte of the header.
            if (count > 255) {
                throw new IllegalArgumentException("too many objects in level " + head[1]);
            }
            ByteArrayOutputStream level = new ByteArrayOutputStream();
            level.write(new byte[] {0, (byte) width, (byte) count});
            records.writeTo(level);
            // The header's id is used as the resource id as it stands; "level 65537" becomes entry
            // 1 of r1.
            put(res, Integer.parseInt(head[1]), level.toByteArray());
        }
    }

    static void write(File file, Map<Integer, byte[]> entries) throws IOException {
        // Both callers pass TreeMaps, and each has at least one key. Ids below the last key that
        // have no data become zero-length entries.
        int count = ((TreeMap<Integer, byte[]>) entries).lastKey() + 1;
        // The first entry starts after the 8 header bytes and one 4-byte offset per entry.
        int offset = 8 + 4 * count;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(head);
        for (int i = 0; i < count; i++) {
            // Example: entries 0 and 2 of 3 and 5 bytes give count 3 and a first offset of 20, so
            // the table is 20, 23, 23 and the whole file is 28 bytes.
            table.writeInt(offset + body.size());
            byte[] data = entries.get(i);
            if (data != null) {
                body.write(data);
            }
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(whole);
        out.writeInt(offset + body.size());
        out.writeInt(count);
        head.writeTo(whole);
        body.writeTo(whole);
        Files.write(file.toPath(), whole.toByteArray());
    }
}
