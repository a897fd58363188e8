/*
 * Moves an animated icon along the x axis using fixed-point positions. init sets value and step
 * and loads resource 67,0 for the icon. update adds step times elapsed milliseconds over 1000 to
 * value, and paint and getScreenPoint shift by 10 bits to get a pixel x. init must run before an
 * active update or paint, since both use the icon that release clears.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends RivalCar {
  private static int startValue = -0xa000;
  private static int stepValue = 0x5200;
  private int value;
  private int step;
  private Mover2 icon;

  protected final int spriteId() {
    return 570556970;
  }

  public final void init() {
    super.init();
    this.value = startValue;
    this.step = stepValue;
    Init.load(67,0);
    this.icon = new Mover2(67,0);
    this.icon.setSequence(1,true);
  }

  public final void release() {
    super.release();
    this.icon = null;
    Init.unload(67,0);
  }

  public final void resetStep() {
    this.step = stepValue;
  }

  public final void accelerate() {
    this.step += stepValue;
  }

  public final void setPosition(int val) {
    this.value = val;
  }

  public final int getPosition() {
    return this.value;
  }

  public final void update(int deltaMs) {
    if(!this.active) {
      return;
    }
    // With step 0x5200 (20992) and deltaMs 50, value grows by 20992*50/1000 = 1049 units.
    this.value += this.step * deltaMs / 1000;
    this.icon.advance(deltaMs);
  }

  public final void paint(Graphics graphics, int cameraX, int cameraY) {
    if(!this.active) {
      return;
    }
    // Subtraction binds tighter than >>, so the camera offset is removed before dividing by 1024.
    int drawX = this.value - cameraX >> 10;
    this.icon.paintAt(graphics, drawX, 0);
  }

  public final void getScreenPoint(int[] bbox, int xPos, int yPos) {
    bbox[0] = this.value - xPos >> 10;
    bbox[1] = 38;
  }
}
