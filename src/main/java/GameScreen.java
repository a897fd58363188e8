import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Level whose lanes are read from the level data and which runs a marker: startMarker moves it
 * through phase 1, 2 and 3, then back to idle phase 0.
 */
public final class GameScreen extends Level
{
	private int            progressPercent; // The level of progress expressed as a percentage
	private Lane[] obstacles;
	private int           activeIndex;       // # of current check hazard
	private static int    phaseOneTicks              = 1000; // Duration of the first marker phase
	private static int    phaseTwoTicks             = 500;  // Duration of the marker line phase
	private static int    phaseThreeTicks              = 200;  // Duration of the flash phase
	private int           phase              = 0;
	private int           phaseTimer    = 0;
	private Mover2 mover;             // Animation drawn at the marker
	private int           targetY;            // World Y value of the marker
	private int           screenY;                   // Screen Y value of the marker

	public final int getProgressPercent()
	{
		
		return progressPercent; 
	}
	public final int   getActiveIndex()
		{
		return this.activeIndex;
		}
	public final int getActiveSurfaceY()
		{
		return this.obstacles[this.activeIndex].getSelectedY();
		}
	public final Lane getActiveObstacle(){
		
		return this.obstacles[this.activeIndex];
		
	}
	public GameScreen()
	{
		super(24,24);
	}

	/**
	 * Releases every lane before dropping the array, then frees the shared lane frames and the
	 * stage 15 animation data that onLoad loaded.
	 */
	public final void unload()
	{
		super.unload();
		if (this.obstacles != null)
		{
			for (int i = 0 ; i < this.obstacles.length ; i++)
			{
				if (this.obstacles[i] != null)
				{
					this.obstacles[i].release();
				}
					this.obstacles[i] = null;
			}
		}
		this.obstacles      = null;
		Lane.unloadFrames();
		this.mover = null;
		Init.unload(15, 0);
	}

	public final void skipSection(DataInputStream dis) throws IOException
	{
		// Reads the number of obstacles
		int           no_obs          = (dis.readUnsignedByte()+ (dis.readUnsignedByte()<<8))/10;
		// Create the obstacle array
		Lane.loadFrames();
		// The count above is a little-endian 16-bit value divided by 10, and each record below
		// reads exactly 10 bytes; e.g. bytes 0x2C, 0x01 give 300, so 30 lanes.
		this.obstacles = new Lane[no_obs];
		// Read the parameters of each obstacle.
		for (int i = 0 ; i < no_obs ; i++)
		{
			// Little-endian 16-bit values, so 0 to 65535 before halving.
			int x    = dis.readUnsignedByte() + ((dis.readUnsignedByte())<<8);     // Position of Points
			int y    = dis.readUnsignedByte() + ((dis.readUnsignedByte())<<8);
			int type = dis.readUnsignedByte();
			int f_dl = dis.readUnsignedByte();

			int p_dl = dis.readUnsignedByte();
			int e_hit = dis.readUnsignedByte();
			int c_ac  = dis.readUnsignedByte();
			int r_ac  = dis.readUnsignedByte(); 
			x /= 2;
			y /= 2;// Stored coordinates are doubled; halve them before converting to fixed point.
			// Shifting by 10 gives fixed point with 10 fraction bits; a stored x of 200 becomes
			// 100, then 102400.
			this.obstacles[i] = new Lane(type, (x << 10), (y << 10), f_dl, p_dl, e_hit, c_ac, r_ac);
		}
	}

	/**
	 * Returns the first prop of kind 2, or null when none exists.
	 */
	public final Enemy findSpecialSprite()
	{
		for (int i = 0 ; i < props.length ; i++)
		{
			if (props[i].getKind() == 2)
			{
				return props[i];
			}
		}
		return null;
	}

	public final void onLoad(){
		buildEdges(true, obstacles);
		// -1 means no lane has been hit yet; getActiveObstacle and getActiveSurfaceY throw until
		// hitTest sets an index.
		activeIndex = -1;
		Init.load(15, 0);
		// Must follow Init.load(15, 0), because setSequence reads stage 15's sequence durations.
		mover = new Mover2(15, 0);
		mover.setSequence(0, true);
	}

	public final void update(LevelBase level, Player2 sam, int diff)
	{
		super.update(level, sam, diff);
		if (this.obstacles != null)
		{
			// Every slot is filled by skipSection, so no null check is made here.
			for (int i = 0 ; i < this.obstacles.length; i++)
			{
				this.obstacles[i].update(diff);
			}
		}
		switch (phase)
		{
		case 0:
			break;
		case 1:
		{
			// Advance the animation
			mover.advance((int)(System.currentTimeMillis() % mover.getTotalLength()));

			phaseTimer += diff;
			if (phaseTimer >= phaseOneTicks)
			{
				this.setPhase(2);
			}
			break;
		}
		case 2:
		{
			// Advance the animation
			mover.advance((int)(System.currentTimeMillis() % mover.getTotalLength()));

			phaseTimer += diff;
			if (phaseTimer >= phaseTwoTicks)
			{
				// 4096 is 4 units in the 10-bit fixed point, so the kill band is 8 units tall
				// around the marker.
				int startY  = targetY - 4096;
				int endY = targetY + 4096;
				
				// Check the player against the marker range
				sam.checkKill(startY, endY);
				if (this.obstacles != null)
				{
					for (int i = 0 ; i < this.obstacles.length ; i++)
					{
						this.obstacles[i].resolveRange(this, startY , endY);
					}
				}
				SoundPlayer.play(0, false);
				this.setPhase(3);
			}
			break;
		}
		case 3:
		{
			// Advance the animation
			mover.advance((int)(System.currentTimeMillis() % mover.getTotalLength()));

			phaseTimer += diff;
			if (phaseTimer >= phaseThreeTicks)
			{
				this.setPhase(0);
			}
			break;
		}
		}
	}
	public static void clearScreen(Graphics g)
	{
		ClipStack.fillScreen(g, 0x3B7BD4);
	}
	public final void updateProgress(){  
	
		
		// camY >> 13 is world units divided by 8; camY 409600 (400 units) gives 50. No clamping,
		// so past 800 units it goes negative.
		progressPercent = 100-(this.getCamY()>>13);
}
	/**
	 * Stops at the first lane that reports a hit and records it as active; obstacles must already
	 * be loaded.
	 */
	public final int hitTest(int lsx, int lsy, int ley,
			int lex, int ley_, int rsx, int rsy,
			int rex, boolean isLeft, int[] outTile, boolean doPlayLoopSfx, boolean isJumpAttack,
			boolean applyKnockback)
	{
		for (int i = 0 ; i < this.obstacles.length ; i++)
		{
			int val;
			if ((val = this.obstacles[i].checkHit(this, lsx, lsy, ley, lex, ley_, rsx, rsy, outTile, doPlayLoopSfx, isJumpAttack, applyKnockback)) != 0)
			{
				activeIndex = i;// Index of the obstacle that was hit
				// Returns the value of the first obstacle hit, without checking the rest.
				return val;
			}
		}
		return 0;
	}

	/**
	 * Unfinished lanes go behind everything else; finished ones are drawn later in paintAll.
	 */
	public final void paintBackground(Graphics g)
	{
		super.paintTiles(g, -1, null);
		if (this.obstacles != null)
		{
			for (int i = 0 ; i < this.obstacles.length; i++)
			{                                  // Draw object
				if (!this.obstacles[i].isFinished())
				{
					this.obstacles[i].paint(g, this.getCamX(), this.getCamY());
				}
			}
		}
	}
	public final void paintAll(Graphics g)
	{
		if (this.obstacles != null)
		{
			for (int i = 0 ; i < this.obstacles.length; i++)
			{                                  // Draw object
				if (this.obstacles[i].isFinished())
				{
					this.obstacles[i].paint(g, this.getCamX(), this.getCamY());
				}
			}
		}
		super.paintAll(g);
		// Draw the marker
		if (phase != 0)
		{
			// Subtraction binds tighter than the shift: (targetY - camY) >> 10 gives screen
			// pixels.
			screenY = targetY - this.getCamY() >> 10;
			switch (phase)
			{
			case 2:
				g.setColor(0x00FF00);
				g.fillRect(0, screenY, GameEngine.screenWidth, 1);
				break;
			case 3:
				// Bands are 8, 6, 4 and 2 pixels tall with r = 0, 85, 170, 255, so red outside
				// turning white inside; widest first so narrower ones sit on top.
				for (int i = 4 ; i >= 1 ; i--)
				{
					
					int v = (i << 3) / 4;
					int r = 255 * (4-i) / 3;
					g.setColor(0xFF0000 + (r<<8) + r);
					g.fillRect(0, screenY - (v>>1), GameEngine.screenWidth, v);
				}
				break;
			}
			mover.paintAt(g, 0, screenY);
		}
	}

	private final void setPhase(int p)
	{
		this.phase = p;
		// Every phase counts its duration from zero.
		this.phaseTimer = 0;
	}

	public final boolean isIdle()
	{
		return this.phase == 0;
	}
	/**
	 * Restarts the marker even if one is already running.
	 */
	public final void startMarker(int y)
	{
		this.targetY = y;
		this.setPhase(1);
	}    
	public final void resetObstacles()
	{
		if (this.obstacles != null)
		{
			for (int i = 0 ; i < this.obstacles.length ; i++)
			{
				this.obstacles[i].resolveAll(this);
			}
		}
	}
	public final void handleTrigger(int channel, int cmdArg)
	{
		switch (cmdArg)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
		case 97:
		case 98:
		case 99:
			this.startMarker(this.getPointY(channel));
			break;
		}
	}
}
