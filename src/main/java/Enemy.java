/*
 * Models one enemy as a per-kind state machine that patrols, attacks, reacts to hits, dies and
 * draws itself. The integer kind indexes the static per-kind tables for sprites, animation
 * sequences, hit counts and bounds, and switches on kind choose the behaviour throughout. place
 * must run before update, because it sets the patrol range; after that update and paint run each
 * frame, findAt and trigger route hits, and release unloads the sprite data. The state field runs
 * from 0 (idle or patrolling) through 1 (attacking), 2 (hit reaction) and 3 (defeat animation) to
 * 4 (dead), and defeat reports to the LevelBase callbacks. A kind-9 enemy owns five kind-1
 * children that it places, updates, hit-tests, paints and releases alongside itself.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy {
    /**
     * Timer in the same units as dt: a deadline compared against stateTime for kinds 3 and 12, and
     * a decreasing cooldown for kind 5.
     */
    private int timer;
    /**
     * Range for kind 3's random firing delay; both are equal when the constructor gets a non-zero
     * delay.
     */
    private int minDelay;
    private int maxDelay;

    public final int getKind() {
        return this.kind;
    }
    /**
     * Index into every per-kind table below, so it must lie in 0..13.
     */
    private final int kind;
    // bounds are stored in 10-bit fixed point
    private static final int[] boundLeft = new int[14];
    private static final int[] boundTop = new int[14];
    private static final int[] boundRight = new int[14];
    private static final int[] boundBottom = new int[14];
    /**
     * spriteIds and spriteSets form the pair passed to Init.load, Mover2 and Init.unload for each
     * kind.
     */
    private static final int[] spriteIds = new int[]{4, 2, 18, 3, 23, 2, 5, 9, 7, 8, 10, 21, 2, 2};
    private static final int[] spriteSets = new int[]{0, 4, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 2, 3};
    /**
     * The sequence tables give a Mover2 sequence number per kind; -1 marks a kind without that
     * animation, which activate checks for attackSequence.
     */
    private static final int[] idleSequence = new int[]{0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 2, 0};
    private static final int[] hitSequence = new int[]{1, 9, 1, 1, 1, 9, 2, 6, -1, 3, -1, 1, 9, 9};
    private static final int[] deadSequence = new int[]{2, 7, -1, -1, -1, 7, 1, -1, -1, 2, -1, -1, 7, 7};
    private static final int[] attackSequence = new int[]{-1, 8, -1, 3, -1, 4, -1, -1, 1, 1, -1, -1, 4, 8};
    /**
     * Starting hitsLeft per kind; each finished hit reaction in state 2 subtracts one, and defeat
     * follows at zero or below.
     */
    private static final int[] hitCounts = new int[]{1, 3, 1, 1, 1, 3, 1, 3, -1, 3, -1, 1, 3, 3, 3};
    /**
     * Pixel inset added to each side of the horizontal bounds: kind 10's -16 moves its left edge
     * 16 px right and its right edge 16 px left, narrowing the box by 32 px.
     */
    private static final int[] boundPadding = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16, 0, 0, 0, 0};

    /**
     * Delay before kind 5 may aim again; it is shorter once enrage has set boosted.
     */
    private final int getCooldown() {
        if (this.boosted) {
            return 3000;
        }
        return 4000;
    }
    /**
     * 0 idle or patrolling, 1 attacking, 2 hit reaction, 3 defeat animation, 4 dead (see isDead).
     */
    private int state;
    /**
     * Scratch output buffer for the edge and lane probes in place; it is static, so it holds only
     * the latest probe's result.
     */
    private static final int[] hitBox = new int[5];
    /**
     * Position in 10-bit fixed point, 1024 units per pixel, as the >>10 in paint shows.
     */
    private int posX;
    private int posY;
    /**
     * Horizontal patrol range set by place; patrol clamps posX to it, and the culling tests
     * compare the camera against it.
     */
    private int minX;
    private int maxX;
    /**
     * Time spent in the current state, grown by dt on every update and reset on most transitions.
     */
    private int stateTime;
    /**
     * Post-hit blink and invulnerability window; it is only set and counted down while boosted.
     */
    private int flashTime;
    private int hitsLeft;
    /**
     * When true, patrol moves toward larger x and the sprite uses transform 2.
     */
    private boolean facingLeft;
    /**
     * Gates findAt and updateState; it is set true at construction and whenever paint draws the
     * sprite.
     */
    private boolean active;
    /**
     * Fall acceleration, horizontal knock-back speed and initial upward speed for the state-3 arc,
     * all per 1000 dt units in fixed point. Example: -102400 + 256000*t/1000 reaches zero at t =
     * 400, the top of the arc.
     */
    private static int gravity = 256000;
    private static int glideSpeed = 20480;
    private static int launchSpeed = -102400;

    public final boolean isDead() {
        return this.state == 4;
    }
    /**
     * Horizontal speed in fixed-point units per 1000 dt units; 10240 is 10 px.
     */
    private int speed;
    private int verticalSpeed;

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void setPosX(int posX) {
        this.posX = posX;
    }

    public final int getHitsLeft() {
        return this.hitsLeft;
    }
    private Mover2 sprite;
    /**
     * Only for kind 9: five kind-1 enemies reused as spawned minions, where state 4 marks one as
     * free.
     */
    private Enemy[] children;
    /**
     * Keeps defeat from calling onHide more than once for the kinds it guards.
     */
    private boolean deathSent;
    /**
     * Set by enrage; it shortens cooldowns, doubles shot speed and enables the post-hit flash.
     */
    private boolean boosted;

    public Enemy(int kind, int x, int y, int direction) {
        this(kind, x, y, direction, 0);
    }

    /**
     * Builds the sprite, refreshes the kind's shared bounds and sets the per-kind timers.
     * direction 2 faces left, and delay is used only by kind 3, multiplied by 1000.
     */
    public Enemy(int kind, int x, int y, int direction, int delay) {
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        this.boosted = false;
        this.flashTime = 0;
        this.deathSent = false;
        // Only kinds 0, 1 and 5 move at construction; the rest stand still unless enrage or a
        // kind-9 spawn gives them speed.
        switch (this.kind) {
            case 0:
            case 1:
            case 5:
                this.speed = 10240;
                break;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            default:
                this.speed = 0;
                break;
        }
        this.verticalSpeed = 0;
        this.facingLeft = false;
        if (direction == 2) {
            this.facingLeft = true;
        }
        // Load the sprite data before building Mover2; release undoes this with Init.unload for
        // the same pair.
        Init.load(spriteIds[this.kind], spriteSets[this.kind]);
        this.sprite = new Mover2(spriteIds[this.kind], spriteSets[this.kind]);
        this.sprite.setSequence(idleSequence[this.kind], true);
        this.sprite.setTransform(this.facingLeft ? 2 : 0);
        // Mover2.bounds is a shared static filled by computeBounds, so it must be read right after
        // this call. Example: bounds[0] = -8 with no padding gives boundLeft = -8192.
        this.sprite.computeBounds();
        boundLeft[this.kind] = (Mover2.bounds[0] - boundPadding[this.kind]) << 10;
        boundTop[this.kind] = Mover2.bounds[1] << 10;
        boundRight[this.kind] = (Mover2.bounds[2] + boundPadding[this.kind]) << 10;
        boundBottom[this.kind] = Mover2.bounds[3] << 10;
        this.hitsLeft = hitCounts[this.kind];
        this.state = 0;
        this.stateTime = 0;
        this.active = true;
        switch (this.kind) {
            case 3:
                // delay 0 gives a random delay drawn from 8000..10000; delay 3 gives a fixed 3000.
                if (delay == 0) {
                    this.minDelay = 8000;
                    this.maxDelay = 10000;
                } else {
                    this.minDelay = delay * 1000;
                    this.maxDelay = this.minDelay;
                }
                this.timer = RandomUtil.nextInRange(this.minDelay, this.maxDelay);
                break;
            case 4:
                // On level index 12, kind 4 starts on sequence 2 instead of its idle sequence.
                if (GameStateManager.getLevelIndex() == 12) {
                    this.sprite.setSequence(2, true);
                    break;
                }
                break;
            case 5:
                this.timer = getCooldown();
                break;
            case 9:
                // pool of inactive kind-1 enemies that this spawner releases
                this.children = new Enemy[5];
                // Each child is built at the spawner's spot and parked in state 4, so findAt,
                // update and paint skip it until it is released.
                for (int i = 0; i < 5; i++) {
                    this.children[i] = new Enemy(1, x, y, direction);
                    this.children[i].state = 4;
                }
                break;
            case 12:
                // Kind 12 fires on a fixed 2000 interval, measured against stateTime.
                this.timer = RandomUtil.nextInRange(2000, 2000);
                return;
        }
    }

    public final boolean canFire() {
        switch (this.kind) {
            case 0:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Switches to the stronger form: sprite stage 2, 12 hits, triple patrol speed (30720 against
     * 10240) and a 3000 cooldown.
     */
    public final void enrage() {
        this.sprite.setStage(2, 0);
        this.boosted = true;
        this.hitsLeft = 12;
        this.speed = 30720;
        this.timer = getCooldown();
    }

    /**
     * Fits the enemy onto level geometry and sets its patrol range. The default range is just the
     * bounds around posX, and kind 8 keeps it.
     */
    public final void place(Level lvl, Lane[] lanes) {
        this.minX = this.posX + boundLeft[this.kind];
        this.maxX = this.posX + boundRight[this.kind];
        switch (this.kind) {
            case 8:
                return;
            default:
                // Probe straight down from posY for four cell heights; a hit level edge supplies
                // the patrol span and the floor height.
                if (lvl.hitTestEdges(this.posX, this.posY, this.posX, this.posY + (lvl.getCellH() << 2), hitBox)) {
                    int edgeIndex = lvl.getHitEdge();
                    this.minX = lvl.getEdgeX1(edgeIndex);
                    this.maxX = lvl.getEdgeX2(edgeIndex);
                    this.posY = lvl.getEdgeY1(edgeIndex);
                } else if (lanes != null) {
                    // Otherwise try each lane with a box sized from the kind's bounds; only result
                    // 4 counts as standing on it, and hitBox[1] then gives the snapped y. If every
                    // lane fails, or lanes is empty, this throws; if lanes is null, the default
                    // range and posY stay.
                    int hit = 0;
                    for (int li = 0; li < lanes.length; li++) {
                        hit = lanes[li].checkHit(null, this.posX, this.posY, this.posX, this.posY + (lvl.getCellH() << 2), boundRight[this.kind] - boundLeft[this.kind], boundBottom[this.kind] - boundTop[this.kind], 0, hitBox, false, false, true);
                        if (hit == 4) {
                            this.minX = lanes[li].getOriginX();
                            this.maxX = lanes[li].getEndX();
                            this.posY = hitBox[1];
                            break;
                        }
                    }
                    if (hit != 4) {
                        throw new RuntimeException("Cannot find place for enemy, type=" + this.kind);
                    }
                }
                switch (this.kind) {
                    case 9:
                        // Children start at the spawner's spot, so they are fitted to the same
                        // surface.
                        for (int i = 0; i < 5; i++) {
                            this.children[i].place(lvl, lanes);
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Drops the sprite and unloads its data; kind 9 also releases and clears its children,
     * matching the one load each child did in its constructor.
     */
    public final void release() {
        this.sprite = null;
        Init.unload(spriteIds[this.kind], spriteSets[this.kind]);
        switch (this.kind) {
            case 9:
                for (int i = 0; i < 5; i++) {
                    this.children[i].release();
                    this.children[i] = null;
                }
                this.children = null;
                return;
            default:
                return;
        }
    }

    /**
     * Returns the enemy whose box overlaps the given rectangle, or null. Kind 9 checks its
     * children first, so a live child wins over the spawner, and only states 0 and 1 can be hit.
     */
    public final Enemy findAt(int x, int y, int width, int height) {
        if (!this.active) {
            return null;
        }
        Enemy child;
        switch (this.kind) {
            case 9:
                for (int i = 0; i < 5; i++) {
                    child = this.children[i].findAt(x, y, width, height);
                    if (child != null) {
                        return child;
                    }
                }
                break;
        }
        switch (this.state) {
            case 0:
            case 1:
                int bx1;
                int bx2;
                // Mirror the box for the facingLeft side. Example: left -10240 and right 20480
                // become -20480..10240.
                if (!this.facingLeft) {
                    bx1 = boundLeft[this.kind];
                    bx2 = boundRight[this.kind];
                } else {
                    bx1 = -boundRight[this.kind];
                    bx2 = -boundLeft[this.kind];
                }
                // Separating-axis tests in which edges that only touch still count as overlap.
                if (this.posX + bx2 < x) {
                    return null;
                }
                if (this.posX + bx1 > x + width) {
                    return null;
                }
                if (this.posY + boundBottom[this.kind] < y) {
                    return null;
                }
                if (this.posY + boundTop[this.kind] > y + height) {
                    return null;
                }
                return this;
            default:
                return null;
        }
    }

    /**
     * Starts the reaction to a hit while idle or attacking; later states ignore it. Multi-hit
     * kinds play a hit animation in state 2, where updateState counts hitsLeft down, while kinds
     * 2, 3, 4 and 11 are defeated at once.
     */
    public final void trigger(LevelBase b, boolean dir) {
        switch (this.state) {
            case 0:
            case 1:
                switch (this.kind) {
                    case 0:
                    case 1:
                    case 5:
                    case 12:
                    case 13:
                        this.state = 2;
                        this.sprite.setSequence(deadSequence[this.kind], false);
                        this.sprite.setTransform(dir ? 0 : 2);
                        return;
                    case 2:
                    case 3:
                    case 4:
                    case 11:
                        defeat(b);
                        return;
                    case 6:
                    case 9:
                        this.state = 2;
                        this.sprite.setSequence(deadSequence[this.kind], false);
                        return;
                    case 7:
                        this.state = 2;
                        // Kind 7 picks its damage animation by remaining hits: 3 plays 1, 2 plays
                        // 3 and 1 plays 5; state 2 later swaps 1 for 2 and 3 for 4 as the resting
                        // pose.
                        switch (this.hitsLeft) {
                            case 1:
                                this.sprite.setSequence(5, false);
                                break;
                            case 2:
                                this.sprite.setSequence(3, false);
                                break;
                            case 3:
                                this.sprite.setSequence(1, false);
                                break;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Reports the defeat to b and starts the kind's death: kinds 2 and 11 call onShow every time,
     * the others call onHide once through deathSent. Kinds 8 and 10 get the report but keep their
     * state.
     */
    private final void defeat(LevelBase b) {
        switch (this.kind) {
            case 2:
            case 11:
                b.onShow(this);
                break;
            default:
                if (!this.deathSent) {
                    this.deathSent = true;
                    b.onHide(this);
                    break;
                }
                break;
        }
        switch (this.kind) {
            case 0:
            case 3:
                this.state = 3;
                this.sprite.setSequence(hitSequence[this.kind], false);
                SoundPlayer.play(0, false);
                return;
            case 1:
            case 5:
            case 12:
            case 13:
                this.state = 3;
                this.sprite.setTransform(0);
                this.sprite.setSequence(hitSequence[this.kind], true);
                // Knock-back: the body flies toward smaller x when facingLeft and starts rising;
                // updateState then applies gravity until paint sees it leave the screen.
                this.speed = this.facingLeft ? -glideSpeed : glideSpeed;
                this.verticalSpeed = launchSpeed;
                return;
            case 2:
            case 11:
                this.state = 3;
                this.sprite.setSequence(hitSequence[this.kind], false);
                return;
            case 4:
                // Kind 4 dies at once, with no animation.
                this.state = 4;
                return;
            case 8:
            case 10:
            default:
                return;
            case 6:
            case 7:
            case 9:
                this.state = 3;
                SoundPlayer.play(0, false);
                this.sprite.setSequence(hitSequence[this.kind], false);
                return;
        }
    }

    /**
     * True when the player is on the side facingLeft points to (larger x when true) and within
     * 30720 units, 30 px, vertically.
     */
    private final boolean isPlayerNear(Mover player) {
        return (this.facingLeft && this.posX < player.getPosX() || !this.facingLeft && this.posX > player.getPosX()) && Math.abs(this.posY - player.getPosY()) < 30720;
    }

    /**
     * Moves by speed*dt/1000 with truncation and turns around at the range ends. Example: speed
     * 10240 and dt 50 give 512 units, half a pixel.
     */
    private final void patrol(int dt) {
        if (this.facingLeft) {
            this.posX += (this.speed * dt) / 1000;
            if (this.posX > this.maxX) {
                this.posX = this.maxX;
                this.facingLeft = false;
            }
        } else {
            this.posX -= (this.speed * dt) / 1000;
            if (this.posX < this.minX) {
                this.posX = this.minX;
                this.facingLeft = true;
            }
        }
        this.sprite.setTransform(this.facingLeft ? 2 : 0);
    }

    /**
     * Starts the attack animation in the given direction. Kinds 3 and 10, kinds with no attack
     * sequence and an attack already playing are ignored, so repeated calls do not restart it.
     */
    public final void activate(boolean direction) {
        switch (this.kind) {
            case 3:
            case 10:
                return;
            default:
                if (attackSequence[this.kind] < 0 || this.sprite.sequence == attackSequence[this.kind]) {
                    return;
                }
                this.state = 1;
                this.sprite.setSequence(attackSequence[this.kind], false);
                this.sprite.setTransform(direction ? 0 : 2);
                this.facingLeft = direction;
                switch (this.kind) {
                    case 1:
                    case 5:
                    case 12:
                    case 13:
                        SoundPlayer.play(0, false);
                        return;
                    case 8:
                        SoundPlayer.play(0, false);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Spawns a projectile 20 px ahead and 13.5 px up on the facing side, moving that way at 30 px,
     * or 60 px when boosted, per 1000 dt units.
     */
    private final void fireShot() {
        int s = this.boosted ? 61440 : 30720;
        EffectPool.spawnType1(this.facingLeft ? this.posX + 20480 : this.posX - 20480, this.posY - 13824, this.facingLeft ? s : -s);
    }

    /**
     * Kind 3 passes true, so it keeps updating even when active is false.
     */
    public final void update(LevelBase b, Level lvl, Mover player, int dt) {
        updateState(b, lvl, player, dt, this.kind == 3);
    }

    /**
     * Advances one frame by dt: it counts the timers, runs the state machine, then advances the
     * sprite and, for kind 9, its children. In state 4, kinds 0 to 5, 8 and 11 return before the
     * sprite advances.
     */
    public final void updateState(LevelBase b, Level lvl, Mover player, int dt, boolean skipInactive) {
        if (!skipInactive && !this.active) {
            return;
        }
        // flashTime only runs down while boosted; it can go negative, which the > 0 tests treat as
        // over.
        if (this.boosted && this.flashTime > 0) {
            this.flashTime -= dt;
        }
        this.stateTime += dt;
        stateSwitch:
        switch (this.state) {
            case 0:
                // only the kinds that leave the inner switch normally restart the state timer
                switch (this.kind) {
                    case 0:
                    case 1:
                        patrol(dt);
                        break stateSwitch;
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    default:
                        break stateSwitch;
                    case 3:
                        // Kind 3 waits until stateTime reaches its random delay, then attacks; the
                        // plain break resets stateTime below.
                        if (this.stateTime >= this.timer) {
                            this.sprite.setSequence(attackSequence[this.kind], false);
                            this.state = 1;
                            break;
                        }
                        break stateSwitch;
                    case 5:
                        // Kind 5 restores the idle loop once a shot's attack animation ends, keeps
                        // patrolling and counts its cooldown down.
                        if (this.sprite.sequence == attackSequence[this.kind] && this.sprite.isFinished()) {
                            this.sprite.setSequence(idleSequence[this.kind], true);
                        }
                        patrol(dt);
                        if (this.timer >= 0) {
                            this.timer -= dt;
                        }
                        // With the player in reach and the cooldown spent, enter state 1 to aim;
                        // timer becomes the aiming delay, 1000 when boosted and 1000..2000
                        // otherwise.
                        if (isPlayerNear(player) && this.timer < 0) {
                            this.sprite.setSequence(idleSequence[12], true);
                            this.state = 1;
                            this.stateTime = 0;
                            this.timer = RandomUtil.nextInRange(1000, this.boosted ? 1000 : 2000);
                        }
                        break stateSwitch;
                    case 9:
                        // Every 5000, kind 9 looks for a free child and plays its spawn animation
                        // only if one exists; stateTime resets either way.
                        if (this.stateTime >= 5000) {
                            int i = 0;
                            while (i < 5 && this.children[i].state != 4) {
                                i++;
                            }
                            if (i < 5) {
                                this.sprite.setSequence(attackSequence[this.kind], false);
                                this.state = 1;
                            }
                            break;
                        }
                        break stateSwitch;
                    case 12:
                        // Kind 12 fires as its attack starts, not when it ends.
                        if (this.stateTime >= this.timer) {
                            this.sprite.setSequence(attackSequence[this.kind], false);
                            this.state = 1;
                            this.stateTime = 0;
                            fireShot();
                        }
                        break stateSwitch;
                }
                this.stateTime = 0;
                break;
            case 1:
                switch (this.kind) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                    case 10:
                    case 11:
                    default:
                        break;
                    case 1:
                        // Kind 1 goes back to idle when the attack animation has run out.
                        if (this.sprite.isFinished()) {
                            this.state = 0;
                            this.sprite.setSequence(idleSequence[this.kind], true);
                            break;
                        }
                        break;
                    case 3:
                        if (this.sprite.isFinished()) {
                            // Kind 3's shot is a type-0 effect at 25600 per 1000 dt units,
                            // launched only after the attack animation finishes.
                            EffectPool.spawnType0(this.facingLeft ? this.posX + 20480 : this.posX - 20480, this.posY - 13824, this.facingLeft ? 25600 : -25600);
                            this.sprite.setSequence(idleSequence[this.kind], true);
                            this.state = 0;
                            this.stateTime = 0;
                            this.timer = RandomUtil.nextInRange(this.minDelay, this.maxDelay);
                            break;
                        }
                        break;
                    case 5:
                        // Kind 5 aims here: losing the player cancels with a full cooldown, while
                        // keeping it until stateTime reaches timer fires a shot and returns to
                        // state 0, where the attack animation is later swapped back to idle.
                        if (!isPlayerNear(player)) {
                            this.state = 0;
                            this.stateTime = 0;
                            this.timer = getCooldown();
                            this.sprite.setSequence(idleSequence[this.kind], true);
                            break;
                        } else {
                            if (this.stateTime >= this.timer) {
                                fireShot();
                                this.sprite.setSequence(attackSequence[this.kind], false);
                                this.stateTime = 0;
                                this.timer = getCooldown();
                                this.state = 0;
                                break;
                            }
                        }
                        break;
                    case 8:
                        if (this.sprite.isFinished()) {
                            // Kind 8 dies after a single attack animation.
                            this.state = 4;
                            break;
                        }
                        break;
                    case 9:
                        if (this.sprite.isFinished()) {
                            this.state = 0;
                            this.sprite.setSequence(idleSequence[this.kind], true);
                            // release the first inactive child at this spawner's position
                            int ci = 0;
                            while (ci < 5 && this.children[ci].state != 4) {
                                ci++;
                            }
                            if (ci < 5) {
                                Enemy child = this.children[ci];
                                child.posX = this.posX;
                                child.posY = this.posY;
                                // Reset the child's motion and hits so a reused child starts
                                // fresh; its patrol range is the one place gave it.
                                child.speed = 10240;
                                child.verticalSpeed = 0;
                                child.facingLeft = this.facingLeft;
                                child.sprite.setSequence(idleSequence[child.kind], true);
                                child.hitsLeft = hitCounts[this.kind];
                                child.state = 0;
                                child.stateTime = 0;
                            }
                        }
                        break;
                    case 12:
                        if (this.sprite.isFinished()) {
                            this.stateTime = 0;
                            this.timer = RandomUtil.nextInRange(2000, 2000);
                            this.state = 0;
                            this.sprite.setSequence(idleSequence[this.kind], true);
                            break;
                        }
                        break;
                    case 13:
                        if (this.sprite.isFinished()) {
                            this.state = 0;
                            this.sprite.setSequence(idleSequence[this.kind], true);
                            break;
                        }
                        break;
                }
                break;
            case 2:
                switch (this.kind) {
                    case 0:
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    case 9:
                    case 12:
                    case 13:
                        // When the hit animation ends, one hit is counted off; at zero or below
                        // defeat follows, otherwise the enemy returns to state 0.
                        if (this.sprite.isFinished()) {
                            this.hitsLeft--;
                            if (this.hitsLeft <= 0) {
                                defeat(b);
                                break;
                            } else {
                                this.state = 0;
                                this.sprite.setSequence(idleSequence[this.kind], true);
                                // Enraged enemies also blink and are immune (kind 5) for 3000,
                                // turn toward the player and get timer 0, so kind 5 can aim again
                                // after one more update. Example: timer 0 minus dt 50 is -50,
                                // which passes the timer < 0 test.
                                if (this.boosted) {
                                    this.flashTime = 3000;
                                    this.facingLeft = player.getPosX() > this.posX;
                                    this.timer = 0;
                                    break;
                                }
                            }
                        }
                        break;
                    case 7:
                        if (this.sprite.isFinished()) {
                            this.hitsLeft--;
                            if (this.hitsLeft <= 0) {
                                defeat(b);
                                break;
                            } else {
                                this.state = 0;
                                switch (this.sprite.sequence) {
                                    case 1:
                                        this.sprite.setSequence(2, true);
                                        break;
                                    case 3:
                                        this.sprite.setSequence(4, true);
                                        break;
                                }
                            }
                        }
                        break;
                }
                break;
            case 3:
                switch (this.kind) {
                    case 0:
                    case 3:
                        if (this.sprite.isFinished()) {
                            this.state = 4;
                            break;
                        }
                        break;
                    case 1:
                    case 5:
                    case 12:
                    case 13:
                        // Ballistic arc: velocity first, then position, each scaled by dt/1000;
                        // the fall only ends when paint finds the body off screen.
                        this.verticalSpeed += (gravity * dt) / 1000;
                        this.posX += (this.speed * dt) / 1000;
                        this.posY += (this.verticalSpeed * dt) / 1000;
                        break;
                    case 2:
                    case 11:
                        if (this.sprite.isFinished()) {
                            // Kinds 2 and 11 call onHide after their animation, having called
                            // onShow in defeat.
                            b.onHide(this);
                            this.state = 4;
                            break;
                        }
                        break;
                    case 6:
                    case 7:
                    case 9:
                        if (this.sprite.isFinished()) {
                            this.state = 4;
                            // Kinds 6, 7 and 9 stay drawn in state 4, looping their hit sequence
                            // as a dead pose.
                            this.sprite.setSequence(hitSequence[this.kind], true);
                            break;
                        }
                        break;
                }
                break;
            case 4:
                switch (this.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 11:
                        // These kinds stop animating once dead; the others fall through, so their
                        // sprite keeps advancing and kind 9 keeps updating its children.
                        return;
                }
        }
        this.sprite.advance(dt);
        switch (this.kind) {
            case 9:
                // Children run their own state machines after the spawner; free ones in state 4
                // return early.
                for (int i = 0; i < 5; i++) {
                    this.children[i].update(b, lvl, player, dt);
                }
                return;
            default:
                return;
        }
    }

    public final boolean isTargetable() {
        switch (this.kind) {
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
                return false;
            case 10:
                // Kind 10 is targetable only while its sprite is in a segment below 5.
                return this.sprite.getSegmentIndex() < 5;
            default:
                return true;
        }
    }

    public final boolean isInvulnerable() {
        switch (this.kind) {
            case 5:
                // Kind 5 is immune during its boosted flash; kind 10 always is.
                return this.boosted && this.flashTime > 0;
            case 10:
                return true;
            default:
                return false;
        }
    }

    /**
     * Culls by the patrol range first, then requires the box centre, in pixels, to lie within the
     * screen. Example: bounds -10240..20480 put the centre 5120 units, 5 px, right of posX; the
     * centre is not mirrored for facingLeft.
     */
    public final boolean isOnScreen(int camX, int camY) {
        if (camX > this.maxX) {
            return false;
        }
        if (camX + GameStateManager.scaledWidth < this.minX) {
            return false;
        }
        int screenX = (((this.posX + ((boundLeft[this.kind] + boundRight[this.kind]) >> 1)) - camX) >> 10);
        if (screenX < 0 || screenX > GameEngine.screenWidth) {
            return false;
        }
        int screenY = (((this.posY + ((boundTop[this.kind] + boundBottom[this.kind]) >> 1)) - camY) >> 10);
        if (screenY < 0 || screenY > GameEngine.screenHeight) {
            return false;
        }
        return true;
    }

    /**
     * Draws the sprite if its mirrored box touches the screen and marks the enemy active; off
     * screen it ends the state-3 fall of knock-back kinds. Dead enemies draw only for kinds 2, 6,
     * 7, 9 and 11, and kind 9 paints its children after itself.
     */
    public final void paint(Graphics g, int camX, int camY) {
        int bx1;
        int bx2;
        switch (this.state) {
            case 4:
                switch (this.kind) {
                    case 2:
                    case 6:
                    case 7:
                    case 9:
                    case 11:
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 10:
                    case 12:
                    default:
                        return;
                }
        }
        boolean onScreen = true;
        if (camX > this.maxX) {
            onScreen = false;
        } else if (camX + GameStateManager.scaledWidth < this.minX) {
            onScreen = false;
        } else {
            if (!this.facingLeft) {
                bx1 = boundLeft[this.kind];
                bx2 = boundRight[this.kind];
            } else {
                bx1 = -boundRight[this.kind];
                bx2 = -boundLeft[this.kind];
            }
            // Box edges converted to pixels; any part inside the screen counts as on screen.
            if ((((this.posX + bx1) - camX) >> 10) > GameEngine.screenWidth) {
                onScreen = false;
            } else if ((((this.posX + bx2) - camX) >> 10) < 0) {
                onScreen = false;
            } else if ((((this.posY + boundTop[this.kind]) - camY) >> 10) > GameEngine.screenHeight) {
                onScreen = false;
            } else if ((((this.posY + boundBottom[this.kind]) - camY) >> 10) < 0) {
                onScreen = false;
            }
        }

        if (onScreen) {
            int drawX = (this.posX - camX) >> 10;
            int drawY = (this.posY - camY) >> 10;
            // blink while the post-hit flash is running
            if (this.boosted && this.flashTime > 0 && (this.flashTime % 200) < 100) {
                // Example: flashTime 2950 leaves 150 and draws, while 2880 leaves 80 and hides the
                // frame. Returning here also skips painting any children.
                return;
            }
            this.sprite.paintAt(g, drawX, drawY);
            this.active = true;
        } else if (this.state == 3) {
            switch (this.kind) {
                case 1:
                case 5:
                case 12:
                case 13:
                    // Leaving the screen ends the knock-back flight.
                    this.state = 4;
                    break;
            }
        }
        switch (this.kind) {
            case 9:
                for (int i = 0; i < 5; i++) {
                    this.children[i].paint(g, camX, camY);
                }
                return;
            default:
                return;
        }
    }
}
