/*
 * Drives one play session through numbered states: 100 sets up shared values and creates the
 * level, 101 runs a loader thread while showing progress, 102 waits for a key, 103 ticks and
 * paints the level, and 104 and 105 show a fail or win popup. enterState prepares a state, and
 * update runs each frame and returns a requested next state, or 0 when none is requested. flags[0]
 * marks a popup waiting for confirmation, and flags[1] hides it on the following update. The score
 * counters are shared with LevelBase, which adds to them and reads the total for its HUD.
 */
import javax.microedition.lcdui.Graphics;

public final class GameStateManager {

	/**
	 * Four score categories; total stays their sum only while every change goes through addCounter
	 * or resetCounters.
	 */
	private static final int[] counters = new int[4];

	private static int total;

	public static BitmapFont font;

	/**
	 * Screen size shifted left by 10 bits, so in 1/1024 units.
	 */
	public static int scaledWidth, scaledHeight;

	/**
	 * State that update returns once the result popup is confirmed.
	 */
	private static int nextState;

	public static boolean exiting, paused;

	/**
	 * Allocated only in state 100, and update reads it every frame, so state 100 must be entered
	 * before update runs.
	 */
	private static boolean[] flags;

	private static String message;

	private static String[] messages;

	private static LevelBase level;

	private static UpdateThread loader;

	private static int levelIndex, lastLevel = 0;

	public static final void resetCounters() {
		for (int i = 0; i < 4; i++) {
			counters[i] = 0;
		}
		total = 0;
	}

	public static final int getTotal() {
		return total;
	}

	public static final void addCounter(int idx, int amt) {
		// idx must be 0 to 3; the same amount also goes into the running total.
		counters[idx] += amt;
		total += amt;
	}

	public static final boolean hasLevel() {
		return level != null;
	}

	public static final int getLevelIndex() {
		return levelIndex;
	}

	public static final void setLevelIndex(int idx) {
		levelIndex = idx;
	}

	public static final int getLastLevel() {
		return lastLevel;
	}

	public static void release() {
		message = null;
		messages = null;
		// The level is disposed before its reference is dropped, and only then is GameEngine.gc
		// called.
		if (level != null)
			level.dispose();
		level = null;
		exiting = false;
		GameEngine.gc();
	}

	public static void enterState(int stage) {
		paused = false;
		boolean showStats = false;
		switch (stage) {
		case 100:
			font = Game.font;
			// For example, a 240-pixel width becomes 245760.
			scaledWidth = GameEngine.screenWidth << 10;
			scaledHeight = GameEngine.screenHeight << 10;
			flags = new boolean[2];
			resetCounters();
			messages = new String[] {
					Strings.getString(570360232), Strings.getString(570360367),
					Strings.getString(570360099), Strings.getString(570360167)
			};
			// levelIndex must already be set through setLevelIndex.
			level = LevelBase.create(levelIndex);
			Game.resetMenuMusicFlag();
			break;
		case 101:
			PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, GameEngine.screenWidth, 10, 48);
			PopupScreen.showProgress(Strings.getString(570360088));
			PopupScreen.progress = 0;
			PopupScreen.ready = true;
			// The loader thread gets the new level; case 101 of update polls its step count.
			loader = new UpdateThread(level);
			loader.start();
			KeyInput.setSoftKeyLabels(0);
			break;
		case 102:
			KeyInput.markReleased(-1);
			PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, GameEngine.screenWidth, 10, 48);
			PopupScreen.showProgress(FlagParser.format(Strings.getString(570360205),
					new String[] {
			Strings.getString(570360134)
					}));
			PopupScreen.progress = 100;
			PopupScreen.ready = true;
			break;
		case 103:
			PopupScreen.ready = false;
			KeyInput.setSoftKeyLabels(8);
			break;
		case 104:
			// The level was failed. State 18 is pushed as the return state, and the popup leads to
			// 45 or 31.
			message = messages[1];
			showStats = false;
			if (GameEngine.featureFlags[2]) {
				pushReturnState(18);
				nextState = 45;
			} else {
				pushReturnState(18);
				nextState = 31;
				lastLevel = levelIndex;
			}
			KeyInput.setSoftKeyLabels(1);
			GameEngine.firstPaint = true;
			break;
		case 105:
			switch (levelIndex) {
			case 12:
				message = Strings.getString(570360180) + "\n";
				message = message + Strings.getString(570360240);
				break;
			default:
				message = messages[0];
				break;
			}
			// The score is recorded before any stats are appended to the message.
			HighScores.recordScore(levelIndex, total);
			showStats = true;
			switch (levelIndex) {
			case 11:
			case 12:
				showStats = false;
				break;
			default:
				break;
			}
			// For example, with demoGameLimit 3 and featureFlags[2] set, any level from index 2 up
			// goes to 45.
			if (GameEngine.featureFlags[2] && levelIndex >= GameEngine.demoGameLimit - 1) {
				pushReturnState(18);
				nextState = 45;
			} else if (levelIndex >= 11) {
				lastLevel = 0;
				nextState = 18;
			} else {
				// Unlocks the next level and remembers it; finishing index 4 unlocks and stores 5.
				LevelBase.unlock(lastLevel = levelIndex + 1);
				pushReturnState(18);
				nextState = 31;
			}
			KeyInput.setSoftKeyLabels(0);
			GameEngine.firstPaint = true;
			break;
		default:
			break;
		}
		// message is non-null here only after 104 or 105, or if it is left over, because release
		// and a confirmed popup clear it.
		if (message != null) {
			if (showStats) {
				message = message + "\n";
				// Type 1 levels list counters 0, 1 and 2, and type 2 levels list counters 3 and 2.
				// The total is always appended last.
				switch (LevelBase.getType(levelIndex)) {
				case 1:
					message = message + Strings.getString(570360077) + counters[0] + "\n";
					message = message + Strings.getString(570360280) + counters[1] + "\n";
					message = message + Strings.getString(570360144) + counters[2] + "\n";
					break;
				case 2:
					message = message + Strings.getString(570360113) + counters[3] + "\n";
					message = message + Strings.getString(570360120) + counters[2] + "\n";
					break;
				default:
					break;
				}
				message = message + "\n";
				message = message + Strings.getString(570360085) + total;
			}
			PopupScreen.ready = true;
			PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 0x330);
			PopupScreen.showMessage(message, null, null);
			KeyInput.setSoftKeyLabels(1);
			// Makes update wait for the confirm key before moving to nextState.
			flags[0] = true;
		}
	}

	public static int update(int delta) {
		int cmd = Game.state;
		int nextCmd = 0;
		switch (cmd) {
		case 100:
			nextCmd = 101;
			break;
		case 101:
			// Blinks the text: it is true for 250 ms of every 500 ms.
			PopupScreen.hasTextLines = System.currentTimeMillis() % 500L < 250L;
			// Percent done; with no extra steps the total is 25, so step 10 gives 40.
			PopupScreen.progress = 100 * loader.getStep() / level.getProgressTotal();
			Thread.yield();
			// Loading is finished once the thread has ended.
			if (!loader.isAlive()) {
				nextCmd = 102;
				loader = null;
			}
			break;
		case 102:
			PopupScreen.hasTextLines = System.currentTimeMillis() % 500L < 250L;
			if (KeyInput.isHeld(16)) {
				nextCmd = 103;
			}
			break;
		}
		// flags[1] is set when a popup is confirmed, so the popup hides one update later.
		if (flags[1]) {
			PopupScreen.ready = false;
			flags[1] = false;
		}
		if (flags[0]) {
			if (KeyInput.wasHeld(16777216)) {
				// Confirming returns nextState, and the exit flag is raised for 31, 28 and 18.
				switch (nextCmd = nextState) {
				case 31:
				case 28:
				case 18:
					exiting = true;
					break;
				default:
					break;
				}
				message = null;
				flags[0] = false;
				flags[1] = true;
			}
		} else {
			switch (cmd) {
			case 103:
				// Pausing pushes 103 as the return state and goes to 32.
				if (KeyInput.wasHeld(2097152) || paused) {
					pushReturnState(103);
					nextCmd = 32;
				} else {
					nextCmd = 0;
					level.tick(delta);
					switch (level.getResult()) {
					case 1:
						nextCmd = 104;
						break;
					case 2:
						switch (levelIndex) {
						// After index 11 the game records the score, moves to index 12 and
						// restarts at state 100 instead of showing a result popup.
						case 11:
							HighScores.recordScore(levelIndex, total);
							lastLevel = ++levelIndex;
							nextCmd = 100;
							exiting = true;
							KeyInput.setSoftKeyLabels(0);
							break;
						default:
							nextCmd = 105;
							break;
						}
						break;
					default:
						break;
					}
				}
				break;
			}
		}
		return nextCmd;
	}

	/**
	 * Sets Game.state to newState for the Game.pushState call, then restores the current state.
	 */
	private static void pushReturnState(int newState) {
		int oldState = Game.state;
		Game.state = newState;
		Game.pushState();
		Game.state = oldState;
	}

	public static void paint(Graphics g) {
		// The screen is cleared every frame, but the level is drawn only while in state 103.
		ClipStack.fillScreen(g, 0);
		switch (Game.state) {
		case 103:
			level.render(g);
			break;
		default:
			break;
		}
	}

	public static Object[] buildLabels(int screenId, int menuId, Object[] config) {
		// Element 2 of config[1] picks the label mode for menu 0.
		int levelStatus = ((int[]) config[1])[2];
		switch (menuId) {
		case 0:
			int[] nameKeys = (int[]) config[0];
			String[] names = new String[nameKeys.length];
			switch (levelStatus) {
			case 0:
				for (int i = 0; i < names.length; i++) {
					// Mode 0 numbers the entries from 1; entries for locked levels are prefixed "~
					// ".
					String label = Strings.getString(570360220) + (i + 1);
					if (LevelBase.isUnlocked(i)) {
						names[i] = label;
					} else {
						names[i] = "~ " + label;
					}
				}
				break;
			case 1:
				for (int i = 0; i < names.length; i++) {
					names[i] = Strings.getString(nameKeys[i]);
				}
				break;
			default:
				break;
			}
			return names;
		case 1:
			// config[5] holds a title key and a body key, or is null when there is no help.
			Object helpData = config[5];
			if (helpData == null) {
				return null;
			} else {
				int[] keys = (int[]) helpData;
				int titleKey = keys[0];
				int bodyKey = keys[1];
				String title = Strings.getString(titleKey);
				String body = Strings.getString(bodyKey);
				return new String[] {
						title, body
				};
			}
		default:
			return null;
		}
	}
}
