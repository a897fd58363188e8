import javax.microedition.lcdui.Graphics;

/**
 * Scene in which the player races a rival along a horizontal track.
 */
public final class RaceScene extends LevelBase {
	private GameScreen track;		/* Tile based map. */
	private Player2 kart;				/* Player. */
	private RivalCar rival;					/* Representation of rival. */
	private Camera progress;				/* Camera used to show rival progress. */
	private boolean nearLeader;			/* Whether or not the rival is no more than 300 behind the player. */
	private Sprite playerMarker;
	private Sprite cameraMarker;
	private Sprite boostBanner;
	private Sprite progressBackground;
	private Sprite goalMarker;
	private int goalProgress;
	
	private int countdown = 400;		/* Blink timer, restarts at 400. */

	private int targetX, targetY;		/* Intro target shift. */
	private int startZ, endZ;		/* Intro rival start and end position. */

	/**
	 * Shared by all instances to avoid allocating per frame; its contents are only meaningful
	 * within one drawFlash call.
	 */
	private static final int[] triangleBuffer = new int[8];		/* Used to store points to draw flash screen. */
	/* Set when objects of kind 11 or 2 are shown or hidden. */
	private boolean kind11Shown;
	private boolean kind2Shown;
	private boolean kind11Hidden;
	private boolean kind2Hidden;
	private int stage;				/* Current stage. */
	private int startX;
	private int endX, endY;				/* Flash end point. */
	private int fromX, fromY;		/* Used to calculate flash screen start points. */
	private int curX, curY;			/* Used to calculate flash screen end points. */
	private int curRadius;			/* Width of the flash at its end point. */
	private int stageTime;			/* Time since started active stage. */

	private static final int[] rivalScreenPos = new int[2];	/* Stores the rival's screen position. */
	private boolean warnedAhead;
	private boolean passedOne;		/* Whether or not the first progress point was passed. */
	private boolean passedTwo;		/* Whether or not the second progress point was passed. */
	private boolean passedThree;
	private boolean passedFour;	
	
	protected final int getHelpPage() {
		return 570360360;
	}
	/**
	 * Create a new race scene with a given level id.
	 * 
	 * @param level_id
	 *			  Id of the level to load.
	 */
	public RaceScene(int level_id) {
		super(level_id);
		
	}

	/**
	 * Nullifies all objects and dereferences all sprites used by this class.
	 */
	public final void dispose() {
		// All four of track, kart, rival and progress must have been built by onStep before this
		// runs, or the calls below throw.
		super.dispose();
		track.unload();
		track = null;
		kart.release();
		kart = null;
		rival.release();
		rival = null;
		progress.dispose();
		progress = null;
		playerMarker = null;
		cameraMarker = null;
		progressBackground = null;
		boostBanner = null;
		goalMarker = null;
	}

	/**
	 * Returns the base height used in this level.
	 */
	public final int getExtraLoadSteps() {
		return 18;
	}
	/**
	 * Builds the level based on a sequence command transmitted via the id.
	 * 
	 * @param command
	 *			  Command to be built.
	 */
	public final void onStep(int command) {
		// The base command runs before this switch, so on command 0 it still sees track and kart
		// as they were before this call. Commands must arrive in order: 26 and 41 need 0, 29 needs
		// 28, and 31 needs 0 and 30.
		super.applyCommand(track, kart, command);
		
		switch (command) {
			case 0:
				/*
				 * Create a new game screen and player objects.
				 */
				track = new GameScreen();
				kart = new Player2();
				break;
			case 26:
				/*
				 * Associates player with game screen.
				 */
				kart.attachTo(track);
				break;
			case 27:
				/*
				 * Set the player score.
				 */
				kart.setTarget(getLevelId() == 0 ? 10 : -1);
				break;
			case 28:
				if (getLevelId() == 8) {
					rival = new ProgressBar();
				} else {
					rival = new ScrollingSprite();
				}
				break;
			case 29:
				/*
				 * Initialise the rival.
				 */
				rival.init();
				break;
			case 30:
				/*
				 * Create a new camera for the progress camera.
				 */
				progress = new Camera();
				break;
			case 31:
				/*
				 * Associates camera with game screen.
				 */
				progress.follow(track.findSpecialSprite());
				break;
			case 32:
				switch (getLevelId()) {
					case 12:
						rival.active = false;
						progress.stop();
						progress.setX(track.getStartX() << 1);
						kart.burst();
						kart.pause();
						break;	
				}
				break;
			case 33:
				/*
				 * Used to skip a command.
				 */
				break;
			case 34:
				/*
				 * Loads the player's progress marker.
				 */
				playerMarker = new Sprite(ResourceUtil.loadResource(570556764));
				break;
			case 35:
				/*
				 * Loads the progress camera's marker.
				 */
				cameraMarker = new Sprite(ResourceUtil.loadResource(570556948));
				break;
			case 36:
				/*
				 * Loads the progress bar background.
				 */
				progressBackground = new Sprite(ResourceUtil.loadResource(570556734));
				break;
			case 37:
				boostBanner = new Sprite(ResourceUtil.loadResource(570556703));
				break;
			case 38:
				goalMarker = new Sprite(ResourceUtil.loadResource(570556841));
				break;
			case 39:
				/*
				 * Reset the flags set by shown or hidden objects.
				 */
				kind11Hidden = false;
				kind2Hidden = false;
				kind11Shown = false;
				kind2Shown = false;
				break;
			case 40:
				handleAction(-1);
				break;
			case 41:
				kart.tick(this, track, false, 0);
				track.updateCamera(kart.getPosX(), kart.getPosY());
				break;
			case 42:
				/*
				 * Reset the progress flags.
				 */
				warnedAhead = false;
				passedOne = false;
				passedTwo = false;
				passedThree = false;
				passedFour = false;
				break;
			case 43:
				onUpdate(0);
				break;
		}
	}

	/**
	 * Called when an object is shown.
	 * 
	 * @param e
	 *			  Object that is shown.
	 */
	public final void onShow(Enemy e) {
		switch (e.getKind()) {
			case 2:
				kind2Shown = true;
				break;
			case 11:
				kind11Shown = true;
				break;
		}
	}

	public final void onHide(Enemy e) {
		switch (e.getKind()) {
			case 2:
				kind2Hidden = true;
				break;
			case 11:
				kind11Hidden = true;
				break;
		}
	}
	
	/**
	 * Checks if and how the game has completed.
	 */
	private final void checkFinish() {
		switch (getResult()) {
			case 0:
				/*
				 * Determine how far the rival is ahead or behind the player.
				 */
				int distance = (rival.getPosition() - track.getCamX()) >> 10;
				nearLeader = distance >= -300;
				if (distance >= 20) {
					/*
					 * The rival got ahead of the player, initialise the intro sequence.
					 */
					targetX = GameEngine.screenWidth - 15 - track.getViewTileX();
					targetY = GameEngine.screenHeight - 15 - track.getViewTileY();
					startZ = rival.getPosition();
					// The rival is moved back by the same pixel count the view is shifted,
					// converted back to fixed point, so it keeps its place on screen during the
					// intro.
					endZ = startZ - (targetX << 10);
					setResult(3);
					switch (getLevelId()) {
						case 8:
							LevelBase.goTo(570360336);
							break;
					}
				} else {
					/*
					 * Check for reaching the end of the track.
					 */
					if (kart.getPosX() >= track.getWidth()) {
						switch (getLevelId()) {
							case 0:
								if (kart.getScoreAccum() < 10) {
									showMessage(Strings.getString(570360185));/* Label to player that collection is required. */
								} else {
									onWin(kart);
								}
								break;
						}
					}
					if (kart.canRestart()) {
						onFail();
					}
					if (kind11Hidden) {
						/*
						 * Level completed.
						 */
						onWin(kart);
					}
					if (kind2Hidden) {
						// The rival is placed one screen width behind the progress camera, and the
						// view shift targetX covers the rest of that gap.
						int dist = (progress.getX() - track.getCamX()) >> 10;
						targetX = GameEngine.screenWidth - dist;
						dist -= GameEngine.screenWidth;
						rival.setPosition((dist << 10) +track.getCamX());
						track.updateCamera(kart.getPosX(), kart.getPosY());
						rival.stopMoving();
						progress.unfollow();
						setResult(5);
					}
					switch (getLevelId()) {
						case 12:
							// Level 12 wins on the first check in which hasMarker returns false.
							if (!DialogPlayer.hasMarker()) {
								onWin(kart);
							}							
							break;	
					}
				}
				break;
			case 4:
				if (stage == 3) {
						switch (getLevelId()) {
							case 8:
								if (!DialogPlayer.hasMarker()) {
									onWin(kart);
								}
								break;
							// In stage 3, every level except 8 fails.
							default: onFail();
						}
				}
				break;
			case 6:
				// 35 << 10 is 35 pixels in fixed point; the level is won once the rival is within
				// that distance behind the progress camera.
				if (rival.getPosition() > (progress.getX() - (35 << 10))) {
					onWin(kart);
				}
				break;
			case 3:
				break;
		}
	}

	/**
	 * Animates the object, game entities such as enemies, and bonuses.
	 * 
	 * @param ms
	 *			  Time that has passed since the last update.
	 */
	public final void onUpdate(int ms) {
		/* Countdown */
		countdown -= ms;
		// One blink cycle lasts 400 ms and callers treat countdown < 200 as the visible half. A
		// frame longer than 400 ms restarts the cycle instead of carrying the remainder.
		if (countdown < 0) {
			countdown = 400;
		}
		switch (getResult()) {
			case 0:
				switch (getLevelId()) {
					case 0:
						// Each passed flag makes its trigger fire only once until command 42
						// clears it. The thresholds are percentages of the track width.
						if (!passedOne && (kart.getPosX() > ((33 * track.getWidth()) / 100))) {
							passedOne = true;
							rival.accelerate();
							LevelBase.goTo(570360152);
						}
						if (!passedTwo && (kart.getPosX() > ((50 * track.getWidth()) / 100))) {
							passedTwo = true;
							rival.accelerate();
							LevelBase.goTo(570360145);
						}
						if (!passedThree && (kart.getPosX() > ((85 * track.getWidth()) / 100))) {
							passedThree = true;
							LevelBase.goTo(570360115);
						}
						break;
					case 3:
						if (!passedTwo && (kart.getPosX() > ((50 * track.getWidth()) / 100))) {
							passedTwo = true;
							rival.accelerate();
							LevelBase.goTo(570360227);
						}
						if (!passedThree && (kart.getPosX() > ((65 * track.getWidth()) / 100))) {
							passedThree = true;
							rival.accelerate();
							LevelBase.goTo(570360234);
						}
						if (!passedFour && (kart.getPosX() > ((85 * track.getWidth()) / 100))) {
							passedFour = true;
							LevelBase.goTo(570360219);
						}
						break;
					case 5:
						if (!passedOne && (kart.getPosX() > ((25 * track.getWidth()) / 100))) {
							passedOne = true;
							LevelBase.goTo(570360166);
						}
						if (!passedTwo && (kart.getPosX() > ((50 * track.getWidth()) / 100))) {
							passedTwo = true;
							LevelBase.goTo(570360235);
						}
						if (!passedThree && (kart.getPosX() > ((75 * track.getWidth()) / 100))) {
							passedThree = true;
							LevelBase.goTo(570360223);
						}
						if (!passedFour && (kart.getPosX() > ((95 * track.getWidth()) / 100))) {
							passedFour = true;
							LevelBase.goTo(570360307);
							kart.makeGoalGrabbable();
							// Scaled to the 0..128 range of the progress bar. For example, a prop
							// at half the track width gives 64.
							goalProgress = (track.findNearestProp(11).getPosX() << 7) / track.getWidth();
						}
						break;
					case 8:
						if (!passedOne && (kart.getPosX() > ((33 * track.getWidth()) / 100))) {
							passedOne = true;
							rival.accelerate();
						} 
						if (!passedTwo && (kart.getPosX() > ((66 * track.getWidth()) / 100))) {
							passedTwo = true;
							rival.accelerate();
						}
						if (!warnedAhead) {
							// Fires once, when the rival's screen x rises above -20.
							rival.getScreenPoint(rivalScreenPos, track.getCamX(), 0);
							if (rivalScreenPos[0] > -20) {
								LevelBase.goTo(570360117);
								warnedAhead = true;
							}
						}
						break;
				}
				switch (getLevelId()) {
					case 12:
						kart.tick(this, track, false, ms);
						break;
					default:
						// The player gets full control (true) only while no object of kind 11 or 2
						// has been shown or hidden.
						if (!kind11Shown && !kind11Hidden && !kind2Shown && !kind2Hidden) {
							kart.tick(this, track, true, ms);
						} else {
							kart.tick(this, track, false, ms);
						}
				}
				switch (getLevelId()) {
					case 3:
					case 5:
						kart.clampToWorld(track);
						break;
				}
				track.update(this, kart, ms);
				rival.update(ms);
				progress.update(rival.getPosition(), ms);
				kart.collideWithMap(track, false);
				kart.onCollide(track);
				kart.collectPickups(this);
				kart.interact(track);
				kart.applyContactOffset();
				if (!kart.isGrounded()) {
					// Constraints are updated only while the kart is not grounded.
					kart.updateConstraints(track, -38400);
				}
				track.updateCamera(kart.getPosX(), kart.getPosY());
				break;
			case 3:
				int elapsed_time = getElapsed();
				/* Intro. */
				if (elapsed_time >= 700) {
					/*
					 * End intro sequence. For sprite movement set positions.
					 */
					track.setShiftX(targetX);
					track.setShiftY(targetY);
					rival.setPosition(endZ);
					track.updateCamera(kart.getPosX(), kart.getPosY());
					rival.getScreenPoint(rivalScreenPos, track.getCamX(), track.getProgressPercent());
					fromX = rivalScreenPos[0];
					fromY = rivalScreenPos[1];
					// The flash tip starts 5 pixels beyond the right edge of the screen at y 0.
					curX = startX = GameEngine.screenWidth + 5;
					curY = 0;
					endX = track.getViewTileX();
					endY = track.getViewTileY() - 20;
					// The end point is mirrored past the view point, so the flash runs through it
					// and on as far again. For example, a from x of 40 and a view x of 100 give an
					// end x of 160.
					int delx = endX - fromX;
					int dely = endY - fromY;
					endX = endX + delx;
					endY = endY + dely;
					curRadius = 5;
					SoundPlayer.play(0, true);
					setStage(0);
					setResult(4);
				} else {
					// Linear over 700 ms. At 350 ms the view is shifted by half of targetX and the
					// rival has moved half way from startZ to endZ.
					track.setShiftX((targetX * elapsed_time) / 700);
					track.setShiftY((targetY * elapsed_time) / 700);
					rival.setPosition(startZ + (((endZ - startZ) * elapsed_time) / 700));
					track.updateCamera(kart.getPosX(), kart.getPosY());
					track.update(this, kart, ms);
				}
				break;
			case 4:
				/* Flash. */
				track.update(this, kart, ms);
				stageTime += ms;
				switch (stage) {
					case 0:
						// Stage 0 moves the tip to the end point over 600 ms, stage 1 widens the
						// end from 5 to 75 over 500 ms, stage 2 waits 2000 ms, and stage 3 is left
						// to checkFinish.
						curX = startX + (((endX - startX) * stageTime) / 600);
						curY = (endY * stageTime) / 600;
						if (stageTime >= 600) {
							curX = endX;
							curY = endY;
							track.resetObstacles();
							setStage(1);
						}
						// Each stage returns after checkFinish, so the checkFinish at the end of
						// onUpdate is not run a second time in this state.
						checkFinish();
						return;
					case 1:
						curRadius = 5 + (70 * stageTime / 500);
						if (stageTime >= 500) {
							curRadius = 75;
							kart.beginSlide();
							setStage(2);
						}
						checkFinish();
						return;
					case 2:
						// Stage 3 matches no case below and reaches the checkFinish after the
						// switch.
						if (stageTime >= 2000) {
							setStage(3);
						}
						kart.moveAnim(ms);
						checkFinish();
						return;
				}
				checkFinish();
				return;
			case 5:
				/* Scroll the view back. */
				elapsed_time = getElapsed();
				if (elapsed_time >= 2000) {
					track.setShiftX(targetX);
					setResult(6);
				}
				kart.tick(this, track, false, ms);
				track.update(this, kart, ms);
				// Math.min makes the last frame use exactly targetX, which is why result 6 can be
				// set above before this line runs.
				track.setShiftX((targetX * Math.min(elapsed_time, 2000)) / 2000);
				track.updateCamera(kart.getPosX(), kart.getPosY());
				break;
			case 6:
				kart.tick(this, track, false, ms);
				track.update(this, kart, ms);				
				rival.update(ms);
				progress.update(-1, ms);
				break;
		}
		checkFinish();
	}
	
	/**
	 * Draws the progress of the player in relation to other elements.
	 * 
	 * @param g
	 *			  Graphics used for rendering.
	 * @param carBanner
	 *			  Marker drawn at the rival's progress, or null for none.
	 */
	private final void drawProgressBar(Graphics g, Sprite carBanner) {
		// Progress on a 0..128 scale, computed in whole pixels. The track must be at least 1024
		// units wide, or the divisor is zero.
		int playerProgress = ((kart.getPosX() >> 10) * 128) / (track.getWidth() >> 10);
		int carProgress = ((rival.getPosition() >> 10) * 128) / (track.getWidth() >> 10);
		int finishProgress = ((progress.getX() >> 10) * 128) / (track.getWidth() >> 10);
		progressBackground.draw(g, 0, 0);
		
		cameraMarker.drawFrame(g, finishProgress, 11, 33, 0);
		playerMarker.drawFrame(g, playerProgress, 11, 33, 0);
		if (carBanner != null) {
			carBanner.drawFrame(g, carProgress, 11, 33, 0);
		}
		switch (getLevelId()) {
			case 5:
				if (passedFour
								&& countdown < 200) {
					goalMarker.drawFrame(g, goalProgress, 11, 33, 0);
				}
				break;
		}
				
	}

	/**
	 * Draws the flash from the start point to the end point as layered
	 * quads, from a wide blue one to a narrow white one.
	 */
	private static void drawFlash(Graphics g, int fromX, int fromY, int toX, int toY, int radius) {
		for (int step = 10; step >= 1; step--) {
			// Step 10 draws the widest quad in pure blue. Red and green rise together to white at
			// step 1, which is drawn last and narrowest, on top.
			int shade = 255 * (10 - step) / 9;
			// The start width runs from 5 down to 0, while the end width scales the radius by step
			// / 10.
			int startWidth = step * 5 / 10;
			int endWidth = radius * step / 10;
			g.setColor((shade << 16) + (shade << 8) + 255);
			/* Normal of the line, used to widen it on both sides. */
			int[] normal = new int[] { toY - fromY, -(toX - fromX) };
			int length = TrigMath.vectorLength(normal);
			// A zero-length line cannot be normalised, so all four corners collapse onto the line
			// itself to avoid dividing by zero.
			if (length < 1) {
				triangleBuffer[4] = fromX;
				triangleBuffer[0] = fromX;
				triangleBuffer[5] = fromY;
				triangleBuffer[1] = fromY;
				triangleBuffer[6] = toX;
				triangleBuffer[2] = toX;
				triangleBuffer[7] = toY;
				triangleBuffer[3] = toY;
			} else {
				// Dividing by length makes the normal unit length, and halving it puts half the
				// width on each side of the line.
				int startDx = normal[0] * startWidth / length / 2;
				int startDy = normal[1] * startWidth / length / 2;
				int endDx = normal[0] * endWidth / length / 2;
				int endDy = normal[1] * endWidth / length / 2;
				triangleBuffer[0] = fromX + startDx;
				triangleBuffer[1] = fromY + startDy;
				triangleBuffer[2] = toX + endDx;
				triangleBuffer[3] = toY + endDy;
				triangleBuffer[4] = fromX - startDx;
				triangleBuffer[5] = fromY - startDy;
				triangleBuffer[6] = toX - endDx;
				triangleBuffer[7] = toY - endDy;
			}
			// The two triangles share the diagonal from the first start corner to the second end
			// corner and together fill the quad.
			g.fillTriangle(triangleBuffer[0], triangleBuffer[1], triangleBuffer[4], triangleBuffer[5], triangleBuffer[6], triangleBuffer[7]);
			g.fillTriangle(triangleBuffer[0], triangleBuffer[1], triangleBuffer[6], triangleBuffer[7], triangleBuffer[2], triangleBuffer[3]);
		}
	}

	/**
	 * Paints the scene. Draws the map, player, bonus, enemies, and sprites if
	 * required.
	 * 
	 * @param g
	 *			  Graphics used for rendering.
	 */
	public final void paint(Graphics g) {
		switch (getResult()) {
			case 0:
			case 5:
			case 6:
				/* Draw in game. */
				GameScreen.clearScreen(g);
				progress.paint(g, track.getCamX(), track.getProgressPercent());
				rival.paint(g, track.getCamX(), track.getProgressPercent());
				track.updateProgress();
				track.paintBackground(g);
				track.paintProps(g);
				kart.paint(g, track.getViewTileX(), track.getViewTileY());
				kart.paintBonuses(g, track.getCamX(), track.getCamY());
				track.paintAll(g);
				switch (getLevelId()) {
					case 12:
						// Level 12 draws no progress bar or HUD.
						return;
					default:
						if (nearLeader && countdown < 200) {
							drawProgressBar(g, null);
						} else {
							drawProgressBar(g, rival.marker);
						}

						drawDots(g, kart.getHitPoints(), 13);

						drawHud(g, kart, 13, boostBanner);
						return;
				}
			// The intro and flash states fall through to the shared prop and kart drawing below,
			// while the in-game states return after drawing their own.
			case 3:
				/* Draw intro. */
				GameScreen.clearScreen(g);
				rival.paint(g, track.getCamX(), track.getProgressPercent());
				progress.paint(g, track.getCamX(),
						track.getProgressPercent());
				track.updateProgress();
				track.paintBackground(g);
				break;
			case 4:
				GameScreen.clearScreen(g);
				rival.paint(g, track.getCamX(), track.getProgressPercent());
				progress.paint(g, track.getCamX(), track.getProgressPercent());
				track.updateProgress();
				track.paintBackground(g);
				drawFlash(g, fromX, fromY, curX, curY, curRadius);
				break;
			default:
				return;
		}
		track.paintProps(g);
		kart.paint(g, track.getViewTileX(), track.getViewTileY());
		track.paintAll(g);
	}

	/**
	 * Resetting stageTime makes each stage time itself from zero.
	 */
	private final void setStage(int s) {
		stage = s;
		stageTime = 0;
	}
	
	public final void onTriggerPoint(int pointType) {
		switch (getLevelId()) { 
			case 0:
				switch (pointType) {
					case 100:
						LevelBase.goTo(570360210);
						break;
				}
				break;
			case 3:
				switch (pointType) {
					case 102:
						LevelBase.goTo(570360267);
						break;
					case 100:
						if (!kart.isCarrying()) {
							LevelBase.goTo(570360149);
						}
						break;
				}
				break;
		}
	}
}
