/*
 * Moves an object back and forth along a point path, in coordinates with 10 fractional bits, and
 * animates it with a Mover2. The constructor picks a path from the candidates and loads the type's
 * animation. update interpolates between two consecutive path points and turns round at either
 * end. paint draws the object relative to a camera, and dispose releases what the constructor
 * loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class MovingObject
{
    // per-type properties
    private static final int[] HALF_W = { 22, 23 };
    /**
     * Ticks needed to travel one path segment, per type.
     */
    private static final int[] SPEED  = { 4000, 1000 };
    /**
     * Half-width of the object's bar per type, used for its left and right edges.
     */
    private static final int[] MAX_X  = { 17920, 15360 };
    private static final int[] OFFSET_Y = { 2560, 0 };
    private static final int[] VIS_PART = { 19, 17 };
    private static final int[] LIFE_PART = { 0, 0 };
    private static final int[] PART_MATRIX = { 0, 0 };
    private static final boolean[] CAN_BACK = { true, false };

    /**
     * Returns the type slot whose HALF_W equals the argument, or -1. The constructor indexes the
     * tables with this result directly, so it needs a value that isValidType accepts.
     */
    private static final int indexOfType(int segLenX)
    {
        for(int i = 0; i < HALF_W.length; i++)
            if(HALF_W[i] == segLenX)
                return i;
        return -1;
    }

    public static final boolean isValidType(int segLenX)
    {
        return indexOfType(segLenX) != -1;
    }

    private PointArrays path;
    private long timer;
    private int firstMove;
    private int secondMove;
    private int movedDir;
    private int lastDx;
    private int lastDy;
    private int x;
    private int y;
    private int type;
    private final int halfBarWidth;
    private Mover2 visPart;

    public final int getDx()
    {
        // Movement since the previous update: x minus the x saved before that update.
        return x - lastDx;
    }

    public final int getDy()
    {
        return y - lastDy;
    }

    public MovingObject(int segLenX, int segLenY, int optimal,
        PointArrays trajectories[], int xRange, int yRange)
    {
        type = indexOfType(segLenX);
        halfBarWidth = MAX_X[type];
        // find trajectory within range of specified start
        int j;
        // The first non-empty path whose first point lies within xRange of segLenY and within
        // yRange of optimal is used. The path needs at least two points, since secondMove starts
        // at 1.
        for(j = 0; j < trajectories.length; j++)
        {
            if(trajectories[j].xs.length <= 0) continue;
            int l = Math.abs(trajectories[j].xs[0] - segLenY);
            int i1 = Math.abs(trajectories[j].ys[0] - optimal);
            if(l <= xRange && i1 <= yRange) break;
        }
        if(j >= trajectories.length) throw new RuntimeException("cannot find trajectory for MoveableObject");
        else
        {
            this.path = trajectories[j];
            firstMove = 0;
            secondMove = 1;
            x = this.path.xs[firstMove];
            y = this.path.ys[firstMove];
            lastDx = x;
            lastDy = y;
            timer = 0;
            movedDir = 1;
            Init.load(VIS_PART[type], LIFE_PART[type]);
            visPart = new Mover2(VIS_PART[type], LIFE_PART[type]);
            visPart.setSequence(PART_MATRIX[type], true);
            return;
        }
    }

    public final void dispose()
    {
        // The arrays are cleared on the path object itself, so anything else holding that
        // PointArrays loses them too.
        path.xs = null;
        path.ys = null;
        path = null;
        visPart = null;
        Init.unload(VIS_PART[type], LIFE_PART[type]);
    }

    public final int getLeft()
    {
        return x - halfBarWidth;
    }

    public final int getRight()
    {
        return x + halfBarWidth;
    }

    /**
     * Fills two endpoints of a horizontal edge: result gets the left x and yBounds the right x,
     * both at y plus the type's vertical offset.
     */
    public final void getBounds(int result[], int yBounds[])
    {
        result[0] = getLeft();
        yBounds[0] = getRight();
        result[1] = yBounds[1] = y + OFFSET_Y[type];
    }

    public final void update(int ticks)
    {
        timer += ticks;
        // When a segment's time runs out, the next segment starts with timer 0 and any excess
        // ticks are dropped.
        if(timer > SPEED[type])
        {
            firstMove = secondMove;
            secondMove += movedDir;
            // Turning round at the ends: with 4 points, moving forward from 2 to 3 next gives
            // second 4, which becomes 2 with direction -1. Moving back past point 0 turns round to
            // 1 the same way.
            if(secondMove >= path.xs.length)
            {
                secondMove = path.xs.length - 2;
                movedDir = -1;
            }
            if(secondMove < 0)
            {
                secondMove = 1;
                movedDir = 1;
            }
            timer = 0;
        }
        lastDx = x;
        lastDy = y;
        // Linear interpolation in long arithmetic. Example: SPEED 4000, timer 1000 and a segment
        // from 0 to 4096 give x 1024.
        x = path.xs[firstMove] + (int)(timer * (path.xs[secondMove] - path.xs[firstMove]) / SPEED[type]);
        y = path.ys[firstMove] + (int)(timer * (path.ys[secondMove] - path.ys[firstMove]) / SPEED[type]);

        int dx = 0;
        // Types that cannot face backwards get transform 2 whenever they are not moving right.
        if(!CAN_BACK[type] && x <= lastDx)
            dx = 2;
        visPart.setTransform(dx);
        visPart.advance(ticks);
    }

    public final void paint(Graphics g, int x, int y)
    {
        // Nothing is drawn when the bar lies wholly outside the view horizontally; the draw
        // position drops the 10 fractional bits.
        if(getLeft() > x + GameStateManager.scaledWidth)
            return;
        if(getRight() < x)
        {
            return;
        } else
        {
            int i1 = (this.x - x) >> 10;
            int j1 = (this.y - y) >> 10;
            visPart.paintAt(g, i1, j1);
            return;
        }
    }
}
