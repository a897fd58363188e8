/**
 * Integer math helpers using 10 fraction bits: a table-based sine, a dot product, a vector length
 * computed by integer Newton square root, and a segment intersection solver. The methods do not
 * call one another, and the intersection solver keeps its intermediates in static arrays shared by
 * all calls.
 */
public final class TrigMath {
	private static final long[] lineA = new long[2];

	private static final long[] lineB = new long[2];

	private static final long[] lineC = new long[2];

	private static byte[] sinTable;

	public static final int sinFixed(int angle) {
		int negate = 0;
		int degrees = angle;
		if (angle < 0) {
			degrees = angle = -angle;
			negate = 1;
		}
		for (; angle >= 360; degrees = angle -= 360) {
		}

		// Folds the non-negative angle below 360 into 0..90 by sine symmetry and restores the sign
		// at the end. For example, 270 becomes 90, gives 256 and ends as -1024.
		if (degrees > 180) {
			angle = 360 - degrees;
		} else {
			angle = degrees;
		}

		if (angle > 90 && angle <= 180) {
			angle = 180 - angle;
		}

		int index = angle;
		byte value;
		int result;
		if (index < 90) {
			if (sinTable == null) {
				sinTable = new byte[] { 0, 4, 8,
						13, 17, 22, 26, 31, 35, 40, 44, 48,
						53, 57, 61, 66, 70, 74, 79, 83,
						87, 91, 95, 100, 104, 108, 112, 116, 120, 124,
						-128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89,
						-85, -82, -79, -75, -72, -69, -66, -63, -60, -58,
						-55, -52, -49, -47, -44, -42, -39, -37, -35, -33,
						-30, -28, -26, -24, -23, -21, -19, -18, -16, -14,
						-13, -12, -10, -9, -8, -7, -6, -5, -4, -4,
						-3, -2, -2, -1, -1, -1, -1, -1, -1 };
			}
			value = sinTable[index];
			result = value;
			// Entries are read as unsigned, giving 0..255; 90 degrees uses 256, so the shifted
			// result spans -1024..1024.
			if (value < 0) {
				result = 256 + value;
			}
		} else {
			result = 256;
		}

		if (degrees > 180) {
			result = -result;
		}
		if (negate != 0) {
			result = -result;
		}
		return result << 2;
	}

	public static final int dot(int[] a, int[] b) {
		// a = (x, y), b = (x, y)
		// dot = a.x * b.x + a.y * b.y
		return (a[0] * b[0] >> 10) + (a[1] * b[1] >> 10);
	}

	public static final int vectorLength(int[] p) {
		int x = p[0] >> 5;
		long a = x * x;
		int y = p[1] >> 5;
		long b = y * y;
		int sum = (int) (a + b);
		int lengthFixed1024;
		// A negative sum means the squares overflowed, so the length saturates at 65535 before the
		// final shift.
		if (sum < 0) {
			lengthFixed1024 = 65535;
		} else if (sum == 0) {
			lengthFixed1024 = 0;
		} else {
			// integer Newton iteration for the square root
			long square = (long) sum << 2;
			long current = square;
			long prev;
			do {
				prev = current;
				current = (current + square / current) / 2;
			} while (prev > current);
			lengthFixed1024 = (int) (current >>> 1);
		}
		return lengthFixed1024 << 5;
	}

	public static final boolean segmentIntersect(int[] result, int[] a, int[] b, int[] c, int[] d) {
		boolean found = false;

		// direction of segment ab
		lineA[0] = b[0] - a[0];
		lineA[1] = b[1] - a[1];

		// direction of segment cd
		lineB[0] = d[0] - c[0];
		lineB[1] = d[1] - c[1];

		long denominator = lineA[0] * lineB[1] - lineA[1] * lineB[0];

		// Parallel segments return false and leave result untouched. t and u are not range-checked
		// here; a = (0,0), b = (1024,0), c = (512,-512), d = (512,512) gives 512 for both.
		if (denominator != 0L) {
			lineC[0] = c[0] - a[0];
			lineC[1] = c[1] - a[1];

			// parameters along ab and cd, fixed point with 10 fraction bits
			int tFixed = (int) ((lineC[0] * lineB[1] - lineC[1] * lineB[0] << 10) / denominator);
			int uFixed = (int) ((lineC[0] * lineA[1] - lineC[1] * lineA[0] << 10) / denominator);

			result[0] = tFixed;
			result[1] = uFixed;
			found = true;
		}

		return found;
	}

	public static int pow2(int i, int n) {
		int m = 1;
		// Returns 1 shifted left n times, so n of 0 or less gives 1.
		for (int j = 0; j < n; ++j) {
			m <<= 1;
		}
		return m;
	}
}
