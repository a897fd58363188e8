/*
 * A level that plays one animated overlay on a plain background. onLoad loads resource pair (20,
 * 0) and starts sequence 0 on a Mover2, update advances it by each frame's delta, and unload drops
 * it and frees the same pair.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Level {
	private int mode;

	private Mover2 overlay;

	public SplashScreen(int mode) {
		super(32, 32);
		this.mode = mode;
		// Modes 1 and 2 are stored as 0, so they get mode 0's solid fill.
		switch (mode) {
			case 1:
				this.mode = 0;
				break;
			case 2:
				this.mode = 0;
		}
	}

	public final void unload() {
		super.unload();
		overlay = null;
		Init.unload(20, 0);
	}

	public final void onLoad() {
		buildEdges(true, null);
		// The resources are loaded before the Mover2 is built from the same (20, 0) pair.
		Init.load(20, 0);
		overlay = new Mover2(20, 0);
		overlay.setSequence(0, true);
	}

	public final void update(LevelBase result, PlayerActor player, int delta) {
		super.update(result, player, delta);
		overlay.advance(delta);
	}
	public final void paintBackground(Graphics g) {
		switch (mode) {
			case 0:
				g.setColor(6863292);
				g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				break;
			case 1: 
				break;
			case 2: 
				break;
		}
	}

	public final void paintOverlay(Graphics g) {
		super.paintTiles(g, 22, overlay);
	}

	public final void handleTrigger(int id, int flag) {
	}
}
