/**
 * Five countdown timers, indexed 0 to 4, share static arrays: start arms a one-shot timer,
 * startDefault makes timer 1 repeat every 250 ms, and tick reports expiry.
 */
public final class TimerPool {
	private static boolean[] active = new boolean[5];

	private static int[] remaining = new int[5];

	private static int[] repeatDelay = new int[5];

	public static boolean isFirstActive() {
		return active[0];
	}

	public static void start(int id, int ms) {
		repeatDelay[id] = 0;
		remaining[id] = ms;
		active[id] = true;
	}

	public static void startDefault() {
		start(1, 250);
		repeatDelay[1] = 250;
	}

	public static boolean tick(int id, int delta) {
		boolean fired = false;
		if (active[id]) {
			remaining[id] -= delta;
			if (remaining[id] <= 0) {
				if (repeatDelay[id] > 0) {
					// Adding keeps the overshoot, so remaining -30 with a 250 repeat becomes 220.
					remaining[id] += repeatDelay[id];
				} else {
					active[id] = false;
				}
				fired = true;
			}
		}
		return fired;
	}
}
