import javax.microedition.lcdui.Graphics;

/**
 * Player character: movement, climbing, dashing, animation, collisions,
 * combo scoring and the bonus display.
 */
public final class Player2 extends Mover
{
    /** Maximum horizontal speed. */
    public static int topSpeed = 51200;

    /** Jump initial vertical velocity. */
    private static int jumpSpeed = 117760;

    /** Walking speed threshold (1/3 of topSpeed). */
    private static final int walkThreshold = topSpeed / 3;

    /** Running speed threshold (equal to topSpeed). */
    private static final int runThreshold = topSpeed;

    /** Horizontal velocity of the hop off the top of a climbed wall. */
    private static int wallHopX = 25600;

    /** Vertical velocity of the hop off the top of a climbed wall. */
    private static int wallHopY = 117760;

    /** Horizontal velocity of a jump out of state 1. */
    private static int bounceX = 51200;

    /** Normal horizontal acceleration. */
    private static int groundAccel = 35840;

    /** Horizontal acceleration when moving against the current velocity. */
    private static int turnAccel = 102400;

    /** Horizontal acceleration in the air. */
    private static int airAccel = 204800;

    /** Horizontal deceleration when no input is held. */
    private static int deceleration = 51200;

    /** Maximum downward velocity. */
    private static int gravity = 256000;

    /** Vertical speed while climbing a wall. */
    private static int climbSpeed = 23040;

    /** Horizontal speed of a dash. */
    private static int dashSpeed = topSpeed;

    /** Duration of a dash (ms). */
    private static int dashDuration = 500;

    /** Cooldown between dashes (ms). */
    private static int dashCooldown = 1000;

    /** Remaining dash time in ms. */
    private int dashTimer;

    /** Remaining dash cooldown in ms. */
    private int cooldownTimer;

    /** Whether dashing is enabled. */
    private boolean armed;

    /** Whether map collision is suspended after hopping off a wall. */
    private boolean hoppingOffWall;

    /** Remaining time of the speed-up effect in ms. */
    private int boostTimer;

    /** Index of the last platform counted for the combo. */
    private int lastComboLane;

    /** Index of the platform landed on. */
    private int currentLane;

    /** Bonus sprites shown in a row (20 slots). */
    private Mover2[] bonusSprites;

    /** Number of bonuses waiting to be shown. */
    private int pendingBonuses;

    /** Remaining display time of the bonus row in ms. */
    private int bonusTimer;

    /** Number of bonus sprites currently displayed. */
    private int bonusCount;

    /** Fixed-point X position of the bonus row. */
    private int bonusX;

    /** Fixed-point Y position of the bonus row. */
    private int bonusY;

    /** Whether the bonus display timer is frozen. */
    private boolean paused;

    /** Set when a kind 4 object is collected; consumed by a kind 2 object. */
    private boolean carrying;

    /** Whether kind 11 objects can be collected. */
    private boolean goalGrabbable;

    /** Consecutive-platform combo count. */
    private int comboCount;

    /** Accumulated combo score to apply this tick. */
    private int comboScore;

    /** Whether the label shows two numbers ("00-00") rather than "x00". */
    private boolean hasTarget;

    /** Label buffers: "00-00" and "x00". */
    private final char[] scoreDigits = {'0', '0', '-', '0', '0'};
    /**
     * Both buffers are reused and returned by buildLabel, so a caller sees the next rebuild in the
     * same array.
     */
    private final char[] scoreDigitsAlt = {'x', '0', '0'};

    /** The player's own sprite. */
    private Mover2 playerSprite;

    // --------------------------------------------------------
    //  Overrides
    // --------------------------------------------------------

    protected final int maxSpeedX()
    {
        return topSpeed;
    }

    protected final int maxSpeedY()
    {
        return jumpSpeed;
    }

    protected final int getGravity()
    {
        return gravity;
    }

    /** Freezes the bonus display timer. */
    public final void pause()
    {
        paused = true;
    }

    /** Queues a burst of six bonuses. */
    public final void burst()
    {
        pendingBonuses = 6;
    }

    /** Returns whether a kind 4 object is being carried. */
    public final boolean isCarrying()
    {
        return carrying;
    }

    /** Allows collecting kind 11 objects. */
    public final void makeGoalGrabbable()
    {
        goalGrabbable = true;
    }

    // --------------------------------------------------------
    //  Constructor
    // --------------------------------------------------------

    public Player2()
    {
        // Hitbox: 10 px wide centred on posX, 32.5 px tall ending at posY.
        super(false);
        MIN_X = -5120;
        MIN_Y = -33280;
        RANGE_X = 10240;
        RANGE_Y = 33280;
    }

    // --------------------------------------------------------
    //  Animation
    // --------------------------------------------------------

    /**
     * Set animation. Does not override death or pre-death sequences
     * unless they have finished.
     */
    private void playAnim(int anim, boolean restart)
    {
        // While sequence 12 plays, every request is dropped. When it ends it moves on to 13 only
        // if hit points remain, so with none left it stays on 12.
        switch (playerSprite.sequence)
        {
            case 12:
                if (playerSprite.isFinished() && getHitPoints() > 0)
                {
                    playerSprite.setSequence(13, false);
                }
                return;
            // Sequence 13 blocks other sequences until it has finished.
            case 13:
                if (!playerSprite.isFinished())
                {
                    return;
                }
                break;
        }
        playerSprite.setSequence(anim, restart);
    }

    /** True if currently playing a death animation. */
    public final boolean isDying()
    {
        switch (playerSprite.sequence)
        {
            case 12:
            case 13: return true;
        }
        return false;
    }

    /** Set the second number of the label; zero or less hides it. */
    public final void setTarget(int target)
    {
        if (target > 0)
        {
            // Two digits only, e.g. 7 gives "07".
            scoreDigits[3] = (char) ('0' + target / 10);
            scoreDigits[4] = (char) ('0' + target % 10);
            hasTarget = true;
        }
        else
        {
            hasTarget = false;
        }
    }

    /** Build and return the label. */
    public final char[] buildLabel()
    {
        int s = getScoreAccum();
        if (hasTarget)
        {
            // Same two-digit split, e.g. 37 gives "37-" followed by the target digits.
            scoreDigits[0] = (char) ('0' + s / 10);
            scoreDigits[1] = (char) ('0' + s % 10);
            return scoreDigits;
        }
        scoreDigitsAlt[1] = (char) ('0' + s / 10);
        scoreDigitsAlt[2] = (char) ('0' + s % 10);
        return scoreDigitsAlt;
    }

    /** True if no hit points are left and the death sequence is over. */
    public final boolean canRestart()
    {
        if (getHitPoints() > 0)
        {
            return false;
        }
        // Restart is allowed only in states 0 or 3, and only once any sequence 12 has finished.
        switch (getState())
        {
            case 0:
            case 3:
                if (playerSprite.sequence == 12 && !playerSprite.isFinished())
                {
                    return false;
                }
                return true;
        }
        return false;
    }

    /** Called when state changes; updates animation accordingly. */
    protected final void setState(int state)
    {
        super.setState(state);
        switch (state)
        {
            case 2:
                // Clears the ground normal so a slope no longer steers movement in the air.
                // Sequence 5 is used while rising (velY < 0), 6 while falling.
                contactNormal[0] = contactNormal[1] = 0;
                playAnim(velY < 0 ? 5 : 6, true);
                return;
            case 4:
                contactNormal[0] = contactNormal[1] = 0;
                setGrounded(false);
                playAnim(4, true);
                return;
            case 1:
                hoppingOffWall = false;
                playAnim(14, true);
                return;
            case 0:
                // Touching state 0 breaks the platform combo.
                comboCount = 0;
                updateAnimation(true);
                return;
            case 3:
                // A combo step counts only when landing on a different lane than the last counted
                // one. For example, the third new lane gives comboCount 3 and comboScore 30; tick
                // turns this into popups.
                if (lastComboLane != currentLane)
                {
                    comboCount++;
                    lastComboLane = currentLane;
                    comboScore = comboCount * 10;
                }
                setGrounded(true);
                updateAnimation(true);
                return;
            case 5:
                // State 5 halts the player while the one-shot sequence 8 plays; animate leaves it
                // once that sequence finishes.
                velX = velY = 0;
                playAnim(8, false);
                return;
        }
    }

    /** Release sprites. */
    public final void release()
    {
        super.release();
        playerSprite = null;
        // All 20 slots created in resetState are cleared before resources 0 and 22 are unloaded.
        for (int i = 0; i < 20; i++)
        {
            bonusSprites[i] = null;
        }
        bonusSprites = null;
        Init.unload(0, 0);
        Init.unload(22, 0);
    }

    /** Loads the player and bonus sprites. */
    public final void resetState()
    {
        // Each resource is loaded before any Mover2 is built from it. bonusCount indexes these 20
        // slots, so it must not exceed 20.
        Init.load(0, 0);
        playerSprite = new Mover2(0, 0);
        playAnim(7, true);

        Init.load(22, 0);
        bonusSprites = new Mover2[20];
        for (int i = 0; i < 20; i++)
        {
            bonusSprites[i] = new Mover2(22, 0);
        }
    }

    /** Re-initialize timers and flags on attach. */
    public final void attachTo(Level level)
    {
        super.attachTo(level);
        cooldownTimer = 0;
        dashTimer = 0;
        armed = false;
        hoppingOffWall = false;
        pendingBonuses = 0;
        paused = false;
        carrying = false;
        goalGrabbable = false;
        bonusTimer = 0;
        // -1 makes the first landing count toward the combo, for any lane index other than -1.
        lastComboLane = -1;
        comboCount = 0;
        comboScore = 0;
    }

    /** Enable dashing. */
    public final void arm()
    {
        armed = true;
    }

    /** Places the player at the screen's height and lets it settle onto the map. */
    public final void enterMap(GameScreen screen)
    {
        posY = screen.getHeight();
        setState(2);
        collideWithMap(screen, true);
        // If the settling pass found nothing to land on, the vertical move is undone.
        if (getState() == 2)
        {
            posY = prevY;
        }
    }

    /** Turns the player sprite and plays sequence 16. */
    public final void beginSlide()
    {
        playerSprite.setTransform(2);
        playAnim(16, true);
    }

    // --------------------------------------------------------
    //  Animation state selection
    // --------------------------------------------------------

    /**
     * Choose the appropriate animation sequence based on current velocity,
     * ground contact normal, and input state. Called on entering states 0
     * and 3 and every tick while in them.
     */
    private void updateAnimation(boolean force)
    {
        // Holding key 128 stops horizontal motion outright, so the zero-speed branch below picks
        // sequence 1.
        if (KeyInput.isHeld(128))
        {
            velX = 0;
        }
        int speed = Math.abs(velX);
        int anim = 10;
        if (speed == 0)
        {
            if (KeyInput.isHeld(128))
            {
                anim = 1;
            }
            else if (getState() == 3)
            {
                anim = 17;
            }
            else
            {
                anim = 7;
            }
        }
        else if (contactNormal[0] != 0)
        {
            anim = 2;
            if (contactNormal[0] < 0)
            {
                if (!facingRight)
                {
                    anim = 15;
                }
            }
            else if (contactNormal[0] > 0 && facingRight)
            {
                anim = 15;
            }
        }
        else if (KeyInput.isHeld(64) && !KeyInput.isHeld(32) && velX > walkThreshold)
        {
            anim = 11;
        }
        else if (KeyInput.isHeld(32) && !KeyInput.isHeld(64) && velX < -walkThreshold)
        {
            anim = 11;
        }
        else if (speed < walkThreshold)
        {
            anim = 0;
        }
        else if (speed < runThreshold)
        {
            anim = 9;
        }
        // With force the sequence restarts even if it is already playing.
        if (force || playerSprite.sequence != anim)
        {
            playAnim(anim, true);
        }
    }

    // --------------------------------------------------------
    //  Interaction
    // --------------------------------------------------------

    /** Check overlap with a single touchable game object. */
    public final void interact(Level level)
    {
        Enemy obj;
        switch (playerSprite.sequence)
        {
            case 12:
            case 13:
                return;
        }
        if ((obj = level.findPropAt(
                posX + MIN_X, posY + MIN_Y, RANGE_X, RANGE_Y)) != null)
        {
            if (!obj.isTargetable())
            {
                return;
            }
            // die runs before activate; the flag passed says whether the player is left of the
            // object.
            die();
            obj.activate(posX < obj.getPosX());
        }
    }

    /**
     * Collects an object overlapping the player, depending on its kind.
     */
    private void tryGrab(LevelBase base, GameScreen screen)
    {
        Enemy obj;
        if ((obj = screen.findPropAt(
                posX + MIN_X, posY + MIN_Y, RANGE_X, RANGE_Y)) != null)
        {
            // Only the first overlapping object is considered. Kind 4 sets carrying, kind 2
            // consumes it, and kind 11 needs makeGoalGrabbable first.
            switch (obj.getKind())
            {
                case 2:
                    if (carrying)
                    {
                        obj.trigger(base, false);
                        carrying = false;
                    }
                    break;
                case 4:
                    obj.trigger(base, false);
                    SoundPlayer.play(0, false);
                    carrying = true;
                    setState(5);
                    break;
                case 11:
                    if (goalGrabbable)
                    {
                        obj.trigger(base, false);
                    }
                    break;
            }
        }
    }

    /**
     * Per-tick input processing: horizontal movement, jumping, pickups,
     * and wall climbing.
     */
    public final void handleInput(LevelBase base, Level level)
    {
        GameScreen screen = (GameScreen) level;
        switch (getState())
        {
            case 0:
                if (KeyInput.isHeld(64) && !KeyInput.isHeld(32))
                {
                    // accelerate along the ground
                    int speed = (velX > 0) ? turnAccel : groundAccel;
                    dispX = contactNormal[1] * speed >> 10;
                    dispY = -(contactNormal[0] * speed >> 10);
                }
                else if (KeyInput.isHeld(32) && !KeyInput.isHeld(64))
                {
                    int speed = (velX < 0) ? turnAccel : groundAccel;
                    dispX = -(contactNormal[1] * speed >> 10);
                    dispY = contactNormal[0] * speed >> 10;
                }
                else if (KeyInput.wasHeld(16) || KeyInput.wasHeld(128))
                {
                    tryGrab(base, screen);
                }
                break;

            case 1:
                // Keys 128 or 16 drop down 4 px into the air; otherwise key 256 jumps, and 32 or
                // 64 only turn.
                if (!KeyInput.wasHeld(128) && !KeyInput.wasHeld(16))
                {
                    if (KeyInput.wasHeld(256))
                    {
                        // prevY moves with posY so the next collision sweep starts from the raised
                        // spot rather than crossing the 4 px.
                        posY = prevY = posY - 4096;
                        setVelocityOnJump(
                            facingRight ? bounceX : -bounceX, -jumpSpeed);
                    }
                    else if (KeyInput.wasHeld(32))
                    {
                        facingRight = true;
                    }
                    else if (KeyInput.wasHeld(64))
                    {
                        facingRight = false;
                    }
                }
                else
                {
                    posY = prevY = posY + 4096;
                    setState(2);
                }
                break;

            case 2: // airborne
                // If both keys are held, key 32 wins because it is assigned last.
                if (KeyInput.isHeld(64))
                {
                    dispX = -airAccel;
                }
                if (KeyInput.isHeld(32))
                {
                    dispX = airAccel;
                }
                break;

            case 3: // standing on a platform
                if (KeyInput.isHeld(64) && !KeyInput.isHeld(32))
                {
                    dispX = -((velX > 0) ? turnAccel : groundAccel);
                }
                else if (KeyInput.isHeld(32) && !KeyInput.isHeld(64))
                {
                    dispX = (velX < 0) ? turnAccel : groundAccel;
                }
                else if (KeyInput.isHeld(16) || KeyInput.isHeld(128))
                {
                    Lane lane = screen.getActiveObstacle();
                    int walkerIdx = lane.findWalker(posX);
                    if (walkerIdx >= 0)
                    {
                        lane.stopWalker(walkerIdx);
                        SoundPlayer.play(0, false);
                        setState(5);
                    }
                    else
                    {
                        tryGrab(base, screen);
                    }
                }
                break;

            default:
                if (KeyInput.isHeld(64))
                {
                    dispX = -groundAccel;
                }
                if (KeyInput.isHeld(32))
                {
                    dispX = groundAccel;
                }
                break;
        }

        switch (getState())
        {
            case 0:
            case 3:
                if (KeyInput.isHeld(256) && !isDying())
                {
                    // A wall on the facing side turns the jump into a climb. The third switch then
                    // runs in this same tick for state 4.
                    if (checkWallHit(screen) != 0)
                    {
                        // start climbing the wall
                        setState(4);
                    }
                    else
                    {
                        // jump in the direction of movement
                        setVelocityOnJump(
                            (velX < 0) ? -topSpeed :
                            (velX > 0) ? topSpeed : 0,
                            -jumpSpeed);
                        // The 4 px lift keeps the next collision pass from landing the player
                        // again at once.
                        posY = prevY = posY - 4096;
                    }
                }
                break;

            case 4: // climbing a wall
                // Reset each tick, so the climb halts as soon as no key is held.
                this.velY = 0;
                if (KeyInput.isHeld(256))
                {
                    this.velY = -climbSpeed;
                }
                else if (KeyInput.isHeld(128))
                {
                    this.velY = climbSpeed;
                }
                else if (KeyInput.isHeld(64))
                {
                    // Pressing away from the wall drops off and turns; the state changes before
                    // facingRight does.
                    if (facingRight)
                    {
                        setState(2);
                        facingRight = false;
                    }
                }
                else if (KeyInput.isHeld(32) && !facingRight)
                {
                    setState(2);
                    facingRight = true;
                }
                break;
        }

        switch (getState())
        {
            case 4:
                // Probes a 10 px tall box at head height, one unit toward the facing side. An
                // empty result means the wall top has been passed.
                if (screen.hitTest(
                        posX + MIN_X,
                        posY - 33280,
                        posX + MIN_X + (facingRight ? 1 : -1),
                        posY - 33280,
                        RANGE_X,
                        10240,
                        0, 0,
                        false,
                        hitResult,
                        false, false, false) == 0)
                {
                    // reached the top of the wall: hop off
                    this.hoppingOffWall = true;
                    // hoppingOffWall suspends collideWithMap until animate sees the hop reach its
                    // apex.
                    setVelocityOnJump(
                        facingRight ? wallHopX : -wallHopX, -wallHopY);
                }
                break;
        }
    }

    // --------------------------------------------------------
    //  Physics and movement
    // --------------------------------------------------------

    /** Zero horizontal acceleration during certain states and sequences. */
    protected final void restrictAccelX()
    {
        // No horizontal push in states 1, 4, 5 or during sequence 1.
        switch (getState())
        {
            case 1:
            case 4:
            case 5:
                this.dispX = 0; break;
        }
        if (playerSprite.sequence == 1)
        {
            this.dispX = 0;
        }
    }

    /** Zero vertical acceleration in states 1, 3, 4 and 5. */
    protected final void restrictAccelY()
    {
        // State 0 is left out so the slope tangent from handleInput can still push vertically.
        switch (getState())
        {
            case 1:
            case 3:
            case 4:
            case 5:
                this.dispY = 0; break;
        }
    }

    /**
     * Apply horizontal acceleration to velocity and handle the dash.
     */
    protected final void applyInput(boolean canJump, int dt)
    {
        switch (getState())
        {
            case 0:
            case 3:
                // While a dash runs, input and deceleration are skipped so velX stays at
                // dashSpeed.
                if (dashTimer <= 0)
                {
                    // decelerate if no directional input
                    if (dispX == 0)
                    {
                        if (velX > 0)
                        {
                            // Clamped at zero so braking never reverses direction. Example: 51200
                            // * 40 / 1000 = 2048 per 40 ms tick, so stopping from topSpeed takes
                            // one second.
                            velX -= deceleration * dt / 1000;
                            if (velX < 0)
                            {
                                velX = 0;
                            }
                        }
                        else if (velX < 0)
                        {
                            velX += deceleration * dt / 1000;
                            if (velX > 0)
                            {
                                velX = 0;
                            }
                        }
                    }
                    else
                    {
                        velX += dispX * dt / 1000;
                    }
                }
                break;
            default:
                velX += dispX * dt / 1000;
                break;
        }
        if (armed)
        {
            // Timers only count down while armed.
            if (cooldownTimer > 0)
            {
                cooldownTimer -= dt;
            }
            if (dashTimer > 0)
            {
                dashTimer -= dt;
                // The end of a dash zeroes velX in any state, including mid-air.
                if (dashTimer <= 0)
                {
                    // dash over
                    velX = 0;
                }
            }
            switch (getState())
            {
                case 0:
                case 3:
                    if (canJump && KeyInput.wasHeld(16))
                    {
                        // The cooldown (1000 ms) outlasts the dash (500 ms), so a new dash can
                        // start 500 ms after the last one ends.
                        if (cooldownTimer <= 0)
                        {
                            // start a dash
                            cooldownTimer = dashCooldown;
                            dashTimer = dashDuration;
                            playAnim(3, true);
                            velX = facingRight ? dashSpeed : -dashSpeed;
                        }
                    }
                    break;
            }
        }
    }

    /** Apply vertical acceleration to velocity. */
    protected final void applyAccelY(int dt)
    {
        velY += dispY * dt / 1000;
    }

    /** Advance sprite animation by delta. */
    public final void moveAnim(int dt)
    {
        playerSprite.advance(dt);
    }

    // --------------------------------------------------------
    //  Per-tick animation
    // --------------------------------------------------------

    /**
     * Per-tick animation update: picks the sequence for the current state
     * and advances it, scaled by the movement speed.
     */
    protected final void animate(int prevVelY, int dt)
    {
        switch (getState())
        {
            case 0:
            case 3:
                if (dashTimer <= 0)
                {
                    updateAnimation(false);
                }
                break;

            case 2:
                playAnim(velY < 0 ? 5 : 6, true);
                // At the apex (velY turning non-negative) the wall hop ends and map collision
                // resumes.
                if (prevVelY < 0 && velY >= 0)
                {
                    playAnim(6, true);
                    this.hoppingOffWall = false;
                }
                break;

            case 5:
                if (playerSprite.isFinished())
                {
                    // The halt returns to the state it came from. Coming from a platform also
                    // queues one more bonus.
                    switch (getPrevState())
                    {
                        case 0:
                            setState(0);
                            break;
                        case 3:
                            setState(3);
                            ++this.pendingBonuses;
                            break;
                    }
                }
                break;
        }

        int animTicks = dt;

        switch (getState())
        {
            case 0: // animation speed scales with velocity
            case 3:
            {
                int absVel = Math.abs(velX);
                switch (playerSprite.sequence)
                {
                    case 0:
                        // Integer steps, e.g. absVel 40000 with walkThreshold 17066 gives 1 + 2 /
                        // 2 = 2, double frame speed.
                        animTicks = dt * (1 + absVel / walkThreshold / 2);
                        break;
                    case 9:
                        animTicks = dt * (1 + (absVel - walkThreshold)
                            / (runThreshold - walkThreshold));
                        break;
                }
                break;
            }

            case 4: // climbing: play forward or backward by vertical direction
            {
                // Playback reverses whenever the vertical direction flips between ticks.
                if (prevVelY <= 0)
                {
                    if (velY > 0)
                    {
                        playerSprite.reverse();
                    }
                }
                else if (velY <= 0)
                {
                    playerSprite.reverse();
                }
                // Scaled to climb speed: full climbSpeed plays at dt, and standing still freezes
                // the frame.
                animTicks = dt * Math.abs(velY) / climbSpeed;
                break;
            }
        }

        playerSprite.setTransform(facingRight ? 0 : 2);
        moveAnim(animTicks);
    }

    // --------------------------------------------------------
    //  Main update loop
    // --------------------------------------------------------

    /**
     * Main tick: handles the speed-up effect, combo score, bonus display,
     * and the death sequence, then delegates to super.update().
     */
    public final void tick(
        LevelBase base,
        GameScreen screen,
        boolean allowInput,
        int dt)
    {
        // speed-up effect: time runs faster
        if (boostTimer > 0)
        {
            boostTimer -= dt;
            // Boost makes time run 1.25 times faster, e.g. 40 ms becomes 50. The timer itself
            // counts raw dt.
            dt = dt * 5 >> 2;
        }

        // combo score popups
        if (comboScore > 0)
        {
            // comboScore is split into a popup of 10 plus one 20 px higher for the rest, e.g. 30
            // gives 10 and 20.
            spawnPopup(10, 0, screen.getViewTileX(), screen.getViewTileY());
            if (comboScore - 10 > 0)
            {
                spawnPopup(
                    comboScore - 10, 1,
                    screen.getViewTileX(), screen.getViewTileY() - 20);
            }
            comboScore = 0;
        }

        // start the bonus display at the player's position
        switch (getState())
        {
            case 0:
                if (pendingBonuses > 0)
                {
                    // The bonus row starts only in state 0. bonusCount must stay at or under the
                    // 20 slots.
                    bonusCount = pendingBonuses;
                    pendingBonuses = 0;
                    bonusTimer = 3000;
                    bonusX = posX;
                    bonusY = posY;
                    int totalScore = 0;
                    for (int i = 0; i < bonusCount; i++)
                    {
                        // Score grows as 50, 100, 150..., e.g. 6 bonuses total 1050.
                        totalScore += (i + 1) * 50;
                        bonusSprites[i].setSequence(2, true);
                        // Each sprite starts i/bonusCount of the way into its animation, so the
                        // row is staggered.
                        int offset = bonusSprites[i].getTotalLength() * i / bonusCount;
                        bonusSprites[i].advance(offset);
                    }
                    accumulateScore(bonusCount, totalScore,
                        screen.getViewTileX(), screen.getViewTileY());
                    SoundPlayer.play(0, false);
                }
                break;
        }
        if (bonusTimer > 0)
        {
            for (int i = 0; i < bonusCount; i++)
            {
                bonusSprites[i].advance(dt);
            }
            // pause freezes the 3000 ms countdown only; the sprites keep animating.
            if (!paused)
            {
                bonusTimer -= dt;
            }
        }

        // no input while sequence 12 plays
        if (playerSprite.sequence == 12 && !playerSprite.isFinished())
        {
            // Input stays off until sequence 12 has finished.
            super.update(base, screen, false, dt);
            return;
        }

        super.update(base, screen, allowInput, dt);
    }

    // --------------------------------------------------------
    //  Wall collision (climb entry)
    // --------------------------------------------------------

    /**
     * Checks for a wall on the facing side. Used to start climbing.
     * @return zero if no wall on the facing side; otherwise the hit result
     */
    private int checkWallHit(GameScreen screen)
    {
        int mask;
        if (facingRight)
        {
            // Probe width is (10240 + 20480 >> 1) - 1024 = 14336, since + binds before >>.
            mask = screen.hitTest(
                posX - 10240,
                posY - 33280,
                posX + MIN_X,
                posY - 33280,
                (RANGE_X + 20480 >> 1) - 1024,
                10240,
                0, 0,
                false,
                hitResult,
                false, false, false);
        }
        else
        {
            mask = screen.hitTest(
                posX + MIN_X,
                posY - 33280,
                posX - 10240,
                posY - 33280,
                (RANGE_X + 20480 >> 1) - 1024,
                10240,
                0, 0,
                false,
                hitResult,
                false, false, false);
        }
        switch (mask)
        {
            case 1: // right wall
                // A wall behind the player returns 0 and leaves the position untouched.
                if (!facingRight)
                {
                    return 0;
                }
                // Snaps the box's right edge (posX + 5120) to one unit left of the wall.
                posX = prevX = MIN_X + hitResult[0] - 1;
                velX = velY = 0;
                break;
            case 2: // left wall
                if (facingRight)
                {
                    return 0;
                }
                // Snaps the box's left edge (posX - 5120) to one unit right of the wall.
                posX = prevX = -MIN_X + hitResult[0] + 1;
                velX = velY = 0;
                break;
        }
        return mask;
    }

    // --------------------------------------------------------
    //  Map collision
    // --------------------------------------------------------

    /**
     * Map collision: stops at walls, starts climbing when a wall is hit in
     * the air, lands on platforms and leaves them when no longer supported.
     */
    public final void collideWithMap(GameScreen screen, boolean checkEdges)
    {
        if (hoppingOffWall)
        {
            return;
        }
        switch (getState())
        {
            case 0:
            case 2:
            {
                // Marks a descent at least as fast as the jump speed.
                boolean falling = velY >= jumpSpeed;
                int mask = screen.hitTest(
                    prevX + MIN_X,
                    prevY + MIN_Y,
                    posX + MIN_X,
                    posY + MIN_Y,
                    RANGE_X,
                    RANGE_Y,
                    velX, velY,
                    getState() == 0,
                    hitResult,
                    true, falling, checkEdges);
                boolean atSurface = hitResult[2] == 1;
                switch (mask)
                {
                    case 1: // right wall: may start climbing
                        // Leaves a 1 px gap from the wall. A climb can start only in the air, away
                        // from a surface, and while not dying.
                        posX = prevX = hitResult[0] + MIN_X - 1024;
                        velX = 0;
                        if (getState() == 2
                            && !atSurface
                            && !isDying())
                        {
                            if (checkWallHit(screen) != 0)
                            {
                                velX = velY = 0;
                                setState(4);
                                return;
                            }
                        }
                        break;
                    case 2: // left wall: may start climbing
                        posX = prevX = hitResult[0] - MIN_X + 1024;
                        velX = 0;
                        if (getState() == 2
                            && !atSurface
                            && !isDying())
                        {
                            if (checkWallHit(screen) != 0)
                            {
                                velX = velY = 0;
                                setState(4);
                                return;
                            }
                        }
                        break;
                    case 4: // landed on a platform
                        velY = 0;
                        posY = screen.getActiveSurfaceY();
                        // currentLane must be set before setState(3), which counts the combo from
                        // it.
                        currentLane = screen.getActiveIndex();
                        setState(3);
                        break;
                }
                return;
            }

            case 3: // follow the platform
                posY = screen.getActiveSurfaceY();
                // Probes one unit below the feet. Nothing there means the platform has gone and
                // the player falls.
                if (screen.hitTest(
                        posX + MIN_X,
                        posY + MIN_Y,
                        posX + MIN_X,
                        posY + MIN_Y + 1,
                        RANGE_X,
                        RANGE_Y,
                        velX, velY,
                        false,
                        hitResult,
                        false, false, checkEdges) == 0)
                {
                    // no longer supported: start falling
                    setState(2);
                }
                else
                {
                    posY = screen.getActiveSurfaceY();
                }
                break;
        }
    }

    // --------------------------------------------------------
    //  Collision per state
    // --------------------------------------------------------

    /**
     * Per-state collision handling; leaves the climb when it returns to
     * the ground.
     */
    public final void onCollide(GameScreen screen)
    {
        switch (getState())
        {
            case 0:
                super.checkBlocked(screen);
                break;
            case 2:
                super.checkLanding(screen);
                break;
            case 4:
                if (moveWithCollision(screen, false)
                    && !isGrounded())
                {
                    setState(0);
                }
                break;
        }
    }

    // --------------------------------------------------------
    //  Rendering
    // --------------------------------------------------------

    /** Render player sprite via Mover2.paintAt. */
    public final void paint(Graphics g, int camX, int camY)
    {
        playerSprite.paintAt(g, camX, camY);
    }

    /** Render the row of bonus sprites. */
    public final void paintBonuses(Graphics g, int camX, int camY)
    {
        if (bonusTimer > 0)
        {
            // Sprites sit 10 px apart and the row is centred on bonusX, e.g. 6 sprites start 30 px
            // left of it.
            int sx = bonusX - camX - (bonusCount * 10240 >> 1);
            int sy = bonusY - camY >> 10;
            for (int i = 0; i < bonusCount; i++)
            {
                bonusSprites[i].paintAt(g, sx >> 10, sy);
                sx += 10240;
            }
        }
    }

    // --------------------------------------------------------
    //  Tile pickups
    // --------------------------------------------------------

    /** Check the tiles under the player for pickups. */
    public final void collectPickups(LevelBase base)
    {
        // Result 0 grants a 10 second boost and result 1 a hit point; other results are ignored.
        switch (Level.findHitSprite(posX + MIN_X, posY + MIN_Y, RANGE_X, RANGE_Y))
        {
            case 0:
                LevelBase.goTo(570360262);
                SoundPlayer.play(0, false);
                boostTimer = 10000;
                break;
            case 1:
                addHitPoint();
                return;
        }
    }

    // --------------------------------------------------------
    //  Death
    // --------------------------------------------------------

    /** Start death sequence: lose a hit point, clear state, become airborne. */
    private void die()
    {
        loseHitPoint();
        velX = 0;
        clearContact();
        // setState runs before sequence 12 is set, because once 12 plays playAnim ignores the
        // airborne sequence.
        setState(2);
        playAnim(12, false);
    }

    /**
     * Collision with a boss: kills the player, unless a dash hits the boss
     * first.
     */
    public final void checkHazard(Boss boss)
    {
        switch (playerSprite.sequence)
        {
            case 12:
            case 13:
                return;
        }
        if (boss.overlaps(
                posX + MIN_X,
                posY + MIN_Y,
                posX + MIN_X + RANGE_X,
                posY + MIN_Y + RANGE_Y))
        {
            // While the boss is not descending, it only harms the player when on the ground, and a
            // running dash hits it instead. During a descent, contact always kills.
            if (!boss.isDescending())
            {
                if (!boss.isOnGround())
                {
                    return;
                }
                if (dashTimer > 0)
                {
                    boss.hit();
                    return;
                }
            }
            die();
            boss.disable();
        }
    }

    /**
     * Kills the player if its vertical extent overlaps the band from
     * top to bottom.
     */
    public final void checkKill(int top, int bottom)
    {
        int minY = MIN_Y;
        int rangeY = RANGE_Y;
        switch (playerSprite.sequence)
        {
            // Lowers the top by 15 px while keeping the bottom at posY.
            case 1: // smaller hitbox for sequences 1 and 8
            case 8:
                minY += 15360;
                rangeY -= 15360;
                break;
        }
        // Both band edges are inclusive: touching counts as overlap.
        if (posY + minY > bottom)
        {
            return;
        }
        if (posY + minY + rangeY < top)
        {
            return;
        }
        die();
    }
}
