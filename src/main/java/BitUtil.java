/**
 * Reads flag bits from byte 4 onward, lowest bit first, and an unsigned big-endian short from
 * bytes 2 and 3.
 */
public final class BitUtil {
   public static boolean readBit(byte[] data, int bit) {
      return (data[4 + bit / 8] & 1 << bit % 8) != 0;
   }
   
   public static int readShort(byte[] data) {
      return 0xffff & (short)(data[2] << 8 & 0xff00 | data[3] & 0xff);
   }
}
