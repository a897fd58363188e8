/**
 * Bit masks that select the visible items of a menu: bit i shows item i.
 */
public final class LayoutTable {
    public static final int[] bitMasks = new int[32];

    static {
        for (int i = 0; i < 32; i++) {
            bitMasks[i] = 1 << i;
        }
    }

    public static int maskOf(boolean[] shown) {
        int mask = 0;
        for (int i = 0; i < shown.length; i++) {
            if (shown[i]) {
                mask |= bitMasks[i];
            }
        }
        return mask;
    }

    public static int fullMask(int count) {
        return count >= 32 ? -1 : bitMasks[count] - 1;
    }
}
