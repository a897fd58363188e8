import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * The animation banks behind Mover2. Bank b is the resource BANK_BASE + b:
 * u8 parts, each u16 part, s32 image, s16 x, s16 y, u16 w, u16 h, u8 transform (a part is
 * that rectangle of the image);
 * u8 frames, each u8 n, n x (u16 part, s16 x, s16 y);
 * u8 sequences, each u8 n, n x (u16 frame, u16 ms);
 * u8 sets, each s8 remap set or -1; u8 remaps, each u8 set, u8 n, n x (u16 part, u16 part).
 * Loads are counted: a bank stays until its last holder unloads it.
 */
public final class Init {
    public static final int BANK_BASE = 50397184;
    public static final int BANK_COUNT = 69;

    public static int[][][] sequenceDurations;
    public static short[][][] sequenceFrames;
    public static int[][] framePartCounts;
    public static short[][][] frameParts;
    public static int[][][] framePartOffsets;
    public static byte[][] animationSets;
    public static short[][] setKeys;
    public static short[][] setValues;

    private static int[] holders;
    private static Hashtable parts;
    private static Hashtable sprites;

    public static void init() {
        sequenceDurations = new int[BANK_COUNT][][];
        sequenceFrames = new short[BANK_COUNT][][];
        framePartCounts = new int[BANK_COUNT][];
        frameParts = new short[BANK_COUNT][][];
        framePartOffsets = new int[BANK_COUNT][][];
        animationSets = new byte[BANK_COUNT][];
        setKeys = new short[128][];
        setValues = new short[128][];
        holders = new int[BANK_COUNT];
        parts = new Hashtable();
        sprites = new Hashtable();
    }

    public static void load(int bank, int set) {
        // Counts every load, and only the first one (count was 0) reads the resource. Later loads
        // return and use the data already in place.
        if (holders[bank]++ > 0) {
            return;
        }
        try {
            DataInputStream in = Strings.openStream(BANK_BASE + bank);
            // Parts go into one table shared by all banks and keyed by part number. Unload never
            // removes them, and a later bank with the same part number replaces the entry.
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                int part = in.readUnsignedShort();
                parts.put(new Integer(part), new int[]{in.readInt(), in.readShort(), in.readShort(),
                        in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedByte()});
            }
            int frames = in.readUnsignedByte();
            framePartCounts[bank] = new int[frames];
            frameParts[bank] = new short[frames][];
            framePartOffsets[bank] = new int[frames][];
            for (int f = 0; f < frames; f++) {
                int n = framePartCounts[bank][f] = in.readUnsignedByte();
                frameParts[bank][f] = new short[n];
                framePartOffsets[bank][f] = new int[n];
                for (int i = 0; i < n; i++) {
                    frameParts[bank][f][i] = in.readShort();
                    // Packs x into the high 16 bits and y into the low 16. The mask stops a
                    // negative y from filling the high half with sign bits: x=3, y=-2 gives
                    // 0x0003FFFE.
                    framePartOffsets[bank][f][i] = in.readShort() << 16 | in.readShort() & 0xFFFF;
                }
            }
            int sequences = in.readUnsignedByte();
            sequenceFrames[bank] = new short[sequences][];
            sequenceDurations[bank] = new int[sequences][];
            for (int s = 0; s < sequences; s++) {
                int n = in.readUnsignedByte();
                sequenceFrames[bank][s] = new short[n];
                sequenceDurations[bank][s] = new int[n];
                for (int i = 0; i < n; i++) {
                    sequenceFrames[bank][s][i] = in.readShort();
                    sequenceDurations[bank][s][i] = in.readUnsignedShort();
                }
            }
            animationSets[bank] = new byte[in.readUnsignedByte()];
            in.readFully(animationSets[bank]);
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                int remap = in.readUnsignedByte();
                // Remaps are kept by set number, not by bank. A later bank's remap for the same
                // set replaces this one, and unload leaves them in place.
                setKeys[remap] = new short[in.readUnsignedByte()];
                setValues[remap] = new short[setKeys[remap].length];
                for (int i = 0; i < setKeys[remap].length; i++) {
                    setKeys[remap][i] = in.readShort();
                    setValues[remap][i] = in.readShort();
                }
            }
        } catch (Exception e) {
            // Any read error ends here, including a resource that ends early, and the message
            // names only the bank.
            throw new RuntimeException("Init::load() bank " + bank);
        }
    }

    public static void unload(int bank, int set) {
        // Only the unload that brings the count to 0 frees the bank's arrays.
        if (--holders[bank] > 0) {
            return;
        }
        // An unload without a matching load would leave the count negative. Setting it to 0 makes
        // the next load read the bank again.
        holders[bank] = 0;
        sequenceDurations[bank] = null;
        sequenceFrames[bank] = null;
        framePartCounts[bank] = null;
        frameParts[bank] = null;
        framePartOffsets[bank] = null;
        animationSets[bank] = null;
    }

    public static int getPartSize(int part) {
        int[] rect = (int[]) parts.get(new Integer(part));
        // Width goes in the high 16 bits and height in the low 16, so w=40, h=24 gives 2621464. An
        // unknown part throws NullPointerException.
        return rect[3] << 16 | rect[4];
    }

    public static byte getPartTransform(int part) {
        return (byte) ((int[]) parts.get(new Integer(part)))[5];
    }

    /**
     * The first call for a part loads its image once, caches it under the image id, and cuts the
     * part's rectangle from it. Later calls return the cached sprite.
     */
    public static Sprite getSprite(int part, boolean keep) {
        Integer key = new Integer(part);
        Sprite sprite = (Sprite) sprites.get(key);
        if (sprite == null) {
            int[] rect = (int[]) parts.get(key);
            Integer image = new Integer(rect[0]);
            Sprite sheet = (Sprite) sprites.get(image);
            if (sheet == null) {
                sheet = new Sprite(ResourceUtil.loadResource(rect[0]));
                sprites.put(image, sheet);
            }
            sprite = new Sprite(sheet, rect[1], rect[2], rect[3], rect[4]);
            sprites.put(key, sprite);
        }
        return sprite;
    }
}
