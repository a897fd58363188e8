/*
 * Moves a looping sprite horizontally at a fixed-point speed and draws it 30 pixels above a
 * baseline given by the caller. init loads resource 11 and creates the sprite, so it must come
 * before update and paint; release unloads it. Nothing moves or draws unless the inherited active
 * flag is set.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingSprite extends RivalCar {
   private Mover2 sprite;
   private int speed;
   private int position;
   private static int startX = -25600;
   private static int baseSpeed = 10240;

   protected final int spriteId() {
      return 570556807;
   }

   public final void init() {
      super.init();
      this.position = startX;
      this.speed = baseSpeed;
      Init.load(11, 0);
      this.sprite = new Mover2(11, 0);
      this.sprite.setSequence(0, true);
   }

   public final void release() {
      super.release();
      this.sprite = null;
      Init.unload(11, 0);
   }

   public final void resetSpeed() {
      this.speed = baseSpeed;
   }

   public final void stopMoving() {
      this.speed = 0;
   }

   /**
    * Speed rises in steps of baseSpeed, so two calls after resetSpeed give 30720.
    */
   public final void accelerate() {
      this.speed += baseSpeed;
   }

   public final void setPosition(int position) {
      this.position = position;
   }

   public final int getPosition() {
      return this.position;
   }

   public final void update(int elapsed) {
      if (!active) {
         return;
      }
      // Speed is per second: 10240 over 100 ms adds 1024, which is one pixel after the >>10 in
      // paint.
      this.position += this.speed * elapsed / 1000;
      this.sprite.advance(elapsed);
   }

   public final void paint(Graphics graphics, int viewX, int baseY) {
      if (!active) {
         return;
      }

      int screenX = this.position - viewX >> 10;
      this.sprite.paintAt(graphics, screenX, baseY - 30);
   }

   public final void getScreenPoint(int[] out, int viewX, int baseY) {
      // The point lies 6 pixels right of the sprite's drawn x and 38 pixels above its drawn y.
      out[0] = (this.position - viewX >> 10) + 6;
      out[1] = baseY - 30 - 38;
   }

   public final int getDirectionX() {
      this.sprite.computeBounds();
      return -Mover2.bounds[2];
   }

   public final void spawnEffects(GameScreen screen) {
      this.sprite.computeBounds();
      int baseY = screen.getProgressPercent() << 10;
      // bounds are in pixels, so they are shifted left by 10 into world units; the vertical base
      // comes from the screen's progress percent, not from a stored y.
      EffectPool.spawnArea(this.position + (Mover2.bounds[0] << 10), baseY + (Mover2.bounds[1] << 10), this.position + (Mover2.bounds[2] << 10), baseY + (Mover2.bounds[3] << 10), 10);
   }
}
