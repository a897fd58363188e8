/*
 * Keeps a fixed-size pool of stationary animated objects in parallel static arrays, one index per
 * object. init must run once first to load the three types' animations and measure their bounds.
 * Then allocate sizes the arrays, add fills each index, and sortByLeftEdge orders them for paint's
 * windowed scan. paint marks on-screen objects visible, and only visible objects are advanced by
 * update or reported by hitTest. Each object runs a small state machine: 0 idle, 1 one-shot
 * action, 2 dying, 3 gone.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteBank
{
    /**
     * Type ids accepted by add, mapped to slots 0 to 2 by position; the other tables are indexed
     * by slot.
     */
    private static final int TYPE_IDS[] = {
        2, 4, 5
    };
    private static final int SPRITE_IDS[] = {
        68, 68, 68
    };
    private static final int SPRITE_SETS[] = {
        0, 0, 0
    };
    private static final int IDLE_SEQ[] = {
        0, 1, 2
    };
    /**
     * A negative sequence means the type has none. Without an action sequence the idle timer is -1
     * and the object stays idle; without a death sequence kill goes straight to state 3.
     */
    private static final int ACTION_SEQ[] = {
        -1, -1, -1
    };
    private static final int DEATH_SEQ[] = {
        -1, -1, 3
    };
    private static int count = 0;
    private static int mType[];
    private static int mLeftX[];
    private static int mTopY[];
    private static int mRightX[];
    private static int mBottomY[];
    private static int mState[];
    private static int mTimer[];
    private static Mover2 mSprite[];
    /**
     * Set only by paint, so a newly added object is neither updated nor hit until it has been
     * painted in view.
     */
    private static boolean mVisible[];
    // per-type bounds relative to the sprite origin, in 10-bit fixed point
    private static final int BOUND_LEFT[] = new int[3];
    private static final int BOUND_TOP[] = new int[3];
    private static final int BOUND_RIGHT[] = new int[3];
    private static final int BOUND_BOTTOM[] = new int[3];

    public static final int getCount()
    {
        return count;
    }

    public static final void init()
    {
        for(int i = 0; i < 3; i++)
        {
            Init.load(SPRITE_IDS[i], SPRITE_SETS[i]);
            Mover2 spite = new Mover2(SPRITE_IDS[i], SPRITE_SETS[i]);
            spite.playSequence(IDLE_SEQ[i]);
            spite.computeBounds();
            // Pixel bounds are shifted left 10 bits into world units, so add can offset them by
            // world coordinates.
            BOUND_LEFT[i] = Mover2.bounds[0] << 10;
            BOUND_TOP[i] = Mover2.bounds[1] << 10;
            BOUND_RIGHT[i] = Mover2.bounds[2] << 10;
            BOUND_BOTTOM[i] = Mover2.bounds[3] << 10;
        }
    }

    public static final void allocate(int i)
    {
        count = i;
        mType = new int[i];
        mLeftX = new int[i];
        mTopY = new int[i];
        mRightX = new int[i];
        mBottomY = new int[i];
        mState = new int[i];
        mTimer = new int[i];
        mSprite = new Mover2[i];
        mVisible = new boolean[i];
    }

    public static final void release()
    {
        mType = null;
        mLeftX = null;
        mTopY = null;
        mRightX = null;
        mBottomY = null;
        mState = null;
        mTimer = null;
        mVisible = null;
        // Unloads once per slot, balancing the three loads in init.
        for(int i = 0; i < 3; i++)
            Init.unload(SPRITE_IDS[i], SPRITE_SETS[i]);

        for(int i = 0; i < count; i++)
            mSprite[i] = null;

        mSprite = null;
    }

    /**
     * x and y are the object's origin in world units, and the stored box is absolute. type must be
     * one of TYPE_IDS: any other value leaves i at 3, and the table lookups with index 3 throw.
     */
    public static final void add(int idx, int type, int x, int y)
    {
        int i;
        for(i = 0; i < 3; i++)
            if(TYPE_IDS[i] == type)
                break;

        mType[idx] = i;
        mSprite[idx] = new Mover2(SPRITE_IDS[mType[idx]], SPRITE_SETS[mType[idx]]);
        setState(idx, 0);
        mLeftX[idx] = x + BOUND_LEFT[mType[idx]];
        mTopY[idx] = y + BOUND_TOP[mType[idx]];
        mRightX[idx] = x + BOUND_RIGHT[mType[idx]];
        mBottomY[idx] = y + BOUND_BOTTOM[mType[idx]];
        mVisible[idx] = false;
    }

    /**
     * Selection sort on mLeftX that swaps every parallel array except mVisible. add has just set
     * mVisible all false, so sorting must happen before the first paint.
     */
    public static final void sortByLeftEdge()
    {
        for(int i = 0; i < count; i++)
        {
            int min = -1;
            int minIdx = -1;
            for(int j = i; j < count; j++)
                if(minIdx < 0 || mLeftX[j] < min)
                {
                    min = mLeftX[j];
                    minIdx = j;
                }

            if(minIdx >= 0)
            {
                LevelBase.swap(mType, i, minIdx);
                LevelBase.swap(mLeftX, i, minIdx);
                LevelBase.swap(mTopY, i, minIdx);
                LevelBase.swap(mRightX, i, minIdx);
                LevelBase.swap(mBottomY, i, minIdx);
                LevelBase.swap(mState, i, minIdx);
                LevelBase.swap(mTimer, i, minIdx);
                Mover2 q = mSprite[minIdx];
                mSprite[minIdx] = mSprite[i];
                mSprite[i] = q;
            }
        }

    }

    private static final void setState(int idx, int newState)
    {
        mState[idx] = newState;
        switch(newState)
        {
        case 0:
            mSprite[idx].setSequence(IDLE_SEQ[mType[idx]], true);
            // The action delay, in ticks, comes from RandomUtil.nextInRange(3000, 6000).
            if(ACTION_SEQ[mType[idx]] >= 0)
                mTimer[idx] = RandomUtil.nextInRange(3000, 6000);
            else
                mTimer[idx] = -1;
            break;

        case 1:
            mSprite[idx].setSequence(ACTION_SEQ[mType[idx]], false);
            break;

        case 2:
            if(DEATH_SEQ[mType[idx]] >= 0)
                mSprite[idx].setSequence(DEATH_SEQ[mType[idx]], false);
            else
                mState[idx] = 3;
            break;

        case 3:
            break;
        }
    }

    /**
     * Returns the hit object's type slot (0 to 2), not its type id, or -1 for no hit. Touching
     * edges count as contact: with px 0 and pw 10, an object whose left edge is 10 is still hit.
     */
    public static final int hitTest(int idx, int px, int py, int pw, int ph)
    {
        if(!mVisible[idx])
            return -1;
        switch(mState[idx])
        {
        case 2:
        case 3:
            return -1;
        }
        if(px + pw < mLeftX[idx])
            return -1;
        if(py + ph < mTopY[idx])
            return -1;
        if(mRightX[idx] < px)
            return -1;
        if(mBottomY[idx] < py)
            return -1;
        else
            return mType[idx];
    }

    public static final void kill(int idx)
    {
        setState(idx, 2);
    }

    public static final void update(int ticks)
    {
        for(int i = 0; i < count; i++)
        {
            if(!mVisible[i])
                continue;
            switch(mState[i])
            {
            case 0:
                // Only a positive timer counts down, so types whose timer is -1 never enter state
                // 1.
                if(mTimer[i] > 0)
                {
                    mTimer[i] -= ticks;
                    if(mTimer[i] <= 0)
                        setState(i, 1);
                }
                break;

            case 1:
                if(mSprite[i].isFinished())
                    setState(i, 0);
                break;

            case 2:
                if(mSprite[i].isFinished())
                    setState(i, 3);
                break;

            // Gone objects skip advance through continue.
            case 3:
                continue;
            }
            mSprite[i].advance(ticks);
        }

    }

    public static final void paint(Graphics g, int camX, int camY)
    {
        // Skips leading objects whose right edge is left of the camera, then extends the range
        // while left edges start before the view's right side. This depends on the ascending left
        // edges that sortByLeftEdge produces.
        int startIndex = 0;
        while(startIndex < count && mRightX[startIndex] < camX)
            startIndex++;
        int endIndex = startIndex;
        while(endIndex < count && mLeftX[endIndex] < camX + GameStateManager.scaledWidth)
            endIndex++;
        endIndex--;

        for(int i = startIndex; i <= endIndex; i++)
        {
            switch(mState[i])
            {
            case 3:
                break;

            default:
                // Objects out of view vertically become invisible; gone objects keep their last
                // flag.
                mVisible[i] = false;
                if(mBottomY[i] >= camY && mTopY[i] <= camY + GameStateManager.scaledHeight)
                {
                    // Subtracting the bound offsets recovers the origin passed to add, before the
                    // conversion to pixels.
                    int dx = mLeftX[i] - BOUND_LEFT[mType[i]] - camX;
                    int dy = mTopY[i] - BOUND_TOP[mType[i]] - camY;
                    mSprite[i].paintAt(g, dx >> 10, dy >> 10);
                    mVisible[i] = true;
                }
                break;
            }
        }

    }
}
