/*
 * Base for an opponent car: init marks it active and builds its marker Sprite from the resource id
 * the subclass gives through spriteId, release drops that sprite, and subclasses supply movement,
 * painting and position.
 */
import javax.microedition.lcdui.Graphics;

public abstract class RivalCar {
   boolean active;
   Sprite marker;

   protected abstract int spriteId();

   public void init() {
      this.active = true;
      this.marker = new Sprite(ResourceUtil.loadResource(this.spriteId()));
   }

   public void release() {
      this.marker = null;
   }

   public void stopMoving() {
   }

   public abstract void update(int elapsed);

   public abstract void paint(Graphics graphics, int viewX, int baseY);

   public abstract int getPosition();

   public abstract void setPosition(int position);

   public abstract void accelerate();

   public abstract void getScreenPoint(int[] out, int viewX, int baseY);
}
