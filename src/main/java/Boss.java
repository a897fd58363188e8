/*
 * Runs a boss through timed phases: it drops in, wanders side to side, slams to the ground with
 * rain effects and a screen shake, waits, then rises and wanders again. updatePhase counts the
 * phase timer down by elapsed milliseconds and either interpolates posY or calls setPhase, which
 * resets the timer, height and sprite sequence. Positions use 10 fractional bits, as the >>10 in
 * paint shows. Two hits end a round; the boss then retreats, hides while the screen shows five
 * markers, and drops in again until no round is left.
 */
import javax.microedition.lcdui.Graphics;

public final class Boss {
   private static int minWait = 1000;
   private static int maxWait = 2000;
   private static int maxHits = 4;
   private int hitsLeft;
   private int rangeX;
   private int baseY;
   private int posX;
   private int posY;
   private int speedX;
   private boolean disabled;
   private int waitTime;
   private boolean warned;
   private int hitCount;
   private int timer;
   private boolean flipped;
   private int cycles;
   private Mover2 sprite;
   /**
    * Lengths of sequences 1, 2 and 3, read on entering each phase so that advance can be scaled to
    * finish the sequence within the phase; they are static, so all Boss instances share them.
    */
   private static int phase1Length;
   private static int phase2Length;
   private static int phase3Length;
   private boolean invincible;
   private int phasesLeft;
   private int phase;

   /**
    * Remaining hits are hitsLeft plus two for each later round. At start this is 2 + (3 - 1) * 2 =
    * 6; after the sixth hit phasesLeft is 0 and hitsLeft is refilled to 2, giving 0.
    */
   public final int health() {
      return this.hitsLeft + (this.phasesLeft - 1 << 1);
   }

   public final void makeInvincible() {
      this.invincible = true;
   }

   public final void release() {
      Init.unload(12, 0);
      this.sprite = null;
   }

   /**
    * Must run before updatePhase or paint, as it loads resource 12 and creates the sprite. baseY
    * is 80 pixels above groundY, so the ground phases at baseY + 81920 sit exactly on groundY.
    */
   public final void start(int rangeX, int groundY) {
      this.warned = false;
      this.rangeX = rangeX;
      this.baseY = groundY - 81920;
      this.posX = 0;
      this.posY = this.baseY;
      this.speedX = 51200;
      this.phasesLeft = 3;
      this.hitsLeft = 2;
      this.flipped = true;
      this.invincible = false;
      Init.load(12, 0);
      this.sprite = new Mover2(12, 0);
      this.setPhase(6);
   }

   private final void setPhase(int phase) {
      this.phase = phase;
      switch (this.phase) {
         case 0:
            this.posY = this.baseY;
            this.timer = RandomUtil.nextInRange(1500, 4000);
            this.sprite.setSequence(0, true);
            break;
         case 1:
            this.timer = 500;
            this.sprite.setSequence(1, false);
            phase1Length = this.sprite.getTotalLength();
            this.disabled = false;
            break;
         case 2:
            this.timer = RandomUtil.nextInRange(minWait, maxWait);
            this.waitTime = this.timer;
            this.posY = this.baseY + 81920;
            this.sprite.setSequence(2, false);
            phase2Length = this.sprite.getTotalLength();
            break;
         case 3:
            this.timer = 500;
            this.posY = this.baseY + 81920;
            this.sprite.setSequence(3, false);
            phase3Length = this.sprite.getTotalLength();
            break;
         case 4:
            this.posY = this.baseY + 81920;
            this.timer = 2000;
            this.sprite.setSequence(0, true);
            break;
         case 5:
            // The timer starts already expired so the first marker fires as soon as the screen is
            // idle; cycles 5 gives five markers before phase 6.
            this.timer = -1;
            this.cycles = 5;
            break;
         case 6:
            this.timer = 1000;
            this.posY = this.baseY - 40960;
            this.sprite.setSequence(0, true);
            // Mirroring alternates on each drop-in: flipped starts true, so the first uses
            // transform 0, the next 2, and so on.
            this.sprite.setTransform(this.flipped ? 0 : 2);
            this.hitCount = 0;
            this.flipped = !this.flipped;
            break;
         case 7:
         default:
            break;
      }

   }

   public final void updatePhase(LevelScreen levelScreen, GameScreen screen, Player2 player, int elapsed) {
      switch (this.phase) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            this.timer -= elapsed;
            break;
         case 7:
         default:
            break;
      }

      switch (this.phase) {
         case 0:
            if (this.timer <= 0) {
               this.setPhase(1);
               return;
            }

            this.posX += this.speedX * elapsed / 1000;
            if (this.posX > this.rangeX) {
               this.speedX = -51200;
            }

            if (this.posX < 0) {
               this.speedX = 51200;
            }

            this.sprite.advance(elapsed);
            break;
         case 1:
            if (this.timer < 0) {
               this.setPhase(2);
               EffectPool.spawnRain(this.posX, this.posY);
               SoundPlayer.play(0, false);
               screen.startShake();
               return;
            }

            // Descent over 500 ms: timer 250 gives baseY + 40960, and scaling advance by
            // phase1Length / 500 ends sequence 1 as the boss lands.
            this.posY = this.baseY + (500 - this.timer) * 81920 / 500;
            this.sprite.advance(elapsed * phase1Length / 500);
            break;
         case 2:
            if (this.timer < 0) {
               // hit() is ignored while invincible, so this counter ends the loop: the fourth
               // ground wait sends the boss into the phase 4 retreat.
               if (this.invincible && ++this.hitCount >= maxHits) {
                  this.setPhase(4);
                  return;
               }

               this.setPhase(3);
               return;
            }

            this.sprite.advance(elapsed * phase2Length / this.waitTime);
            break;
         case 3:
            if (this.timer <= 0) {
               this.setPhase(0);
               return;
            }

            this.posY = this.baseY + this.timer * 81920 / 500;
            this.sprite.advance(elapsed * phase3Length / 500);
            break;
         case 4:
            if (this.timer <= 0) {
               if (this.phasesLeft <= 0) {
                  this.setPhase(7);
                  return;
               }

               this.setPhase(5);
               return;
            }

            // Timer 2000 gives baseY + 81920 (the ground) and timer 0 gives baseY - 40960, the
            // height phase 6 starts from.
            this.posY = this.baseY - 40960 + this.timer * 122880 / 2000;
            this.sprite.advance(elapsed);
            break;
         case 5:
            // Each marker waits for an idle screen and an expired timer, then rearms the timer at
            // 3000 ms when invincible or 1500 ms otherwise.
            if (!screen.isIdle() || this.timer >= 0) {
               return;
            }

            if (--this.cycles < 0) {
               this.setPhase(6);
               return;
            }

            this.timer = this.invincible ? 3000 : 1500;
            // The marker height is up to Mover.RANGE_Y above the player, or exactly the player's
            // height while the player is in state 2.
            int runY = player.getPosY() - RandomUtil.nextInRange(0, Mover.RANGE_Y);
            if (player.getState() == 2) {
               runY = player.getPosY();
            }

            screen.startMarker(runY);
            // warned limits this LevelBase.goTo call to once per start, and only for an invincible
            // boss.
            if (this.invincible && !this.warned) {
               LevelBase.goTo(570360100);
               this.warned = true;
            }
            break;
         case 6:
            if (this.timer <= 0) {
               this.setPhase(0);
               return;
            }

            this.posY = this.baseY - 40960 * this.timer / 1000;
            this.sprite.advance(elapsed);
            break;
         case 7:
         default:
            break;
      }

   }

   /**
    * The box is 30 pixels wide centered on posX and 50 pixels tall ending at posY; touching edges
    * count as an overlap.
    */
   public final boolean overlaps(int left, int top, int right, int bottom) {
      if (this.disabled) {
         return false;
      }

      if (left > this.posX + 15360) {
         return false;
      }

      if (right < this.posX - 15360) {
         return false;
      }

      if (top > this.posY) {
         return false;
      }

      if (bottom < this.posY - 51200) {
         return false;
      }

      return true;
   }

   public final boolean isDescending() {
      switch (this.phase) {
         case 1:
            return true;
         case 2:
         default:
            return false;
      }
   }

   public final boolean isOnGround() {
      switch (this.phase) {
         case 2:
            return true;
         default:
            return false;
      }
   }

   public final boolean isFinished() {
      return this.phase == 7;
   }

   /**
    * Ignored while invincible. The second hit of a round refills hitsLeft for the next round and
    * retreats through phase 4; a first hit rises through phase 3. Sequence 4 then replaces the
    * sequence the new phase set.
    */
   public final void hit() {
      if (this.invincible) {
         return;
      }

      SoundPlayer.play(0, false);
      if (--this.hitsLeft <= 0) {
         if (--this.phasesLeft >= 0) {
            this.hitsLeft = 2;
         }

         this.setPhase(4);
      } else {
         this.setPhase(3);
      }

      this.sprite.setSequence(4, true);
   }

   public final void disable() {
      this.disabled = true;
   }

   public final void paint(Graphics graphics, int viewX, int viewY) {
      switch (this.phase) {
         case 5:
         case 7:
            return;
         default:
            int screenX = this.posX - viewX >> 10;
            int screenY = this.posY - viewY >> 10;
            this.sprite.paintAt(graphics, screenX, screenY);
      }
   }
}
