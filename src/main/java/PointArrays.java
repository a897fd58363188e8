/**
 * Bundles two public int arrays, xs and ys, which this class never allocates.
 */
public final class PointArrays {
  public int[] xs;
  public int[] ys;
}
