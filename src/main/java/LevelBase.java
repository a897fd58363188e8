/*
 * Abstract base of the playable levels. A static table of six ints per level picks the concrete
 * subclass in create and supplies its map, object and dialog keys, and a static unlock list is
 * saved and loaded as one int. Loading runs through applyCommand, which callers invoke with
 * numbered commands that load sprites, markers and images and reset per-run state;
 * getProgressTotal gives the step count. During play, tick advances dialog, copies pendingResult
 * into result once no dialog marker is active, updates the mm:ss timer and calls onUpdate. render
 * draws the subclass, then dialog on top.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

abstract class LevelBase {

	/**
	 * Read by GameStateManager: 1 means failed and 2 means won.
	 */
	private int result;

	/**
	 * -1 means no result is pending. onWin, onFail and showMessage set it, and tick copies it into
	 * result.
	 */
	private int pendingResult;

	/**
	 * Milliseconds since the last setResult, counted only while dialog is not waiting for input.
	 */
	private int elapsed;

	// Six entries per level: title key, type, two load parameters, intro text key, win text key.
	private static final int[] levelData = {
			570360272,
			1,
			50332163,
			50332164,
			570360169,
			570360197,
			570360250,
			4,
			50332118,
			50332119,
			570360288,
			570360225,
			570360104,
			2,
			50331988,
			50331987,
			570360292,
			570360213,
			570360297,
			1,
			50331968,
			50331967,
			570360179,
			570360344,
			570360294,
			2,
			50332044,
			50332043,
			570360339,
			570360354,
			570360119,
			1,
			50332173,
			50332175,
			570360283,
			570360345,
			570360122,
			2,
			50332151,
			50332154,
			570360146,
			570360363,
			570360163,
			4,
			50332118,
			50332119,
			570360258,
			570360284,
			570360211,
			1,
			50332040,
			50332041,
			570360161,
			570360338,
			570360194,
			2,
			50332089,
			50332088,
			570360124,
			570360181,
			570360301,
			2,
			50332096,
			50332097,
			570360143,
			570360208,
			570360141,
			8,
			50332038,
			50332036,
			570360276,
			570360343,
			570360086,
			1,
			50332168,
			50332167,
			570360332,
			570360192,
			0,
			2,
			0,
			0,
			0,
			0,
			0,
			1,
			0,
			0,
			0,
			0
	};

	private static final boolean[] unlocked = new boolean[12];

	/**
	 * 255 means not yet computed; drawHud computes it once.
	 */
	private int labelOffset;

	private Sprite pointerImage;

	private Sprite background;

	private Sprite dotImage;

	private Sprite dotImageAlt;

	private int lastValue;

	/**
	 * Six right-aligned digits, rebuilt only when the total changes.
	 */
	private char[] scoreDigits = new char[6];

	private int ticks;

	/**
	 * Milliseconds. A positive value makes the timer count down; otherwise it counts up. Command
	 * 13 resets it to -1.
	 */
	private int timeLimit;

	private final char[] timeText = {
			'0', '0', ':', '0', '0'
	};

	private int dotTop, dotLeft;

	private int dotSpacingX, dotSpacingY;

	private final int levelId;

	protected abstract int getExtraLoadSteps();

	public final int getProgressTotal() {
		// 25 base load steps plus any steps the subclass adds.
		return 25 + getExtraLoadSteps();
	}

	public abstract void onStep(int delta);

	abstract void onUpdate(int delta);

	abstract void paint(Graphics g);

	abstract int getHelpPage();

	public void onShow(Enemy e) {
	}

	public void onHide(Enemy e) {
	}

	public final int getElapsed() {
		return elapsed;
	}

	public static final int getTitleKey(int idx) {
		// Row start is idx * 6; idx 2 reads entries 12 and 13.
		return levelData[idx * 6];
	}

	public static final int getType(int idx) {
		return levelData[idx * 6 + 1];
	}

	private int getIntroKey() {
		return levelData[levelId * 6 + 4];
	}

	private int getWinTextKey() {
		return levelData[levelId * 6 + 5];
	}

	public static final void resetUnlocks() {
		for (int i = 0; i < 12; i++) {
			// Only level 0 stays unlocked.
			unlocked[i] = i == 0;
		}
		GameEngine.saveSettings();
	}

	public static final void unlock(int idx) {
		// An index of 12 or more is ignored, but settings are still saved.
		if (idx < 12) {
			unlocked[idx] = true;
		}
		GameEngine.saveSettings();
	}

	public static final void unlockAll() {
		for (int i = 0; i < 12; i++) {
			unlocked[i] = true;
		}
		GameEngine.saveSettings();
	}

	public static final boolean isUnlocked(int idx) {
		return unlocked[idx];
	}

	public final void setTimeLimit(int limit) {
		timeLimit = limit;
	}

	protected final int getTicks() {
		return ticks;
	}

	/**
	 * Levels 1, 7 and 11 replace the counters with a fixed bonus in slot 3.
	 */
	protected final void onWin(Mover mover) {
		mover.clearPopups();
		switch (levelId) {
		case 1:
			GameStateManager.resetCounters();
			GameStateManager.addCounter(3, 1000);
			break;
		case 7:
			GameStateManager.resetCounters();
			GameStateManager.addCounter(3, 2000);
			break;
		case 11:
			GameStateManager.resetCounters();
			GameStateManager.addCounter(3, 5000);
			break;
		}
		SoundPlayer.play(184549823, false);
		// The win result waits in pendingResult while the win dialog plays.
		pendingResult = 2;
		handleAction(-2);
	}

	protected final void onFail() {
		SoundPlayer.play(184549863, false);
		pendingResult = 1;
		handleAction(-3);
	}

	protected final void showMessage(String text) {
		// Any message shown this way ends the level with result 1.
		pendingResult = 1;
		DialogPlayer.parseMessage(text);
		DialogPlayer.start();
	}

	public void onTriggerPoint(int pointType) {
	}

	public final void handleAction(int actionId) {
		if (actionId == -1) {
			if (getTitleKey(levelId) == 570360272) {
				String prefix = Strings.getString(getIntroKey());
				String tmpl = Strings.getString(570360245);
				// The template must contain '%', or substring(0, -1) throws. The last '%' is
				// replaced by 10, so "a%b" becomes "a10b".
				int mark = tmpl.lastIndexOf('%');
				String suffix = tmpl.substring(0, mark) + String.valueOf(10) + tmpl.substring(mark + 1);
				DialogPlayer.parseMessage(prefix + suffix);
			} else {
				try {
					DialogPlayer.loadMessage(getIntroKey());
				} catch (Exception e) {
				}
			}
			DialogPlayer.start();
			return;
		}
		if (actionId == -2) {
			// Rows with win key 0 show no win dialog.
			if (getWinTextKey() > 0) {
				DialogPlayer.loadMessage(getWinTextKey());
				DialogPlayer.start();
			}
		} else {
			if (actionId == -3) {
				DialogPlayer.loadMessage(getHelpPage());
				DialogPlayer.start();
			}
		}
	}

	public static void goTo(int pageId) {
		SoundPlayer.play(0, false);
		DialogPlayer.loadMessage(pageId);
		DialogPlayer.start();
	}

	protected final void drawDots(Graphics g, int count, int baseY) {
		background.draw(g, 0, baseY + 10);
		int y = baseY + 10 + dotTop;
		// Three images per row; a count of 5 draws a row of 3, then a row of 2.
		while (count > 0) {
			int i = 0, x = dotLeft;
			while (i < 3 && count > 0) {
				pointerImage.draw(g, x, y);
				x += dotSpacingX;
				i++;
				count--;
			}
			y += dotSpacingY;
		}
	}

	protected final void drawBar(Graphics g, int total, int remaining, boolean leftSide, Sprite icon) {
		int anchorX = 5;
		int dir = 1;
		int mirror = 6;
		// The right side mirrors the layout: it anchors 5 pixels from the right edge and steps
		// leftward.
		if (!leftSide) {
			anchorX = GameEngine.screenWidth - 5;
			dir = -1;
			mirror = 10;
		}
		icon.drawFrame(g, anchorX, 20, mirror, 0);
		// A negative count draws only the icon.
		if (remaining < 0)
			return;
		int barX = anchorX + dir * (icon.getWidth() + 5);
		int count = 0, y = 20;
		while (count < remaining) {
			int i = 0, x = barX;
			while (i < 3 && count < remaining) {
				(count >= total ? dotImageAlt : dotImage).drawFrame(g, x, y, mirror, 0);
				x += dir * (dotImageAlt.getWidth() + 2);
				count++;
				i++;
			}
			y += dotImageAlt.getHeight() + 2;
		}
	}

	protected final void drawHud(Graphics g, Mover m, int topPad, Sprite badge) {
		int value = GameStateManager.getTotal();
		if (value != lastValue) {
			lastValue = value;
			// Fills digits from the right and turns leading zeros into spaces, so 120 shows as "
			// 120" and 0 as "     0".
			for (int i = scoreDigits.length - 1; i >= 0; i--) {
				scoreDigits[i] = (value == 0 && i != scoreDigits.length - 1) ? ' ' : (char) ('0' + (value % 10));
				value /= 10;
			}
		}
		GameStateManager.font.drawChars(g, scoreDigits, GameEngine.screenWidth, topPad, 24);
		int iconY = topPad + GameStateManager.font.getHeight();
		background.drawFrame(g, GameEngine.screenWidth, iconY, 24, 0);
		// badge.getWidth is read before the null check below, so badge must be non-null on the
		// first call. The badge and label are centred within the background.
		if (labelOffset == 255) {
			int labelW = badge.getWidth() + GameStateManager.font.measure(m.buildLabel());
			labelOffset = (background.getWidth() - labelW) >> 1;
		}
		int labelY = iconY + ((background.getHeight() >> 1) - 2);
		if (badge != null) {
			int iconX = GameEngine.screenWidth - background.getWidth() + labelOffset;
			badge.drawFrame(g, iconX, labelY, 6, 0);
			int textX = iconX + badge.getWidth();
			GameStateManager.font.drawChars(g, m.buildLabel(), textX, labelY, 6);
		} else {
			GameStateManager.font.drawChars(g, m.buildLabel(), GameEngine.screenWidth - 37, labelY, 20);
		}
		int t = m.getTimerProgress();
		if (t > 0) {
			int x0 = GameEngine.screenWidth - (background.getWidth() >> 1);
			int y0 = labelY + (GameStateManager.font.getHeight() >> 1);
			int x1 = background.getWidth() >> 1;
			int y1 = topPad + (background.getHeight() >> 1);
			// Moves linearly by t / 1000; t = 500 puts the pointer halfway.
			int dx = x0 + t * (x1 - x0) / 1000;
			int dy = y0 + t * (y1 - y0) / 1000;
			pointerImage.draw(g, dx, dy);
		}
		m.paintPopups(g);
	}

	protected final int getLevelId() {
		return levelId;
	}

	public LevelBase(int idx) {
		labelOffset = 0xFF;
		levelId = idx;
	}

	public static final LevelBase create(int idx) {
		LevelBase level = null;
		// Types 1, 2, 4 and 8 map to subclasses, and any other type yields null.
		switch (getType(idx)) {
		case 1:
			level = new RaceScene(idx);
			break;
		case 2:
			level = new StageOneScreen(idx);
			break;
		case 4:
			level = new LevelScreen(idx);
			break;
		case 8:
			level = new StageTwoScreen(idx);
			break;
		}
		return level;
	}

	protected final void applyCommand(Level board, Mover m, int cmd) {
		if (cmd == 0)
			return;
		// Commands are consumed in bands: 1 loads sprites, 2 to 10 load markers 0 to 8, and 11 up
		// select the cases below. For example, 16 becomes 15, then 14, then case 5.
		if (--cmd < 1) {
			board.loadSprites(cmd, getType(levelId));
			return;
		} else if (--cmd < 9) {
			DialogPlayer.loadMarker(cmd);
			return;
		}
		switch (cmd -= 9) {
		case 0:
			int tileSet = -1;
			switch (getType(levelId)) {
			case 1:
			case 4:
				tileSet = 570622435;
				break;
			case 2:
			case 8:
				tileSet = 571080980;
				break;
			}
			board.loadTileImages(tileSet);
			break;
		case 1:
			m.resetState();
			break;
		case 2:
			dotImage = new Sprite(ResourceUtil.loadResource(570556739));
			break;
		case 3:
			dotImageAlt = new Sprite(ResourceUtil.loadResource(570556881));
			break;
		case 4:
			break;
		case 5:
			board.loadMap(levelData[levelId * 6 + 2]);
			break;
		case 6:
			SpriteBank.init();
			break;
		case 7:
			board.loadObjects(levelData[levelId * 6 + 3]);
			break;
		case 8:
			pointerImage = new Sprite(ResourceUtil.loadResource(570556733));
			break;
		case 9:
			board.onLoad();
			break;
		case 10:
			background = new Sprite(ResourceUtil.loadResource(570556894));
			// Requires pointerImage from command 19 (case 8), since the layout centres it; a width
			// of 80 gives a spacing of 20.
			dotSpacingX = background.getWidth() / 4;
			dotLeft = dotSpacingX - (pointerImage.getWidth() >> 1);
			dotTop = -(pointerImage.getHeight() >> 1);
			dotSpacingY = (background.getHeight() - pointerImage.getHeight()) - dotTop - 2;
			break;
		case 11:
			DialogPlayer.init();
			break;
		case 12:
			break;
		case 13:
			// Clears per-run state before play: no pending result, the HUD is forced to redraw,
			// and the timer counts up.
			pendingResult = -1;
			lastValue = -1;
			ticks = 0;
			timeLimit = -1;
			break;
		default:
			break;
		}
	}

	public void dispose() {
		pointerImage = null;
		background = null;
		dotImage = null;
		dotImageAlt = null;
		DialogPlayer.release();
		SpriteBank.release();
	}

	protected final int getResult() {
		return result;
	}

	protected final void setResult(int code) {
		result = code;
		elapsed = 0;
	}

	public final void tick(int dt) {
		DialogPlayer.update(dt);
		// A pending result is applied only once no dialog marker is active.
		if (pendingResult != -1 && !DialogPlayer.hasMarker()) {
			setResult(pendingResult);
		}
		// Time stops while dialog waits for input.
		if (!DialogPlayer.isWaitingInput()) {
			elapsed += dt;
			ticks += dt;
			// With a 90000 ms limit and ticks at 30500, sec is 59500 and the display reads
			// "00:59".
			int sec = timeLimit > 0 ? timeLimit - ticks : ticks;
			if (sec < 0)
				sec = 0;
			int x = sec / 1000 % 60;
			timeText[4] = (char) ('0' + x % 10);
			timeText[3] = (char) ('0' + x / 10);
			x = sec / 60000;
			timeText[1] = (char) ('0' + x % 10);
			timeText[0] = (char) ('0' + x / 10);
			onUpdate(dt);
		}
	}

	public final void drawTimer(Graphics g, int y) {
		GameStateManager.font.drawChars(g, timeText, GameEngine.halfWidth, y, 17);
	}

	public final void render(Graphics g) {
		paint(g);
		DialogPlayer.paint(g);
	}

	// Quadratic curve through x, y and z at angle 0, 512 and 1024.
	public static final int project(int x, int y, int z, int angle) {
		int A = angle - 1024;
		int B = angle - 512 << 1;
		// The three weights are in 1/1024 units and sum to 1024; at angle 256 they are 384, 768
		// and -128.
		return x * (A * B >> 10) + y * (-(angle * A) >> 8) + z * (angle * B >> 10) >> 10;
	}

	public static final void swap(int[] arr, int i, int j) {
		int temp = arr[j];
		arr[j] = arr[i];
		arr[i] = temp;
	}

	public static void save(DataOutputStream out) throws IOException {
		int flags = 0;
		for (int i = 0; i < 12; i++) {
			// Bit i holds level i, so levels 0 and 2 give 5.
			flags |= (unlocked[i] ? 1 : 0) << i;
		}
		out.writeInt(flags);
	}

	public static void load(DataInputStream in) throws IOException {
		int flags = in.readInt();
		for (int i = 0; i < 12; i++) {
			// Reads the same bit layout that save writes.
			unlocked[i] = (flags & 1 << i) != 0;
		}
	}

}
