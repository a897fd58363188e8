/*
 * Keeps the best score for each of twelve levels in one shared static array; load reads and save
 * writes a version int followed by the twelve scores in the same order, and recordScore raises an
 * entry before calling GameEngine.saveSettings.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScores {
   public static int[] scores = new int[12];
   private static int version = 0;

   public static void load(DataInputStream stream) throws IOException {
      version = stream.readInt();

      for(int i = 0; i < 12; ++i) {
         scores[i] = stream.readInt();
      }

   }

   public static void save(DataOutputStream stream) throws IOException {
      stream.writeInt(version);

      for(int i = 0; i < 12; ++i) {
         stream.writeInt(scores[i]);
      }

   }

   public static void clearScores() {
      for(int i = 0; i < 12; ++i) {
         scores[i] = 0;
      }

   }

   public static void recordScore(int level, int score) {
      // Levels of 12 or more are skipped, a negative level throws, and only a higher score
      // replaces the stored one.
      if (level < 12 && scores[level] < score) {
         scores[level] = score;
      }

      // This runs even when the score was not kept.
      GameEngine.saveSettings();
   }

   public static final int totalScore() {
      int total = 0;

      for(int i = 0; i < 12; ++i) {
         total += scores[i];
      }

      return total;
   }
}
