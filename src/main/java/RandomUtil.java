/*
 * Static helpers around one Random seeded from the clock: a bounded random int, a binary search,
 * and a sleep that ignores interruption.
 */
import java.util.Random;

public final class RandomUtil {
   public static Random random = new Random(System.currentTimeMillis());

   /**
    * Returns a value in min..max inclusive: the non-negative nextInt() >>> 1 is divided by
    * MAX_VALUE / span + 1. For 1500..4000 the divisor is 858650, so the quotient tops out at 2500.
    */
   public static int nextInRange(int min, int max) {
      return min + (random.nextInt() >>> 1) / (Integer.MAX_VALUE / (max - min + 1) + 1);
   }

   // fromIndex is not used; the search always starts at index 0
   public static int binarySearch(int[] values, int key, int fromIndex, int high) {
      // A negative high searches the whole array; the result is -1 when key is absent.
      if (high < 0) {
         high = values.length - 1;
      }

      int low = 0;
      while(low <= high) {
         int middle = low + high >> 1;
         int value;
         if ((value = values[middle]) == key) {
            return middle;
         }

         if (key < value) {
            high = middle - 1;
         } else if (key > value) {
            low = middle + 1;
         }
      }

      return -1;
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }

   }
}
