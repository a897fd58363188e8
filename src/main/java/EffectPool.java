/*
 * Keeps a pool of 64 moving, animated effects in fixed-point world coordinates, where 1024 units
 * make one pixel, with per-type tables for sprite, animation, lifetime and hit box. initPool
 * allocates the slots and loads sprites for the chosen mode. The spawn helpers fill free slots,
 * update moves and expires effects, findHit tests rectangles against them, and paint draws them
 * relative to a camera. release unloads according to the mode stored by initPool.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {
  private static int mode;
  private static final int[] spriteIds = new int[]{3, 2, 14, 16};
  private static final int[] spriteSets = new int[]{0, 0, 0, 0};
  private static final int[] sequenceIds = new int[]{2, 3, 0, 0};
  /**
   * A lifetime of -1 means the effect lasts one play of its animation instead of a fixed number of
   * milliseconds.
   */
  private static final int[] lifetimes = new int[]{5000, 5000, -1, -1};
  /**
   * Hit box offsets from the effect position in world units, so 10240 is 10 pixels; types 2 and 3
   * have empty boxes and findHit skips them.
   */
  private static final int[] hitX1 = new int[]{-10240, -5120, 0, 0};
  private static final int[] hitY1 = new int[]{-5120, -5120, 0, 0};
  private static final int[] hitX2 = new int[]{10240, 5120, 0, 0};
  private static final int[] hitY2 = new int[]{5120, 5120, 0, 0};
  /**
   * A type of -1 marks a free slot; the other arrays keep stale values for free slots.
   */
  private static int[] activeTypes;
  private static Mover2[] activeSprites;
  private static int[] activeX;
  private static int[] activeY;
  private static int[] activeVx;
  private static int[] activeVy;
  private static int[] activeTimers;
  private static final int maxEffects = 64;

  private static final int[] tmpVector = new int[2];

  public static final void initPool(int mode) {
    EffectPool.mode = mode;
    activeTypes = new int[maxEffects];
    activeSprites = new Mover2[maxEffects];
    activeX = new int[maxEffects];
    activeY = new int[maxEffects];
    activeVx = new int[maxEffects];
    activeVy = new int[maxEffects];
    activeTimers = new int[maxEffects];

    for(int i = 0; i < maxEffects; ++i) {
      activeTypes[i] = -1;
      activeSprites[i] = new Mover2();
    }

    // Mode 0 loads resources for types 2 and 3 only; mode 1 loads all four types.
    switch(EffectPool.mode) {
      case 0:
        Init.load(spriteIds[2],spriteSets[2]);
        Init.load(spriteIds[3],spriteSets[3]);
        break;
      case 1:
        Init.load(spriteIds[0],spriteSets[0]);
        Init.load(spriteIds[1],spriteSets[1]);
        Init.load(spriteIds[2],spriteSets[2]);
        Init.load(spriteIds[3],spriteSets[3]);
    }

  }

  public static final void release() {
    activeTypes = null;
    activeX = null;
    activeY = null;
    activeVx = null;
    activeVy = null;
    activeTimers = null;
    switch(mode) {
      case 0:
        Init.unload(spriteIds[2],spriteSets[2]);
        Init.unload(spriteIds[3],spriteSets[3]);
        break;
      case 1:
        Init.unload(spriteIds[0],spriteSets[0]);
        Init.unload(spriteIds[1],spriteSets[1]);
        Init.unload(spriteIds[2],spriteSets[2]);
        Init.unload(spriteIds[3],spriteSets[3]);
    }

    for(int i = 0; i < maxEffects; ++i) {
      activeSprites[i] = null;
    }

    activeSprites = null;
  }

  public static final void removeEffect(int index) {
    activeTypes[index] = -1;
  }

  public static final boolean isGroundType(int index) {
    switch(activeTypes[index]) {
      case 0:
        return true;
      default:
        return false;
    }
  }

  /**
   * Takes the lowest free slot; when all 64 are in use, the request is dropped.
   */
  private static final void spawn(int type, int x, int y, int vx, int vy) {
    int slot;
    for(slot = 0; slot < maxEffects && activeTypes[slot] != -1; ++slot) {
      ;
    }
    if(slot == maxEffects) {
      return;
    }
    activeTypes[slot] = type;
    activeX[slot] = x;
    activeY[slot] = y;
    activeVx[slot] = vx;
    activeVy[slot] = vy;
    activeSprites[slot].setStage(spriteIds[type],spriteSets[type]);
    // Fixed-life effects loop their sequence for the given time; the others play once, and their
    // timer equals the sequence's total length, so the slot frees when the animation ends.
    if(lifetimes[type] >= 0) {
      activeSprites[slot].setSequence(sequenceIds[type],true);
      activeTimers[slot] = lifetimes[type];
    } else {
      activeSprites[slot].setSequence(sequenceIds[type],false);
      activeTimers[slot] = activeSprites[slot].getTotalLength();
    }

  }

  public static final void spawnType0(int x, int y, int vx) {
    spawn(0,x,y,vx,0);
  }

  public static final void spawnType1(int x, int y, int vx) {
    spawn(1,x,y,vx,0);
  }

  public static final void spawnRandomA(int x, int y) {
    // Picks type 3 when the value mod 10 is 0 to 6, and type 2 otherwise.
    if(Math.abs(RandomUtil.random.nextInt()) % 10 < 7) {
      spawn(3,x,y,0,0);
    } else {
      spawn(2,x,y,0,0);
    }

  }

  private static void spawnRandomB(int x, int y) {
    if(Math.abs(RandomUtil.random.nextInt()) % 10 < 5) {
      spawn(2,x,y,0,0);
    } else {
      spawn(3,x,y,0,0);
    }

  }

  public static final void spawnRain(int x, int y) {
    for(int i = 0; i < 20; ++i) {
      // Spreads 20 effects up to 50 pixels either side of x and up to 50 pixels past y.
      spawnRandomB(RandomUtil.nextInRange(x - 51200,x + 51200),RandomUtil.nextInRange(y,y + 51200));
    }

  }

  public static final void spawnArea(int x1, int y1, int x2, int y2, int count) {
    for(int i = 0; i < 10; ++i) {
      spawnRandomB(RandomUtil.nextInRange(x1,x2),RandomUtil.nextInRange(y1,y2));
    }

  }

  public static final void spawnLine(int fromX, int fromY, int toX, int toY, int speed) {
    int vecX = toX - fromX;
    int vecY = toY - fromY;
    tmpVector[0] = vecX;
    tmpVector[1] = vecY;
    int len = TrigMath.vectorLength(tmpVector);
    // The direction is scaled to a 1024-based unit vector, then by speed. For a vector (3072,
    // 4096) of length 5120, (3072 << 10) / 5120 = 614, and at speed 1000, 1000 * 614 >> 10 = 599
    // units per second. A zero-length vector divides by zero and throws ArithmeticException.
    spawn(1,fromX,fromY,speed * ((vecX << 10) / len) >> 10,speed * ((vecY << 10) / len) >> 10);
  }

  public static final int getX(int index) {
    return activeX[index];
  }

  /**
   * Returns the lowest active slot whose box overlaps the rectangle from (x, y) to (x + w, y + h),
   * with touching edges counting as overlap; -1 means no hit.
   */
  public static final int findHit(int x, int y, int w, int h) {
    for(int i = 0; i < maxEffects; ++i) {
      if(activeTypes[i] != -1) {
        int type = activeTypes[i];
        switch(type) {
          case 2:
          case 3:
            break;
          default:
            if(activeX[i] + hitX2[type] >= x && activeX[i] + hitX1[type] <= x + w && activeY[i] + hitY2[type] >= y && activeY[i] + hitY1[type] <= y + h) {
              return i;
            }
        }
      }
    }

    return -1;
  }

  public static final void update(int deltaMs) {
    for(int i = 0; i < maxEffects; ++i) {
      if(activeTypes[i] != -1) {
        // A timer at zero or below frees the slot before it moves again that frame.
        activeTimers[i] -= deltaMs;
        if(activeTimers[i] <= 0) {
          activeTypes[i] = -1;
        } else {
          // Velocities are world units per second, multiplied before dividing: 2048 units per
          // second over 16 ms moves 32 units, while small speeds over short frames truncate to
          // zero.
          activeX[i] += activeVx[i] * deltaMs / 1000;
          activeY[i] += activeVy[i] * deltaMs / 1000;
          activeSprites[i].advance(deltaMs);
        }
      }
    }

  }

  public static final void paint(Graphics graphics, int cameraX, int cameraY) {
    for(int i = 0; i < maxEffects; ++i) {
      if(activeTypes[i] != -1) {
        // The subtraction binds before the shift, so the camera-relative position is converted to
        // pixels.
        int drawX = activeX[i] - cameraX >> 10;
        int drawY = activeY[i] - cameraY >> 10;
        activeSprites[i].paintAt(graphics,drawX,drawY);
      }
    }

  }
}
