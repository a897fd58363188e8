/*
 * Runs a boss encounter in fixed-point world coordinates of 1024 units per pixel, as a five-state
 * machine advanced by update. State 0 patrols sideways and fires line effects at the target, state
 * 1 tweens along an arc to the opposite edge, state 2 sinks to the floor while spawning area
 * effects, state 3 hands control to an Enemy and state 4 is finished. takeHit claims the next idle
 * sprite; when its animation ends, update lowers remaining, and at zero state 2 begins. initialize
 * must run first, since every other method dereferences the sprites or Enemy it builds.
 */
import javax.microedition.lcdui.Graphics;

public final class MiniGame {
    /**
     * Shots per volley, indexed by remaining - 1, so the first volley (remaining 4) fires one
     * aimed line and the last (remaining 1) fires four spread lines.
     */
    private static final int[] burstCounts = { 4, 3, 1, 1 };
    /**
     * One of 0 to 4; it is assigned only through setState, so each state's entry setup runs.
     */
    private int state;
    /** Current position in world coords. */
    private int posX;
    /**
     * Patrol limits, set to 75 px either side of the map centre (76800 = 75 * 1024).
     */
    private int minX;
    private int maxX;
    private int posY;
    private int topY;
    private int bottomY;
    private int velocityX;
    private Mover2 leadSprite;
    private Mover2[] sprites;
    /**
     * Index of the sprite whose hit animation is playing, or -1 when none is.
     */
    private int activeIndex;
    /**
     * Milliseconds in the current timed phase; it is reset on entering states 0, 1 and 2 and after
     * each volley.
     */
    private int elapsed;
    /**
     * Milliseconds since the last area effect in state 2; it starts at 500 so the first effect
     * spawns on the first update.
     */
    private int effectTimer;
    /** Enemy that takes over in stage mode. */
    private Enemy stage;
    /** Tween keyframes: [fromX, fromY, midX, midY, toX, toY]. */
    private final int[] keyframes = new int[6];
    private int bounceCount;
    /** Flags so each message is sent only once. */
    private boolean firstBounceSent;
    private boolean firstHitSent;
    private boolean secondBounceSent;
    private boolean lastSpriteSent;
    private boolean doneSent;
    /**
     * Hits still needed before the descent, counting down from 4.
     */
    private int remaining;
    public final int getStageX() {
        return stage.getPosX();
    }
    public final void updateFacing(PlayerActor target) {
        stage.activate(target.getPosX() < stage.getPosX());
    }
    /**
     * In state 3 this is the Enemy's hits left out of 12, matching getMaxScore; otherwise it is
     * remaining out of 4.
     */
    public final int getScore() {
        switch (state) {
            case 3:
                return stage.getHitsLeft();
            case 4:
                return 0;
            default:
                return remaining;
        }
    }
    public final int getMaxScore() {
        switch (state) {
            case 3:
            case 4:
                return 12;
            default:
                return 4;
        }
    }
    public final void initialize(SplashScreen map, int floorY) {
        // With (w >> 1) - 76800 and a width of 307200 (300 px), minX is 76800 and maxX is 230400.
        minX = (map.getWidth() >> 1) - 76800;
        maxX = minX + 153600;
        topY = (map.getHeight() >> 1) - 51200;
        velocityX = -51200;
        activeIndex = -1;
        // The arc midpoint is the patrol centre, 60 px below topY in y; minX + maxX is summed
        // before the shift.
        keyframes[2] = minX + maxX >> 1;
        keyframes[3] = topY + 61440;
        keyframes[5] = topY;
        keyframes[1] = topY;
        posX = maxX;
        posY = topY;
        bottomY = floorY;
        firstBounceSent = false;
        firstHitSent = false;
        secondBounceSent = false;
        lastSpriteSent = false;
        doneSent = false;
        // Each Init.load precedes the Mover2 built with the same arguments, and release unloads
        // the same two pairs.
        Init.load(2, 0);
        leadSprite = new Mover2(2, 0);
        Init.load(6, 0);
        sprites = new Mover2[4];
        int index;
        for(index = 0; index < 4; ++index) {
            sprites[index] = new Mover2(6, 0);
            sprites[index].setSequence(0, true);
        }
        // The Enemy starts at maxX, 1 px (1024 units) above the floor, and stays idle until state
        // 3 moves it to posX.
        stage = new Enemy(5, posX, floorY - 1024, 2);
        stage.place(map, null);
        stage.enrage();
        remaining = 4;
        // This must come last, because state 0 setup calls into leadSprite and sprites, which are
        // created above.
        setState(0);
    }
    public final void release() {
        Init.unload(2, 0);
        Init.unload(6, 0);
        leadSprite = null;
        int index;
        for(index = 0; index < 4; ++index) {
            sprites[index] = null;
        }
        sprites = null;
        stage = null;
    }
    private final void setState(final int newState) {
        state = newState;
        switch(state) {
            case 0:
                posY = topY;
                // Three edge crossings end a patrol pass before the arc of state 1.
                bounceCount = 3;
                leadSprite.setSequence(5, true);
                resetSprites();
                elapsed = 0;
                break;
            case 1:
                // The arc runs from the edge the boss moves away from to the other edge; update
                // flips velocityX afterwards so the next patrol heads back.
                if(velocityX > 0) {
                    keyframes[0] = minX;
                    keyframes[4] = maxX;
                }
                else {
                    keyframes[0] = maxX;
                    keyframes[4] = minX;
                }

                elapsed = 0;
                break;
            case 2:
                // This overwrites the arc midpoint in keyframes[2] and [3], which is harmless
                // because states 0 and 1 are never re-entered after state 2.
                keyframes[0] = posX;
                keyframes[1] = posY;
                keyframes[2] = posX;
                keyframes[3] = bottomY;
                elapsed = 0;
                effectTimer = 500;
                break;
            case 3:
                stage.setPosX(posX);
                break;
        }
    }
    private final void resetSprites() {
        leadSprite.reset();
        int index;
        for(index = 0; index < 4; ++index) {
            sprites[index].reset();
        }
    }
    public final void update(final LevelBase level, final SplashScreen map, final PlayerActor target, final int delta) {
        switch(state) {
            case 0:
                elapsed += delta;
                if(elapsed >= 2000) {
                    // remaining is 1 to 4 here, since reaching 0 switches to state 2 before the
                    // next volley.
                    int count = MiniGame.burstCounts[remaining - 1];
                    if(count <= 1) {
                        EffectPool.spawnLine(posX, posY, target.getPosX(), target.getPosY(), 51200);
                    }
                    else {
                        int shot;
                        for(shot = 0; shot < count; ++shot) {
                            // Spreads shots evenly over ±5 cells; with count 3 and a 16-unit cell
                            // the offsets are -80, 0 and 80.
                            int offset = -5 * map.getCellW() + 10 * map.getCellW() * shot / (count - 1);
                            EffectPool.spawnLine(posX, posY, target.getPosX() + offset, target.getPosY(), 51200);
                        }
                    }

                    elapsed = 0;
                }

                // velocityX is in units per second, so 51200 moves 50 px per second; with a delta
                // of 40 ms, posX shifts by 2048.
                posX += velocityX * delta / 1000;
                if(posX > maxX) {
                    velocityX = -51200;
                    --bounceCount;
                }

                if(posX < minX) {
                    velocityX = 51200;
                    --bounceCount;
                }

                // After each pass, firstBounceSent and secondBounceSent send one message on the
                // first pass and another on the second; later passes send none.
                if(bounceCount <= 0) {
                    if(!firstBounceSent) {
                        firstBounceSent = true;
                        LevelBase.goTo(570360170);
                    }
                    else if(!secondBounceSent) {
                        secondBounceSent = true;
                        LevelBase.goTo(570360118);
                    }

                    setState(1);
                }
                break;
            case 1:
                elapsed += delta;
                // The arc takes 4000 ms, 2000 per leg, after which the boss returns to patrol.
                if(elapsed >= 4000) {
                    velocityX = -velocityX;
                    setState(0);
                    break;
                }

                if(elapsed < 2000) {
                    posX = keyframes[0] + (keyframes[2] - keyframes[0]) * elapsed / 2000;
                    posY = keyframes[1] + (keyframes[3] - keyframes[1]) * elapsed / 2000;
                }
                else {
                    int secondHalf = elapsed - 2000;
                    posX = keyframes[2] + (keyframes[4] - keyframes[2]) * secondHalf / 2000;
                    posY = keyframes[3] + (keyframes[5] - keyframes[3]) * secondHalf / 2000;
                }
                break;
            case 2:
                elapsed += delta;
                if(elapsed >= 6000) {
                    setState(3);
                    if(!doneSent) {
                        doneSent = true;
                        LevelBase.goTo(570360183);
                    }
                    break;
                }

                effectTimer += delta;
                if(effectTimer >= 500) {
                    EffectPool.spawnArea(posX - 20480, posY - 56320, posX + 20480, posY, 10);
                    effectTimer = 0;
                }

                // A straight 6000 ms tween from where state 2 began down to bottomY.
                posX = keyframes[0] + (keyframes[2] - keyframes[0]) * elapsed / 6000;
                posY = keyframes[1] + (keyframes[3] - keyframes[1]) * elapsed / 6000;
                break;
            case 3:
                stage.updateState(level, map, target, delta, true);
                if(!stage.isDead()) {
                    // States 3 and 4 return here, so the sprite bookkeeping below runs only in
                    // states 0 to 2.
                    return;
                }

                setState(4);
                return;
            case 4:
                return;
        }

        // Sequence 6 is the lead's reaction started by takeHit; once it finishes, the lead goes
        // back to looping sequence 5.
        if(leadSprite.sequence == 6 && leadSprite.isFinished()) {
            leadSprite.setSequence(5, true);
            resetSprites();
        }

        if(activeIndex >= 0 && sprites[activeIndex].isFinished()) {
            // Moving the finished sprite to sequence 2 takes it off sequence 0, so the next
            // takeHit scan skips it.
            sprites[activeIndex].setSequence(2, true);
            resetSprites();
            --remaining;
            if(remaining <= 0) {
                setState(2);
            }

            activeIndex = -1;
        }

        // Every sprite gets transform 2 while moving right and 0 otherwise.
        int transform = velocityX > 0 ? 2 : 0;
        leadSprite.advance(delta);
        leadSprite.setTransform(transform);
        int index;
        for(index = 0; index < 4; ++index) {
            sprites[index].advance(delta);
            sprites[index].setTransform(transform);
        }
    }
    public final void takeHit(final StageTwoScreen source, final PlayerActor target) {
        // In state 3 hits go to the Enemy, along with whether the target is to its left.
        if(isInStage()) {
            stage.trigger(source, target.getPosX() < stage.getPosX());
            return;
        }

        // Only one hit animation runs at a time, so further hits are ignored until update clears
        // activeIndex.
        if(activeIndex >= 0) {
            return;
        }

        activeIndex = 0;
        // Finds the first sprite still on sequence 0, the value it was set to in initialize.
        while(activeIndex < 4 && sprites[activeIndex].sequence != 0) {
            ++activeIndex;
        }

        sprites[activeIndex].setSequence(3, false);
        leadSprite.setSequence(6, false);
        resetSprites();
        // The first hit sends its message and returns, so the message for the fourth sprite (index
        // 3) can come only from a later hit.
        if(!firstHitSent) {
            firstHitSent = true;
            LevelBase.goTo(570360158);
            return;
        }

        if(lastSpriteSent) {
            return;
        }

        if(activeIndex != 3) {
            return;
        }

        lastSpriteSent = true;
        LevelBase.goTo(570360164);
    }
    public final boolean hitTest(final int left, final int top, final int right, final int bottom) {
        switch(state) {
            case 3: {
                return stage.findAt(left, top, right - left, bottom - top) != null;
            }
            case 4: {
                return false;
            }
            default: {
                // Overlap test against a box 20 px either side of posX, reaching from 55 px below
                // posY in y to 20 px above it.
                if(left > posX + 20480) {
                    return false;
                }

                if(right < posX - 20480) {
                    return false;
                }

                if(top > posY + 20480) {
                    return false;
                }

                return bottom >= posY - 56320;
            }
        }
    }
    public final boolean isIdle() {
        switch(state) {
            case 0: 
            case 2: 
            case 4: {
                return false;
            }
            case 3: {
                return !stage.isInvulnerable();
            }
            default: {
                // Reached only in state 1, which is idle while no hit animation is running.
                return activeIndex < 0;
            }
        }
    }
    public final boolean isDone() {
        return state == 4;
    }
    public final boolean isInStage() {
        switch(state) {
            case 3: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    public final void paint(final Graphics g, final int cameraX, final int cameraY) {
        switch(state) {
            case 3: {
                stage.paint(g, cameraX, cameraY);
                return;
            }
            case 4: {
                return;
            }
            default: {
                // The subtraction happens before the shift, which turns world units into pixels.
                int screenX = posX - cameraX >> 10;
                int screenY = posY - cameraY >> 10;
                leadSprite.paintAt(g, screenX, screenY);
                int index;
                for(index = 0; index < 4; ++index) {
                    sprites[index].paintAt(g, screenX, screenY);
                    if(velocityX > 0) {
                        // Each following sprite is drawn 5 px further behind, on the side opposite
                        // to the direction of travel.
                        screenX -= 5;
                    }
                    else {
                        screenX += 5;
                    }
                }

                return;
            }
        }
    }
}
