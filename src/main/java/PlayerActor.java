/*
 * Controls the player character on top of Mover's physics. handleInput turns keys into velocity,
 * state changes and moves to linked points; animate picks sprite sequences each frame; update
 * steps a linked-point move before handing off to Mover. Sequences 6, 7 and 8 form a hurt chain
 * that skips input, trigger and shot checks. Contact with props, shots and a MiniGame uses the
 * Mover hit box, widened toward the facing side while attacking or jumping. resetState must run
 * before anything that touches the sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Mover {
   private static int walkSpeed = 61440;
   private static int jumpSpeed = 163840;
   private static int gravity = 307200;
   /**
    * Milliseconds that sequence 1 plays before steer switches to 13, and that 13 plays before
    * steer switches to 12.
    */
   private static int walkLimit = 500;
   private static int slideLimit = 500;
   private static int dashSpeed = 204800;
   private char[] label;
   private Mover2 sprite;
   private boolean jumping;
   /**
    * -1 is normal play; 0, 1 and 2 step through a move to a linked point, and during that move
    * update passes move = false to Mover.
    */
   private int stateMode;
   private int slideTimer;
   private int walkTimer;
   /**
    * Set to 1500 ms after recovering from a hurt chain; while it is positive, knockBack does
    * nothing.
    */
   private int cooldown;
   private int targetIndex;

   protected final int maxSpeedX() {
      return walkSpeed;
   }

   protected final int maxSpeedY() {
      return jumpSpeed;
   }

   protected final int getGravity() {
      return gravity;
   }

   /**
    * Sets the Mover hit box to 20 pixels wide centered on posX and 22.5 pixels tall ending at
    * posY. These fields are static on Mover, so other readers, such as Boss's marker height, see
    * the same values.
    */
   public PlayerActor() {
      super(true);
      this.label = new char[]{'x', '0', '0'};
      Mover.MIN_X = -10240;
      Mover.MIN_Y = -23040;
      Mover.RANGE_X = 20480;
      Mover.RANGE_Y = 23040;
   }

   /**
    * Defeated only with no hit points left in state 0 or 1, and not before a playing sequence 6, 7
    * or 8 has finished; a finished one falls through to true.
    */
   public final boolean isDefeated() {
      if (this.getHitPoints() > 0) {
         return false;
      }

      switch (this.getState()) {
         case 0:
         case 1:
            switch (this.sprite.sequence) {
               case 6:
               case 7:
               case 8:
                  if (!this.sprite.isFinished()) {
                     return false;
                  }
               default:
                  return true;
            }
         default:
            return false;
      }
   }

   /**
    * Formats the accumulated score as "x" followed by two digits, e.g. 37 gives x37, written into
    * the shared label array.
    */
   public final char[] buildLabel() {
      int value = this.getScoreAccum();
      label[1] = (char)('0' + value / 10);
      label[2] = (char)('0' + value % 10);
      return label;
   }

   private boolean isBusy() {
      switch (sprite.sequence) {
         case 6:
         case 7:
         case 8:
            return true;
         default:
            return false;
      }
   }

   /**
    * Calls Mover's setState first, then picks a sequence. States 0 and 1 let steer choose, state 2
    * plays 2 when rising and 3 when falling, and state 3 stops horizontal motion and plays 4. In
    * states 0 to 2 a playing hurt chain is left untouched.
    */
   protected final void setState(int state) {
      super.setState(state);

      switch (state) {
         case 0:
         case 1:
            if (!this.isBusy()) {
               this.steer(true);
            }
            break;
         case 2:
            if (!this.isBusy()) {
               this.sprite.setSequence(this.velY < 0 ? 2 : 3, true);
            }
            break;
         case 3:
            SoundPlayer.play(0, false);
            this.sprite.setSequence(4, false);
            this.velX = 0;
            break;
      }
   }

   public final void release() {
      super.release();
      this.sprite = null;
      Init.unload(1, 0);
   }

   /**
    * Loads resource 1 and creates the sprite; this must run before anything reads sprite, and
    * again after release.
    */
   public final void resetState() {
      Init.load(1, 0);
      this.sprite = new Mover2(1, 0);
      this.sprite.setSequence(0, false);
   }

   public final void attachTo(Level level) {
      super.attachTo(level);

      this.slideTimer = 0;
      this.walkTimer = 0;
      this.cooldown = 0;
      this.jumping = false;
      this.stateMode = -1;
   }

   /**
    * Chooses a sequence from velX and the current sequence, and sets it only when it changes or
    * force is true. Standing still runs 0, then 9, then 10 once each, and replays 10 each time it
    * ends. Moving runs 1, switches to 13 once walkTimer passes walkLimit and to 12 once slideTimer
    * passes slideLimit, all looping. Leaving 1 or 13 zeroes that sequence's timer.
    */
   private void steer(boolean force) {
      boolean loop;
      int sequence;
      if (this.velX == 0) {
         switch (sequence = this.sprite.sequence) {
            case 0:
               if (this.sprite.isFinished()) {
                  sequence = 9;
               }
               break;
            case 9:
               if (this.sprite.isFinished()) {
                  sequence = 10;
               }
               break;
            case 10:
               if (this.sprite.isFinished()) {
                  force = true;
                  sequence = 10;
               }
               break;
            default:
               sequence = 0;
         }
         loop = false;
      } else {
         switch (this.sprite.sequence) {
            case 1:
               if (this.walkTimer > walkLimit) {
                  sequence = 13;
               } else {
                  sequence = 1;
               }
               break;
            case 12:
               sequence = 12;
               break;
            case 13:
               if (this.slideTimer > slideLimit) {
                  sequence = 12;
               } else {
                  sequence = 13;
               }
               break;
            default:
               sequence = 1;
         }
         loop = true;
      }

      if (force || this.sprite.sequence != sequence) {
         if (sequence != 1) {
            this.walkTimer = 0;
         }

         if (sequence != 13) {
            this.slideTimer = 0;
         }

         this.sprite.setSequence(sequence, loop);
      }
   }

   /**
    * Does nothing during the hurt chain. In state 0, key 16 enters state 3 and key 128 looks for a
    * linked point to move to. In states 0 and 1, key 256 jumps and keys 64 and 32 walk left or
    * right. In state 2 the same keys set air acceleration, and key 16 plays sequence 5 once per
    * jump.
    */
   public final void handleInput(LevelBase levelBase, Level level) {
      if (this.isBusy()) {
         return;
      }

      SplashScreen screen = (SplashScreen)level;
      switch (this.getState()) {
         case 0:
         case 1:
            if (this.getState() == 0 && KeyInput.isHeld(16)) {
               this.setState(3);
            } else if (this.getState() == 0 && KeyInput.isHeld(128)) {
               int x = this.posX;
               int y = this.posY;
               int index;
               int type = 0;
               // Finds the first point of type 200 or more whose 32-pixel square, centered on the
               // point, contains the player's position; when none matches, index ends equal to the
               // point count.
               for(index = 0; index < screen.getPointCount(); ++index) {
                  if ((type = screen.getPointType(index)) >= 200) {
                     int left = screen.getPointX(index) - 16384;
                     if (x >= left && x <= left + 32768) {
                        int top = screen.getPointY(index) - 16384;
                        if (y >= top && y <= top + 32768) {
                           break;
                        }
                     }
                  }
               }

               int target;
               if (index >= screen.getPointCount()) {
                  target = -1;
               } else {
                  // linked points come in pairs whose types differ only in the lowest bit
                  if ((type & 1) == 0) {
                     ++type;
                  } else {
                     --type;
                  }

                  int partner;
                  for(partner = 0; partner < screen.getPointCount() && screen.getPointType(partner) != type; ++partner) {
                  }

                  // With no match, or a match that has no partner, targetIndex is -1 and no move
                  // starts; e.g. standing on a type 204 point moves to the first point of type
                  // 205.
                  target = partner >= screen.getPointCount() ? -1 : partner;
               }

               this.targetIndex = target;
               if (this.targetIndex >= 0) {
                  this.velX = this.velY = 0;
                  this.dispX = this.dispY = 0;
                  this.stateMode = 0;
                  this.sprite.setSequence(11, false);
               }
            } else if (KeyInput.wasHeld(256)) {
               // Lifts the player 4 pixels, with prevY set to match, before the jump velocity is
               // applied.
               this.posY = this.prevY = this.posY - 4096;
               this.setVelocityOnJump(this.facingRight ? walkSpeed : -walkSpeed, -jumpSpeed);
            } else if (KeyInput.isHeld(64)) {
               this.velX = -walkSpeed;
            } else if (KeyInput.isHeld(32)) {
               this.velX = walkSpeed;
            } else {
               this.velX = 0;
            }
            break;
         case 2:
            if (KeyInput.isHeld(64)) {
               this.dispX = -dashSpeed;
            }

            if (KeyInput.isHeld(32)) {
               this.dispX = dashSpeed;
            }

            if (!this.jumping && KeyInput.isHeld(16)) {
               this.sprite.setSequence(5, false);
               this.jumping = true;
               SoundPlayer.play(0, false);
            }
      }

   }

   /**
    * Air acceleration carries over only in state 2; in states 0, 1 and 3 this clears it.
    */
   protected final void restrictAccelX() {
      switch (this.getState()) {
         case 0:
         case 1:
         case 3:
            this.dispX = 0;
         default:
            break;
      }
   }

   protected final void restrictAccelY() {
   }

   /**
    * dispX is per second: dashSpeed 204800 over 50 ms adds 10240 to velX.
    */
   protected final void applyInput(boolean flag, int elapsed) {
      this.velX += this.dispX * elapsed / 1000;
   }

   protected final void applyAccelY(int elapsed) {
      this.velY += this.dispY * elapsed / 1000;
   }

   /**
    * In normal play this drives the hurt chain from 6 to 7 to 8 and otherwise updates the sequence
    * by state. It clears the jumping flag once sequence 5 ends or is replaced, mirrors the sprite
    * from facingRight and advances it. During a linked-point move it only advances the sprite.
    */
   protected final void animate(int prevVelY, int elapsed) {
      switch (this.stateMode) {
         case -1:
            switch (this.sprite.sequence) {
               case 6:
                  this.sprite.advance(elapsed);
                  if (this.sprite.isFinished()) {
                     this.sprite.setSequence(7, false);
                  }
                  return;
               case 7:
                  this.sprite.advance(elapsed);
                  if (this.sprite.isFinished()) {
                     this.velX = 0;
                     this.sprite.setSequence(8, false);
                  }
                  return;
               case 8:
                  this.sprite.advance(elapsed);
                  if (this.sprite.isFinished() && this.getHitPoints() > 0) {
                     // Recovery after sequence 8, only with hit points left: a half-height jump, a
                     // 1500 ms cooldown, and sequence 5 with the jumping flag set.
                     this.posY = this.prevY = this.posY - 4096;
                     this.setVelocityOnJump(0, -(jumpSpeed >> 1));
                     this.cooldown = 1500;
                     this.sprite.setSequence(5, false);
                     this.jumping = true;
                     SoundPlayer.play(0, false);
                  }
                  break;
               default:
                  switch (this.getState()) {
                     case 0:
                     case 1:
                        this.steer(false);
                        break;
                     case 2:
                        // Switches to the falling sequence at the top of the arc, unless sequence
                        // 5 is playing.
                        if (prevVelY < 0 && this.velY > 0 && !this.jumping) {
                           this.sprite.setSequence(3, true);
                        }
                        break;
                     case 3:
                        // Holding key 16 alternates sequences 4 and 5; releasing it returns to
                        // state 0 when the current one ends.
                        if (this.sprite.isFinished()) {
                           if (KeyInput.isHeld(16)) {
                              if (this.sprite.sequence == 4) {
                                 this.sprite.setSequence(5, false);
                              } else {
                                 SoundPlayer.play(0, false);
                                 this.sprite.setSequence(4, false);
                              }
                           } else {
                              this.setState(0);
                           }
                        }
                  }

                  if (this.jumping) {
                     if (this.sprite.sequence != 5) {
                        this.jumping = false;
                     } else if (this.sprite.isFinished()) {
                        this.jumping = false;
                        if (this.getState() == 2) {
                           this.sprite.setSequence(this.velY < 0 ? 2 : 3, true);
                        }
                     }
                  }

                  this.sprite.setTransform(this.facingRight ? 0 : 2);
                  this.sprite.advance(elapsed);
               }
            break;
         default:
            this.sprite.advance(elapsed);
      }

   }

   /**
    * Steps a linked-point move before Mover's update. When sequence 11 ends, the player is placed
    * at the target point in state 2 and the view scrolls by the pixel distance moved. Once the
    * scroll stops, 11 plays again, and normal play resumes when it ends. Afterwards the cooldown
    * counts down and the walk and slide timers grow while their sequences play.
    */
   public final void update(LevelBase levelBase, SplashScreen screen, boolean move, int elapsed) {
      switch (this.stateMode) {
         case 0:
            if (this.sprite.isFinished()) {
               int oldX = this.posX;
               int oldY = this.posY;
               this.posX = this.prevX = screen.getPointX(this.targetIndex);
               this.prevY = screen.getPointY(this.targetIndex);
               this.posY = this.prevY + screen.getHeight();
               this.setState(2);
               this.checkSurface(screen);
               screen.startScroll(this.posX - oldX >> 10, this.posY - oldY >> 10);
               this.stateMode = 1;
            }

            move = false;
            break;
         case 1:
            if (!screen.isScrolling()) {
               this.stateMode = 2;
               this.sprite.setSequence(11, false);
            }

            move = false;
            break;
         case 2:
            if (this.sprite.isFinished()) {
               this.stateMode = -1;
            }

            move = false;
      }

      super.update(levelBase, screen, move, elapsed);
      if (this.cooldown > 0) {
         this.cooldown -= elapsed;
      }

      if (this.sprite.sequence == 1) {
         this.walkTimer += elapsed;
      }

      if (this.sprite.sequence == 13) {
         this.slideTimer += elapsed;
      }

   }

   public final void checkSurface(SplashScreen screen) {
      switch (this.getState()) {
         case 0:
         case 3:
            super.checkBlocked(screen);
            break;
         case 2:
            super.checkLanding(screen);
         case 1:
         default:
            break;
      }

   }

   /**
    * Hidden while the view scrolls during a linked-point move.
    */
   public final void paint(Graphics graphics, int x, int y) {
      switch (this.stateMode) {
         case 1:
            break;
         default:
            this.sprite.paintAt(graphics, x, y);
      }

   }

   /**
    * Skipped during the hurt chain. In state 3 the hit box grows 10 pixels toward the facing side;
    * while jumping it instead grows 22.5 pixels that way and 12.5 pixels upward. E.g. jumping
    * while facing left gives left = posX - 33280 and width 43520, so the right edge stays at posX
    * + 10240.
    */
   public final void checkMiniGame(StageTwoScreen stage, MiniGame game) {
      if (this.isBusy()) {
         return;
      }

      int offsetX = 0;
      int offsetY = 0;
      int extraWidth = 0;
      int extraHeight = 0;
      if (this.getState() == 3) {
         extraWidth = 10240;
         if (!this.facingRight) {
            offsetX = -10240;
         }
      }

      if (this.jumping) {
         extraWidth = 23040;
         if (!this.facingRight) {
            offsetX = -23040;
         }

         offsetY = -12800;
         extraHeight = 12800;
      }

      int left = this.posX + Mover.MIN_X + offsetX;
      int top = this.posY + Mover.MIN_Y + offsetY;
      if (!game.hitTest(left, top, left + Mover.RANGE_X + extraWidth, top + Mover.RANGE_Y + extraHeight)) {
         return;
      }

      // Both branches require an idle game. Outside its stage the game is hit only by a jump.
      // Inside it, state 3 or a jump hits it, and any other contact pushes the player away and
      // turns the game toward them.
      if (!game.isInStage()) {
         if (game.isIdle() && this.jumping) {
            game.takeHit(stage, this);
         }
      } else if (game.isIdle()) {
         if (this.getState() == 3 || this.jumping) {
            game.takeHit(stage, this);
            return;
         }

         this.knockBack(game.getStageX() > this.posX, false);
         game.updateFacing(this);
      }

   }

   /**
    * A findHitSprite result of 1 adds a hit point and 2 adds score with a sound; other results are
    * ignored.
    */
   public final void collectPickups(Level level) {
      switch (Level.findHitSprite(this.posX + Mover.MIN_X, this.posY + Mover.MIN_Y, Mover.RANGE_X, Mover.RANGE_Y)) {
         default:
            break;
         case 1:
            this.addHitPoint();
            break;
         case 2:
            SoundPlayer.play(0, false);
            this.accumulateScore(1, 25, level.getViewTileX(), level.getViewTileY());
      }

   }

   /**
    * Runs only in normal play and outside the hurt chain; the hit box is widened as in
    * checkMiniGame.
    */
   public final void checkTriggers(LevelBase levelBase, Level level) {
      if (this.isBusy()) {
         return;
      }

      switch (this.stateMode) {
         case -1:
            int offsetX = 0;
            int offsetY = 0;
            int extraWidth = 0;
            int extraHeight = 0;
            if (this.getState() == 3) {
               extraWidth = 10240;
               if (!this.facingRight) {
                  offsetX = -10240;
               }
            }

            if (this.jumping) {
               extraWidth = 23040;
               if (!this.facingRight) {
                  offsetX = -23040;
               }

               offsetY = -12800;
               extraHeight = 12800;
            }

            Enemy enemy;
            // An invulnerable prop found only by the widened box is looked up again with the plain
            // body box, so it reacts only to body contact.
            if ((enemy = level.findPropAt(this.posX + Mover.MIN_X + offsetX, this.posY + Mover.MIN_Y + offsetY, Mover.RANGE_X + extraWidth, Mover.RANGE_Y + extraHeight)) != null && enemy.isInvulnerable()) {
               enemy = level.findPropAt(this.posX + Mover.MIN_X, this.posY + Mover.MIN_Y, Mover.RANGE_X, Mover.RANGE_Y);
            }

            if (enemy != null) {
               boolean fromLeft = this.posX < enemy.getPosX();
               boolean targetable = enemy.isTargetable();
               // Without an attack, or against an invulnerable prop, a targetable prop knocks the
               // player back and is activated. With an attack, a prop in front of the player is
               // triggered, and one behind knocks the player back only if targetable.
               if (this.getState() != 3 && !this.jumping || enemy.isInvulnerable()) {
                  if (targetable) {
                     this.knockBack(fromLeft, enemy.canFire());
                     enemy.activate(fromLeft);
                  }
               } else {
                  if (this.facingRight && fromLeft || !this.facingRight && !fromLeft) {
                     enemy.trigger(levelBase, this.posX < enemy.getPosX());
                     return;
                  }

                  if (targetable) {
                     this.knockBack(fromLeft, enemy.canFire());
                     enemy.activate(fromLeft);
                     return;
                  }
               }
            }
            return;
         default:
            return;
      }

   }

   /**
    * A shot touching the body box knocks the player away from it and is removed, even when the
    * cooldown makes knockBack do nothing.
    */
   public final void checkShotHits() {
      if (this.isBusy()) {
         return;
      }

      switch (this.stateMode) {
         case -1:
            int index;
            if ((index = EffectPool.findHit(this.posX + Mover.MIN_X, this.posY + Mover.MIN_Y, Mover.RANGE_X, Mover.RANGE_Y)) >= 0) {
               this.knockBack(EffectPool.getX(index) > this.posX, EffectPool.isGroundType(index));
               EffectPool.removeEffect(index);
            }
         default:
      }

   }

   protected final boolean allowsReverse() {
      switch (this.sprite.sequence) {
         case 6:
         case 7:
         case 8:
            return false;
         default:
            return true;
      }
   }

   /**
    * Turns the player toward the source and pushes them away at walkSpeed, with half the jump
    * speed upward, after a 4-pixel lift; facingRight true gives velX -61440. Sequence 6, which
    * chains into 7, is used when grounded is true, and 7 otherwise. Costs one hit point.
    */
   private void knockBack(boolean facingRight, boolean grounded) {
      if (this.cooldown > 0) {
         return;
      }

      this.facingRight = facingRight;
      this.velX = this.facingRight ? -walkSpeed : walkSpeed;
      this.velY = -(jumpSpeed >> 1);
      this.posY = this.prevY = this.posY - 4096;
      this.setState(2);
      if (grounded) {
         this.sprite.setSequence(6, false);
         SoundPlayer.play(0, false);
      } else {
         this.sprite.setSequence(7, false);
         SoundPlayer.play(0, false);
      }

      this.loseHitPoint();
   }
}
