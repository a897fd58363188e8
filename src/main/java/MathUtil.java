public final class MathUtil
{
	// multiplies the given integer by sqrt(2)/2
	public static final int scaleByHalfRootTwo(int v) // v * 0.7071 = v * 7071 / 10000
	{
		return ((v * 7071) / 10000);
	}
}
