/*
 * Moves actors by integrating velocity over a frame delta in milliseconds. Subclasses supply speed
 * limits, gravity, input and animation through abstract hooks, and the collision helpers use Level
 * hit tests to slide the actor along surfaces. The state value (0 grounded, 1 on a contact object,
 * 2 airborne) chooses the gravity and landing rules. Ten popup slots show four-character labels
 * for 2000 ms and credit GameStateManager when they expire or are cleared. attachTo must run
 * before update, because the constructor leaves every slot timer at 0, which counts as active.
 */
import javax.microedition.lcdui.Graphics;

// ============================================================
//  Base class for moving actors with collision, health and score popups
// ============================================================
abstract class Mover {
	private int scoreAccum;

	/**
	 * Set to -1 by attachTo, meaning unset; the first accumulateScore call sets it to 5.
	 */
	private int scoreThreshold;

	/**
	 * Bonus timer in milliseconds, -1 when idle; while running, update adds delta and grants a hit
	 * point once it passes 2000.
	 */
	private int timerElapsed;

	/**
	 * Parallel arrays for ten popups. A slot is active while its timer is 0 or more, and its label
	 * sits in slotLabels at index slot*4.
	 */
	private short[] slotTimers;
	private short[] slotXs;
	private short[] slotYs;
	private short[] slotValues;
	private char[] slotLabels;
	private int[] slotTypes;

	// ---- constants (shared by all subclasses) ------------------
	public static int MIN_X = -10240;
	public static int MIN_Y = -66560;
	public static int RANGE_X = 20480;
	public static int RANGE_Y = 66560;
	/**
	 * Scratch buffer shared by every actor for hit tests: [0] and [1] hold the hit point, [2] and
	 * [3] the surface normal.
	 */
	protected static final int[] hitResult = new int[4];
	// ---- common actor fields ----------------------------------
	protected int prevX, prevY;
	protected int posX, posY;
	protected boolean facingRight;
	protected int velX, velY;
	/**
	 * Velocity from the previous update, kept so facing flips only when velX crosses zero.
	 */
	private int lastVelX;

	// when set, the actor stays on a platform only while inside its horizontal extent
	private final boolean clampToBounds;
	private MovingObject contact = null;

	// ---- state machine ----------------------------------------
	// 0 = grounded, 1 = riding platform, 2 = airborne

	private int state;           // current state
	private int prevState;       // previous state

	// normal of the last contact surface
	protected int[] contactNormal = new int[2];

	protected int dispX, dispY;

	private boolean grounded;

	private int hitPoints;

	/**
	 * Static, so it stops loseHitPoint for every actor at once.
	 */
	public static boolean invulnerable = false;

	// removes the component of a vector along the contact normal
	private void resolveBounce(int[] vec) {
		// Axis-aligned normals take shortcuts. Otherwise, vec (1024, 0) with normal (724, 724)
		// gives a dot of 724 and a correction of 511 per axis, so vec becomes (513, -511), nearly
		// perpendicular to the normal. A zero-length vec is left unchanged.
		if (contactNormal[0] == 0) {
			vec[1] = 0;
			return;
		}
		if (contactNormal[1] == 0) {
			vec[0] = 0;
			return;
		}
		int len = TrigMath.vectorLength(vec);
		int dot = len == 0 ? 0
				: len * -((TrigMath.dot(vec, contactNormal) << 10) / (len << 10 >> 10)) >> 10;
		int[] correction = new int[] { -contactNormal[0] * dot >> 10, -contactNormal[1] * dot >> 10 };
		vec[0] -= correction[0];
		vec[1] -= correction[1];
	}

	protected final void clearContact() {
		contact = null;
	}

	// ---- grounded flag ----------------------------------------
	protected final void setGrounded(boolean land) {
		grounded = land;
	}

	protected final boolean isGrounded() {
		return grounded;
	}

	// ---- health -----------------------------------------------
	public final int getHitPoints() {
		return hitPoints;
	}

	protected final void addHitPoint() {
		// Capped at 6; the sound plays only when a point is actually added.
		if (hitPoints < 6) {
			 SoundPlayer.play(0, false);
			 hitPoints++;
		}
	}

	protected final void loseHitPoint() {
		if (!invulnerable) {
			// There is no floor at zero; updateConstraints treats 0 or less as dead.
			hitPoints--;
		}
	}
	
	// ---- score -------------------------------------------------
	public final int getScoreAccum() {
		return scoreAccum;
	}

	protected final void accumulateScore(int target, int pts, int x, int y) {
		if (scoreThreshold < 0) {
			scoreThreshold = 5;
		}
		scoreAccum += target;
		spawnPopup(pts, 2, x, y);

		// The threshold rises by 5 per crossing even if target jumps further. Going from 0 to 12
		// moves it only to 10, so the next call crosses again.
		if (scoreAccum >= scoreThreshold) {
			// A timer that is still running is settled first, granting its hit point early; the
			// timer then restarts from 0.
			if (timerElapsed >= 0) {
				flushScoreTick();
			}
			timerElapsed = 0;
			scoreThreshold += 5;
		}
	}

	// ---- internal helpers -------------------------------------
	private final void flushScoreTick() {
		timerElapsed = -1;
		this.addHitPoint();
	}

	// elapsed bonus timer scaled to 0..1000
	public final int getTimerProgress() {
		// An idle timer of -1 yields 0 through integer division; 2000 ms yields 1000.
		return 1000 * timerElapsed / 2000;
	}

	public Mover(boolean clampToBounds) {
		this.clampToBounds = clampToBounds;
		posX = posY = 0;
		prevX = prevY = 0;
		velX = velY = 0;
		lastVelX = 0;
		facingRight = true;

		slotValues = new short[10];
		slotTimers = new short[10];
		slotXs = new short[10];
		slotYs = new short[10];
		slotLabels = new char[40];
		slotTypes = new int[10];
	}

	public void release() {
		slotValues = null;
		slotTimers = null;
		slotXs = null;
		slotYs = null;
		slotLabels = null;
		slotTypes = null;
	}

	public void attachTo(Level world) {
		posX = prevX = world.getStartX();
		posY = prevY = world.getStartY();
		// Probes down to four cells below the start point. Without a landing the actor returns to
		// prevY and stays airborne.
		posY += world.getCellH() << 2;
		setState(2);
		checkLanding(world);
		if (state == 2) {
			posY = prevY;
		}
		hitPoints = 6;
		scoreAccum = 0;
		scoreThreshold = -1;
		timerElapsed = -1;
		contact = null;
		for (int i = 0; i < 10; i++) {
			// -1 frees every popup slot.
			slotTimers[i] = -1;
		}
	}

	// ---- position query --------------------------------------
	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	protected void setState(int newState) {
		switch (newState) {
			case 0:
			case 1:
				grounded = true;
				break;
			case 2:
				grounded = false;
				break;
		}
		prevState = state;
		state = newState;
	}

	public final int getState() {
		return state;
	}
	
	public final int getPrevState() {
		return prevState;
	}

	abstract void resetState();

	protected boolean allowsReverse() {
		return true;
	}

	public final void update(LevelBase result, Level world, boolean react, int delta) {
		dispX = 0;
		dispY = 0;
		switch (state) {
		case 0:
		case 2:
			// Gravity feeds dispY only when grounded or airborne; riding a contact object adds
			// none.
			dispY = getGravity();
			break;
		}
		int prevVelY = this.velY;
		if (react) {
			handleInput(result, world);
		}
		switch (state) {
		case 0:
			// While grounded, the displacement loses its component along the surface normal before
			// the hooks run.
			int[] offset = { dispX, dispY };
			resolveBounce(offset);
			dispX = offset[0];
			dispY = offset[1];
			break;
		}
		restrictAccelX();
		restrictAccelY();
		applyInput(react, delta);
		applyAccelY(delta);
		// Velocity is clamped after all hooks. Position then advances by velocity * delta / 1000,
		// so velX 2048 with delta 50 moves 102 units.
		if (velX > maxSpeedX()) {
			velX = maxSpeedX();
		} else if (velX < -maxSpeedX()) {
			velX = -maxSpeedX();
		}
		if (velY > maxSpeedY()) {
			velY = maxSpeedY();
		} else if (velY < -maxSpeedY()) {
			velY = -maxSpeedY();
		}
		prevX = posX;
		prevY = posY;
		posX += velX * delta / 1000;
		posY += velY * delta / 1000;
		if (allowsReverse()) {
			if (lastVelX <= 0 && velX > 0) {
				facingRight = true;
			}
			if (lastVelX >= 0 && velX < 0) {
				facingRight = false;
			}
		}
		lastVelX = velX;
		animate(prevVelY, delta);
		if (timerElapsed >= 0) {
			this.timerElapsed += delta;
			if (this.timerElapsed > 2000) {
				this.flushScoreTick();
			}
		}

		for (int i = 0; i < 10; ++i) {
			if (slotTimers[i] >= 0) {
				slotTimers[i] -= delta;
				// Each slot credits its counter once, on the frame its timer drops below 0.
				if (slotTimers[i] < 0) {
					GameStateManager.addCounter(slotTypes[i], slotValues[i]);
				}
			}
		}
	}

	public final void applyContactOffset() {
		if (contact != null) {
			posX += contact.getDx();
			posY += contact.getDy();
		}
	}

	protected final boolean moveWithCollision(Level world, boolean react) {

		// On a hit, the start point moves to the hit point plus the normal. The remaining
		// displacement, and the velocity when react is set, lose their normal component, and the
		// call repeats until a segment is clear. true means at least one hit.
		if (world.hitTestEdges(this.prevX, this.prevY, this.posX, this.posY, hitResult)) {
			contactNormal[0] = hitResult[2];
			contactNormal[1] = hitResult[3];
			this.prevX = hitResult[0] + contactNormal[0];
			this.prevY = hitResult[1] + contactNormal[1];
			if (react) {
				int[] vel = { velX, velY };
				resolveBounce(vel);
				velX = vel[0];
				velY = vel[1];
			}
			int[] offset = { this.posX - this.prevX, this.posY - this.prevY };
			resolveBounce(offset);
			this.posX = this.prevX + offset[0];
			this.posY = this.prevY + offset[1];
			this.moveWithCollision(world, react);
			return true;
		}
		return false;
	}

	abstract int maxSpeedX();

	abstract int maxSpeedY();

	abstract int getGravity();

	public final void checkBlocked(Level world) {
		boolean moved = moveWithCollision(world, true);
		// Probes from the position back along the last normal; with no surface there and no hit
		// this frame, the actor becomes airborne.
		if (!world.hitTestEdges(this.posX, this.posY, this.posX - contactNormal[0], this.posY - contactNormal[1],
				hitResult) && !moved) {
			setState(2);
		}
	}

	public final void checkLanding(Level world) {
		boolean moved = moveWithCollision(world, true);
		if (moved && !grounded) {
			// Only a nonzero normal y lands the actor; a hit whose normal has zero y leaves it
			// airborne.
			if (hitResult[3] != 0) {
				this.setState(0);
			}
		}
	}

	protected final void setVelocityOnJump(int velX, int velY) {
		this.velX = velX;
		this.velY = velY;
		posY -= 1;

		// Adds the contact object's movement to the take-off position; contact itself is not
		// cleared here.
		if (contact != null) {
			posX += contact.getDx();
			posY += contact.getDy();
		}

		setState(2);
	}

	public final void updateConstraints(Level world, int delta) {
		switch (state) {
		case 1:
			// A riding actor falls off when dead or, with clampToBounds, when posX leaves the
			// contact's left-to-right range.
			if (this.hitPoints <= 0) {
				setState(2);
			} else if (clampToBounds && !(hitPoints <= 0 ? false
					: (posX < contact.getLeft() ? false
							: (posX > contact.getRight() ? false : true)))) {
				setState(2);
			}
			break;
		case 2:
			if (this.hitPoints > 0) {
				if (clampToBounds) {
					// Lands at the hit point plus the normal and stops vertical motion.
					contact = world.hitTestActors(this.prevX, this.prevY, this.posX, this.posY, hitResult);
					if (contact != null) {
						contactNormal[0] = hitResult[2];
						contactNormal[1] = hitResult[3];
						prevX = (this.posX = hitResult[0] + contactNormal[0]);
						prevY = (this.posY = hitResult[1] + contactNormal[1]);
						velY = 0;
						setState(1);
					}
				} else {
					// The test segment is shifted down by delta. On a hit the actor sits delta
					// above the hit point with both velocities zeroed.
					contact = world.hitTestActors(this.prevX, this.prevY + delta, this.posX, this.posY + delta, hitResult);
					if (contact != null) {
						prevX = (this.posX = hitResult[0]);
						prevY = (this.posY = hitResult[1] - delta);
						velY = 0;
						velX = 0;
						setState(1);
					}
				}
			}
			break;
		}
	}

	abstract void applyInput(boolean input, int delta);

	abstract void restrictAccelX();

	abstract void restrictAccelY();

	abstract void applyAccelY(int delta);

	abstract void animate(int prevVelY, int delta);

	public final void clampToWorld(Level world) {
		if (posX < -MIN_X) {
			posX = -MIN_X;
		}
		if (posX > world.getWidth() - (MIN_X + RANGE_X)) {
			posX = world.getWidth() - (MIN_X + RANGE_X);
		}
	}

	abstract void handleInput(LevelBase result, Level world);

	public final void spawnPopup(int value, int type, int x, int y) {
		int slot = 0;
		// Takes the first free slot; with all ten busy, the value is credited at once.
		while (slot < 10 && slotTimers[slot] >= 0) {
			slot++;
		}
		if (slot < 10) {
			slotTimers[slot] = 2000;
			slotValues[slot] = (short) value;
			slotXs[slot] = (short) x;
			slotYs[slot] = (short) y;
			slotTypes[slot] = type;
			// right-aligned four-character label
			int divisor = 3;
			int remainder = value;
			// Digits fill leftward from index 3 and the rest become spaces. 250 gives " 250", more
			// than four digits keeps the last four, and 0 or less shows all spaces.
			while (divisor >= 0 && remainder > 0) {
				slotLabels[(slot << 2) + divisor] = (char) ('0' + remainder % 10);
				remainder /= 10;
				divisor--;
			}
			while (divisor >= 0) {
				slotLabels[(slot << 2) + divisor] = ' ';
				divisor--;
			}
		} else {
			GameStateManager.addCounter(type, value);
		}
	}

	public final void clearPopups() {
		for (int i = 0; i < 10; i++) {
			// Credits every active popup immediately, so clearing loses no value.
			if (slotTimers[i] >= 0) {
				slotTimers[i] = -1;
				GameStateManager.addCounter(slotTypes[i], slotValues[i]);
			}
		}
	}

	abstract char[] buildLabel();

	// ---- public API ------------------------------------------

	public final void paintPopups(Graphics g) {
		for (int i = 0; i < 10; i++) {
			if (slotTimers[i] >= 0) {
				// factor falls from 1024 to 0 as the popup ages and is passed to LevelBase.project
				// for both coordinates.
				int factor = (slotTimers[i] << 10) / 2000;
				int x = LevelBase.project(GameEngine.screenWidth, GameEngine.halfWidth, slotXs[i], factor);
				int y = LevelBase.project(0, GameEngine.screenHeight >> 2, slotYs[i], factor);
				GameStateManager.font.drawCharsClipped(g, slotLabels, i << 2, 4, x, y, 0, 0,
						GameEngine.screenWidth, GameEngine.screenHeight,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

}
