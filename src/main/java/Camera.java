import javax.microedition.lcdui.Graphics;

/**
 * Scrolling sprite. Either stays next to an anchor object or scrolls
 * across the level ahead of the rival.
 */
public final class Camera
{
    /**
     * Positions are fixed-point with 1024 units per pixel (paint shifts by 10): startX and minGap
     * are 250 px, offsetX is 50 px back, scrollSpeed is 10 px per second.
     */
    private static int startX = 256000;
    private static int minGap = 256000;
    private static int offsetX = -51200;
    private static int scrollSpeed = 10240;

    /** Current position in fixed-point pixels. */
    private int x;

    /** Scroll velocity in fixed-point units per second. */
    private int velocity;

    /** Whether the sprite is held at an anchor (no scrolling). */
    private boolean following;

    /** Sprite for display. */
    private Mover2 cameraSprite;

    /**
     * Load the sprite and set the initial position. With an anchor, the
     * sprite is placed relative to it and does not scroll; otherwise it
     * starts at startX and scrolls at constant speed.
     *
     * @param anchor anchor object (may be null)
     */
    public final void follow(Enemy anchor)
    {
        // Resource 13 is loaded before the Mover2 is built from it; dispose unloads it again.
        Init.load(13, 0);
        this.cameraSprite = new Mover2(13, 0);
        if (anchor != null)
        {
            // Anchored: placed 50 px behind the anchor once and never moved by update, since
            // following skips the scroll step.
            this.x = anchor.getPosX() + offsetX;
            this.following = true;
            this.cameraSprite.setSequence(1, true);
        }
        else
        {
            this.x = startX;
            this.velocity = scrollSpeed;
            this.following = false;
            this.cameraSprite.setSequence(0, true);
        }
        this.cameraSprite.setTransform(0);
    }

    /**
     * Start scrolling backwards.
     * Sets velocity to negative and flips sprite transform.
     */
    public final void unfollow()
    {
        this.following = false;
        this.cameraSprite.setSequence(0, true);
        // Transform 2 is the value Player2 uses when facing left, so the backward scroll shows the
        // mirrored sprite. Requires follow to have created the sprite first.
        this.cameraSprite.setTransform(2);
        this.velocity = -scrollSpeed;
    }

    /**
     * Zero the velocity.
     */
    public final void stop()
    {
        this.velocity = 0;
    }

    /**
     * Release sprite resources.
     */
    public final void dispose()
    {
        this.cameraSprite = null;
        Init.unload(13, 0);
    }

    /** Sets the current X. */
    public final void setX(int value)
    {
        this.x = value;
    }

    /** Returns current X. */
    public final int getX()
    {
        return this.x;
    }

    /**
     * Update position and sprite animation.
     * When scrolling, moves by dt*velocity and stays at least minGap
     * ahead of anchorX (if positive).
     *
     * @param anchorX rival position to constrain against
     * @param dt      time delta in ms
     */
    public final void update(int anchorX, int dt)
    {
        if (!this.following)
        {
            // Velocity is per second and dt in ms, e.g. 10240 * 50 / 1000 = 512, half a pixel per
            // 50 ms tick.
            this.x += this.velocity * dt / 1000;
            // An anchorX of zero or less turns the clamp off. Otherwise x is pulled back to at
            // least 250 px ahead of it, even while scrolling backwards.
            if (anchorX > 0 && this.x - anchorX < minGap)
            {
                this.x = anchorX + minGap;
            }
        }
        this.cameraSprite.advance(dt);
    }

    /**
     * Paint the sprite at its current position.
     */
    public final void paint(Graphics g, int camX, int camY)
    {
        // Subtraction binds before the shift, so this is (x - camX) >> 10 in whole pixels; camY is
        // used unshifted.
        int screenX = this.x - camX >> 10;
        this.cameraSprite.paintAt(g, screenX, camY - 40);
    }
}
