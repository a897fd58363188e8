/*
 * Drives one playable level. The base class calls onStep with numbered load steps that build the
 * world, player, boss, scroller and sprites, then calls onUpdate and paint each frame. Both branch
 * on getResult(): 0 is normal play, and 3, 4 and 5 form an end sequence that only the level 7
 * branch here starts. Level 1 fires cues by elapsed ticks and wins after the last one. Level 7
 * fires cues as boss health falls, then pans a scroller, spawns effects and moves a sprite across
 * the screen before winning.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends LevelBase {
    protected final int getHelpPage() { return 570360360; }

	private GameScreen world;
	private Player2 player;
	private Boss hud;
    private ScrollingSprite scrollingSprite;
    /**
     * Scroller start and end positions for the 2000 ms pan in result 3, fixed on the frame the end
     * sequence begins.
     */
    private int startX;
    private int targetX;
    /**
     * Milliseconds gathered since effects were last spawned in results 4 and 5; a burst fires once
     * it reaches 200.
     */
    private int tickAccum;
	private Sprite banner;    
    private Sprite overlay;
    /**
     * Created only for level 7 at step 35, and dispose unloads resource (67, 0) only when it is
     * non-null.
     */
    private Mover2 sprite;
    private static int SPRITE_OFFSET_X = 30;   // start off-screen left by this many px
    private static int SPRITE_OFFSET_Y = 40;    // vertical position 
    private static int PROGRESS_TOTAL = 5000;  // length of the sprite's pass
    /**
     * Each flag lets its cue fire at most once. For level 1 they track tick thresholds and for
     * level 7 boss health; step 40 clears them all.
     */
    private boolean milestone1Reached;
    private boolean milestone2Reached;
    private boolean milestone3Reached;
    private boolean milestone4Reached;
    private boolean finalUnlocked;

	public LevelScreen(int level) {
		super(level);
	}
	/**
	 * Needs load steps 0, 33 and 36 to have run, because world, player, hud and scrollingSprite
	 * are released without null checks.
	 */
	public final void dispose() {
		super.dispose();
		world.unload();
		world = null;
		player.release();
		player = null;
		hud.release();
		hud = null;
        scrollingSprite.release(); 
        scrollingSprite = null;
		overlay = null;
		banner = null;
		if (sprite != null) {
			sprite = null;
			Init.unload(67, 0);
		}
	}
	/**
	 * The level-specific cases in onStep run from 26 to 41, which is sixteen step numbers.
	 */
	public final int getExtraLoadSteps() { return 16; }

	public final void onStep(int step) {
		// The base class sees every step first, so at step 0 it receives world and player while
		// they are still null.
		super.applyCommand(world, player, step);
		switch (step) {
			case 0:
				world = new GameScreen();
				player = new Player2();
				break;
			case 26:
				player.attachTo(world);
				player.enterMap(world);
				player.arm();
				break;
			case 27:
				break;
			case 28:
				world.setShiftX(0);
				break;
			case 29: {
				handleAction(-1);
				break;
			}
			case 30:
				player.tick(this, world, false, 0);
				world.updateCamera(player.getPosX(), player.getPosY());
				break;
			case 31:
				break;
			case 33:
				hud = new Boss();
				break;
			case 34:
				hud.start(world.getWidth(), player.getPosY());
				break;
			case 35:
				switch (getLevelId()) {
					case 1:
						hud.makeInvincible();
				        setTimeLimit(60000);
						break;
					case 7:
						Init.load(67, 0);
						sprite = new Mover2(67, 0);
				        sprite.setSequence(0, true);
				        sprite.setPosition(-SPRITE_OFFSET_X, SPRITE_OFFSET_Y);
					default:
						break;
				}
				break;
			case 36: {
				scrollingSprite = new ScrollingSprite();
				break;
			}
			case 37: {
				scrollingSprite.init(); 
				break;
			}
        	case 38: {
				overlay = new Sprite(ResourceUtil.loadResource(570556773));
        		break;
        	}
        	case 39: {
				banner = new Sprite(ResourceUtil.loadResource(570556933));
        		break;
        	}
        	case 40: {
				milestone1Reached = false;
				milestone2Reached = false;
				milestone3Reached = false;
				milestone4Reached = false;
				finalUnlocked = false;
        		break;
        	}        		
			case 41:
			    // One update with zero delta, run only after every object above exists, because
			    // onUpdate touches hud and scrollingSprite.
			    onUpdate(0);
				break;
			default:
				return;
		}
	}
	public final void onUpdate(int delta) {
		switch (getResult()) {
		case 0:
			switch (getLevelId()) {
				case 1:
					// All four checks run in every frame, so a first reading of 31000 fires the
					// first two cues in order within one call.
					if (!milestone1Reached && this.getTicks() > 15000) {
						LevelBase.goTo(570360110);
						milestone1Reached = true;
					}
					if (!milestone2Reached && this.getTicks() > 30000) {
						LevelBase.goTo(570360111);
						milestone2Reached = true;
					}
					if (!milestone3Reached && this.getTicks() > 45000) {
						LevelBase.goTo(570360112);
						milestone3Reached = true;
					}
					if (!milestone4Reached && this.getTicks() > 60000) {
						LevelBase.goTo(570360151);
						milestone4Reached = true;
					}
					break;
				case 7:
					// These are exact equality tests, so a health value skipped between frames (3
					// straight to 1) never fires its cue.
					if (!milestone1Reached && this.hud.health() == 3) {
						LevelBase.goTo(570360216);
						milestone1Reached = true;
					}
					if (!milestone2Reached && this.hud.health() == 2) {
						LevelBase.goTo(570360281);
						milestone2Reached = true;
					}
					if (!milestone3Reached && this.hud.health() == 1) {
						LevelBase.goTo(570360346);
						milestone3Reached = true;
					}
					if (!milestone4Reached && this.hud.isFinished()) {
						LevelBase.goTo(570360358);
						milestone4Reached = true;
					}
					// The end sequence starts only once the boss is finished and no dialog marker
					// remains; the rest of case 0 still runs this frame.
					if (!finalUnlocked && milestone4Reached) {
						if (!DialogPlayer.hasMarker()) {
					        setResult(3);         
					        startX = world.getCamX() + (scrollingSprite.getDirectionX() << 10);
					        // screenWidth << 9 is half the screen width times 1024; startX is the
					        // camera offset by the scroller's direction times 1024.
					        targetX = world.getCamX() + (GameEngine.screenWidth << 9);
					        scrollingSprite.setPosition(startX);
					        scrollingSprite.stopMoving();      
							finalUnlocked = true;
						}
					}
					break;
			}

			
			player.tick(this, world, true, delta);
			world.update(this, player, delta);
			hud.updatePhase(this, world, player, delta);
			player.collideWithMap(world, false);
			player.clampToWorld(world);
			player.checkHazard(hud);
			world.updateCamera(player.getPosX(), player.getPosY());
			break;
		case 3: {
		    int elapsed = this.getElapsed();
		    // Over 2000 ms: at elapsed 1000, shiftX is 1000*40/2000 = 20 and the scroller is
		    // halfway from startX to targetX. At 2000 or more, both snap to their end values.
		    if (elapsed >= 2000) {
		        setResult(4);
		        scrollingSprite.setPosition(targetX);
		    	world.setShiftX(40);
		    	// Starting at 200 makes the first frame of result 4 spawn effects, since tickAccum
		    	// plus any delta is already at least 200.
		    	tickAccum = 200;
		    } else {
		        world.setShiftX(elapsed * 40 / 2000);
		        world.updateCamera(player.getPosX(), player.getPosY());
		        scrollingSprite.update(delta);
		        int posX = startX + (elapsed * (targetX - startX) / 2000);
		        scrollingSprite.setPosition(posX);		
		    }
		    break;
		}
        case 4: {
            scrollingSprite.update(delta);
        	world.update(this, player, delta);
            tickAccum += delta;
            if (tickAccum >= 200) {
                scrollingSprite.spawnEffects(world);
                // Resetting to 0 rather than subtracting 200 drops the leftover time, so bursts
                // come at least 200 ms apart.
                tickAccum = 0;
            }
        	if (this.getElapsed() >= 2000) {
        		sprite.setPosition(-SPRITE_OFFSET_X, SPRITE_OFFSET_Y);   
	        	setResult(5);
	        	LevelBase.goTo(570360356);
	    	}
        	break;
        }
        case 5: {
        	scrollingSprite.update(delta);
            world.update(this, player, delta);
            tickAccum += delta;
            if (tickAccum >= 200) {
                scrollingSprite.spawnEffects(world);
                tickAccum = 0;
            }
            // The sprite goes from -30 to screenWidth + 30 over PROGRESS_TOTAL ms. With
            // screenWidth 240 the span is 300, and elapsed 2500 gives -30 + 300*2500/5000 = 120.
            int totalSpanX = GameEngine.screenWidth + (SPRITE_OFFSET_X << 1);
            int posX = -SPRITE_OFFSET_X + (totalSpanX * this.getElapsed() / PROGRESS_TOTAL);
            sprite.setPosition(posX, SPRITE_OFFSET_Y);
            if (this.getElapsed() >= PROGRESS_TOTAL) {
                this.onWin(player);
            }
            break;
        }      		
		}
		switch (this.getResult()) {
			case 0:
				if (player.canRestart()) {
					onFail();
				}
				switch (getLevelId()) {
					case 1:
				 		// Level 1 wins once the 60000-tick cue has fired and no dialog marker is
				 		// left, the same span as the setTimeLimit(60000) call at step 35.
				 		if (this.milestone4Reached) {
							if (!DialogPlayer.hasMarker()) {
					            this.onWin(player);
				 			} 
				 		}
				 		break;
				}
				break;
		}
	}
	public final void paint(Graphics g) {
		switch (getResult()) {
			case 0:
			case 3:
			case 4:
            case 5:
				world.clearScreen(g);
				break;
		}

		// Drawn after clearing but before the background, so everything painted later draws over
		// them. sprite exists here because level 7 is the only branch that sets result 3.
		switch (this.getResult()) {
		case 3:
		case 4:
        case 5: {
        	sprite.paint(g);
			scrollingSprite.paint(g, world.getCamX(), world.getProgressPercent());
			break;
		}
        }
		switch (getResult()) {
			case 0:
			case 3:
			case 4:
            case 5:
				world.updateProgress();
				world.paintBackground(g);
				player.paint(g, world.getViewTileX(), world.getViewTileY());
				hud.paint(g, world.getCamX(), world.getCamY());
				this.world.paintAll(g);
				this.drawBar(g, player.getHitPoints(), 6, true, this.overlay);
				// Level 1 shows the banner with no value plus a timer; every other level shows
				// boss health out of 6.
				switch (getLevelId()) {
					case 1:
						this.drawBar(g, -1, -1, false, this.banner);
						this.drawTimer(g, 0);
						break;
					default:
						this.drawBar(g, hud.health(), 6, false, this.banner);
						break;
				}
				break;
		}
	}
}
