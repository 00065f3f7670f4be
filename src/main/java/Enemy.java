/*
 * Drives one patrolling enemy as a small state machine. It walks between the x coordinates of four
 * waypoints for its stage and plays a turn animation when its walking direction changes at a
 * waypoint. When woken it runs an attack sequence that depends on its kind. updateEnemy is the
 * per-tick entry point and calls animate, updateSprite, updateState and moveAndCollide in that
 * order, so a state chosen in one tick gets its frame sequence at the start of the next. Sprite
 * sheets are shared per kind through a static cache that releaseSprites empties, and kind 0 also
 * owns a TorchActor launched when its attack ends.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor {

   /**
    * Drawing offsets indexed as [kind][0 for x, 1 for y][frameIndex]; drawEnemy adds the x value
    * to the screen position and subtracts the y value.
    */
   private final short[][][] frameOffsets = {{
 {0, 0, 0, 0, 0, 0, -4, 7, 0}, {0, 0, 0, 2, 0, 3, 0, 0, 0}}, {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}, {{0, 0, 0, 4, 8, 15}, {0, 0, 0, 0, 0, 0}}, {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}}, {{0, 0, 0, 4, 7, 13}, {0, 0, 0, 0, 0, 0}}};
   /**
    * Each sequence table holds one row of frame numbers per kind (0 to 4), and each left table
    * equals its right table with 100 added to every frame number; these two are played in state 0,
    * the turn.
    */
   private final short[][] turnRightFrames = {{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}};
   private final short[][] turnLeftFrames = {{102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102}, {102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102}, {103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103}, {103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103}, {103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103}};

   private final short[][] walkRightFrames = {{0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1}};
   private final short[][] walkLeftFrames = {{100, 100, 100, 101, 101, 101, 102, 102, 102, 101, 101, 101}, {100, 100, 100, 101, 101, 101, 102, 102, 102, 101, 101, 101}, {100, 100, 100, 101, 101, 101, 102, 102, 102, 101, 101, 101}, {100, 100, 100, 101, 101, 101, 102, 102, 102, 101, 101, 101}, {100, 100, 100, 101, 101, 101, 102, 102, 102, 101, 101, 101}};

   /**
    * Played in state 2 (waking); kind 0's row has four entries where the other kinds have six.
    */
   private final short[][] wakeRightFrames = {{2, 2, 2, 2}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 3, 3}};
   private final short[][] wakeLeftFrames = {{102, 102, 102, 102}, {102, 102, 102, 102, 102, 102}, {103, 103, 103, 103, 103, 103}, {103, 103, 103, 103, 103, 103}, {103, 103, 103, 103, 103, 103}};

   /**
    * Played in state 3; the end of this sequence decides the next state by kind in updateState.
    */
   private final short[][] attackRightFrames = {{6, 7, 7}, {3, 4}, {3, 4, 4, 5}, {3, 4, 4, 5}, {3, 4, 4, 5}};
   private final short[][] attackLeftFrames = {{106, 107, 107}, {103, 104}, {103, 104, 104, 105}, {103, 104, 104, 105}, {103, 104, 104, 105}};

   /**
    * Only three rows because only kinds 2 to 4 reach state 4 (kind 0 goes to state 5, kind 1 to
    * state 8), so updateSprite indexes these with kind - 2.
    */
   private final short[][] shootRightFrames = {{4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4}};
   private final short[][] shootLeftFrames = {{104, 104, 104, 104, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 104, 104, 104, 104, 104}, {104, 104, 104, 104, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 104, 104, 104, 104, 104}, {104, 104, 104, 104, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103, 104, 104, 104, 104}};

   /**
    * Played in state 8, which only kind 1 enters, so these are single sequences rather than
    * per-kind tables.
    */
   private final short[] strikeRightFrames = {3, 3, 3, 4, 4, 4, 3, 3, 3, 4, 4, 4};
   private final short[] strikeLeftFrames = {103, 103, 103, 104, 104, 104, 103, 103, 103, 104, 104, 104};

   /**
    * Played in state 5, which only kind 0 enters. The crash frames play in state 6, entered when
    * that run hits a wall.
    */
   private final short[] runRightFrames = {3, 4, 5, 4};
   private final short[] runLeftFrames = {103, 104, 105, 104};

   private final short[] crashRightFrames = {8, 8};
   private final short[] crashLeftFrames = {108, 108};
   /**
    * Values used here: 0 turning, 1 walking, 2 waking, 3 attacking, 4 shooting, 5 running, 6
    * crashed, 8 striking; 7 and 9 are set by triggerAttack, and in them the enemy is neither moved
    * nor drawn.
    */
   protected byte state;
   /**
    * prevState and lastFacing hold the state and facing whose sequence was last set; updateSprite
    * only calls setSequence when one of them differs from the current value.
    */
   protected byte prevState;
   /**
    * When 1 at the end of a wake or shoot sequence the attack repeats; it is cleared by
    * triggerAttack, by leaving state 7 and by checkDistance outside state 7.
    */
   protected byte actionFlag;
   /**
    * Horizontal speed is capped at 1 + maxSpeed, so 0 gives a walk of 1 pixel per tick.
    */
   protected int maxSpeed;
   protected int posX;
   /**
    * Only the x of each waypoint after the first is used; the waypoint's y sets posY only at
    * spawn.
    */
   protected int targetX;
   protected int pathIndex;
   protected int posY;
   protected int velX;
   protected int velY;
   protected int frameWidth;
   protected int frameHeight;
   protected int halfHeight;
   protected boolean movingLeft;
   protected boolean movingRight;
   /**
    * Read by state 1 and reset to 0 at the end of each moveAndCollide, so a value set from outside
    * affects a single tick.
    */
   protected short moveMode;
   /**
    * 1 means facing right, 0 means facing left.
    */
   private short facing;
   private short lastFacing;
   private GameScreen game;
   public TorchActor shooter = null;
   public int kind;
   public int stage;
   /**
    * One slot per kind 0 to 4, shared by every enemy of that kind and filled on first
    * construction.
    */
   public static SpriteFrames[] spriteCache = new SpriteFrames[5];
   public boolean enraged = false;

   /**
    * A kind above 9 marks the enemy enraged and is reduced by 10, so 12 becomes an enraged kind 2.
    * The enemy starts walking at waypoint 0 of its stage toward waypoint 1. Any exception is
    * swallowed, so a failed load leaves the fields set so far.
    */
   protected Enemy(GameScreen game, int stage, int kind) {
      try {
         this.game = game;
         this.kind = kind;
         this.stage = stage;
         if(this.kind > 9) {
            this.enraged = true;
            this.kind -= 10;
         }

         if(spriteCache[this.kind] == null) {
            spriteCache[this.kind] = new SpriteFrames("enemy" + this.kind + ".mbi");
         }

         frames = spriteCache[this.kind];
         if(this.kind == 0) {
            this.shooter = new TorchActor(game);
         }

         System.gc();
         this.state = 1;
         this.prevState = this.state;
         this.posX = game.levelData.waypoints[this.stage][0][0];
         this.posY = game.levelData.waypoints[this.stage][0][1];
         this.pathIndex = 1;
         this.targetX = game.levelData.waypoints[this.stage][this.pathIndex][0];
         this.updateFacing();
         // Matching lastFacing to facing keeps the first updateState from seeing a change of
         // direction and starting a turn.
         this.lastFacing = this.facing;
         if(this.movingRight) {
            this.setSequence(walkRightFrames[this.kind]);
         } else {
            this.setSequence(walkLeftFrames[this.kind]);
         }

         this.actionFlag = 0;
         this.velX = 0;
         this.velY = 0;
         this.maxSpeed = 0;
         this.frameWidth = frames.getWidth();
         this.frameHeight = frames.getHeight();
         this.halfHeight = this.frameHeight / 2;
         this.moveMode = 0;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Emptied slots are reloaded by the next constructor for that kind.
    */
   protected static final void releaseSprites() {
      for(int index = 0; index < 5; ++index) {
         if(spriteCache[index] != null) {
            spriteCache[index].release();
            spriteCache[index] = null;
         }
      }

   }

    /**
     * Accelerates by 1 per call toward the moving direction and clamps at 1 + maxSpeed; with
     * maxSpeed 3, velX goes 0, 1, 2, 3, 4 and stays at 4. With neither flag set, velX is kept as
     * is.
     */
    private void applyMotion() {

      if(this.movingLeft) {
    	  this.velX--;
         if(this.velX < -(1 + this.maxSpeed)) {
            this.velX = -(1 + this.maxSpeed);
         }
      } else if(this.movingRight) {
    	  this.velX++;
         if(this.velX > 1 + this.maxSpeed) {
            this.velX = 1 + this.maxSpeed;
         }
      }

      this.posX += this.velX;
   }

   protected final void toggleFacing() {
      if(this.facing == 0) {
         this.facing = 1;
         this.movingRight = true;
         this.movingLeft = false;
      } else {
         this.facing = 0;
         this.movingLeft = true;
         this.movingRight = false;
      }

   }

   /**
    * When posX equals targetX the enemy faces left.
    */
   private void updateFacing() {
      if(this.posX < this.targetX) {
         this.facing = 1;
         this.movingRight = true;
         this.movingLeft = false;
      } else {
         this.facing = 0;
         this.movingLeft = true;
         this.movingRight = false;
      }

   }

   /**
    * Ignored while already in state 7 or 9. An enraged enemy goes to state 9, saves the game and
    * loses its enraged flag, so later calls use state 7.
    */
   protected final void triggerAttack() {
      if(this.state != 7 && this.state != 9) {
         this.actionFlag = 0;
         if(this.enraged) {
            this.state = 9;
            this.game.saveGame();
            this.enraged = false;
         } else {
            this.state = 7;
         }
      }

   }

   /**
    * State 7 ends, back to a turn in state 0, once the hero is more than Screen.width away
    * horizontally or more than Screen.centerY vertically.
    */
   protected final void checkDistance() {
      if(this.state != 9) {
         if(this.state == 7) {
            if(Math.abs(this.game.hero.posX - this.posX) > Screen.width || Math.abs(this.game.hero.posY - this.posY) > Screen.centerY) {
               this.state = 0;
               this.maxSpeed = 0;
               this.actionFlag = 0;
            }
         } else if(this.actionFlag == 1) {
            this.actionFlag = 0;
         }
      }

   }

   /**
    * Skipped while the hero is in state 17 or this enemy is in state 7 or 9.
    */
   protected final void wakeUp() {
      if(this.game.hero.state != 17 && this.state != 7 && this.state != 9) {
         this.state = 2;
      }

   }

   /**
    * Sequence-driven states advance only when Actor reports frameEnded; states 6, 7 and 9 have no
    * branch here.
    */
   private void updateState() {
      if(this.state == 0) {
    	  
         if(frameEnded) {
            this.state = 1;
            this.toggleFacing();
         }
      } else if(this.state == 1) {
         // velY is 4 when moveMode is 1 while moving left or 2 while moving right, else 1;
         // moveAndCollide then replaces posY with the ground height, so velY only shifts the point
         // the ground is looked up from.
         if((this.moveMode != 1 || !this.movingLeft) && (this.moveMode != 2 || !this.movingRight)) {
        	 velY = 1;
         } else {
        	 velY = 4;
         }

         posY += velY;
         // A target counts as reached once it is passed in the direction of travel, not only when
         // hit exactly.
         if(this.movingLeft && this.posX <= this.targetX || this.movingRight && this.posX >= this.targetX) {
            
        	 ++pathIndex;
            // Each stage path has four waypoints, visited in the cycle 1, 2, 3, 0, 1 after the
            // start.
            if(pathIndex == 4) {
               pathIndex = 0;
            }

            this.targetX = this.game.levelData.waypoints[this.stage][this.pathIndex][0];
            this.updateFacing();
         }

         // When updateFacing has picked a new direction, toggleFacing turns it back, so the turn
         // plays in the old direction; state 0 toggles again once the turn ends, and only then
         // does walking go the new way.
         if(this.facing == this.lastFacing) {
            applyMotion();
         } else {
            this.state = 0;
            this.toggleFacing();
         }
      } else if(this.state == 2) {
         if(frameEnded) {
            if(this.actionFlag == 1) {
               this.state = 3;
            } else {
               this.state = 0;
            }
         }
      } else if(this.state == 3) {
         if(frameEnded) {
            // Kind 1 goes to the strike in state 8 and kinds 2 to 4 to the shot in state 4.
            if(this.kind != 0) {
               if(this.kind == 1) {
                  this.state = 8;
               } else {
                  this.state = 4;
               }
            } else {
               // Kind 0 reverses, runs in state 5 and launches its TorchActor from its own
               // position, passing true when it now faces right.
               this.toggleFacing();
               this.state = 5;
               this.shooter.startMove(this.posX, this.posY, this.facing == 1);
            }
         }
      } else if(this.state == 4) {
         if(frameEnded) {
            if(this.actionFlag == 1) {
               this.state = 3;
            } else {
               this.state = 0;
            }
         }
      } else if(this.state == 8) {
         if(frameEnded) {
            if(this.actionFlag == 1) {
               // Staying in state 8 changes neither state nor facing, so updateSprite does not set
               // the strike sequence again.
               this.state = 8;
            } else {
               this.state = 0;
            }
         }
      } else if(this.state == 5) {
         // The higher cap applies only while running and is reset right away, so other states keep
         // the walking speed.
         this.maxSpeed = 3;
         this.applyMotion();
         this.maxSpeed = 0;
      }

   }

   /**
    * Probes tiles 8 pixels ahead just below the feet and 5 pixels to each side at half height,
    * then snaps posY to the ground. With a -1 tile on the left and x - 5 lying 3 pixels into a
    * tile of size 16, posX moves 13 to the right.
    */
   private void moveAndCollide() {
      int x = this.posX;
      int y = this.posY;
      int frontTile;
      if(this.movingLeft) {
         frontTile = this.game.levelData.tileAt(x - 8, y + 2);
      } else {
         frontTile = this.game.levelData.tileAt(x + 8, y + 2);
      }

      int leftTile = this.game.levelData.tileAt(x - 5, y - this.halfHeight);
      int rightTile = this.game.levelData.tileAt(x + 5, y - this.halfHeight);

      // a -1 tile at either side or a -2 tile ahead stops the horizontal motion
      if(leftTile == -1 || rightTile == -1 || frontTile == -2) {
         if(leftTile == -1) {
            int offset = this.game.levelData.offsetInTile(x - 5);
            if(offset > 0) {
               this.posX += this.game.levelData.tileSize - offset;
            } else {
               this.posX -= offset;
            }
         } else if(rightTile == -1) {
            this.posX -= this.game.levelData.offsetInTile(x + 5);
         }

         this.velX = 0;
         // A run that hits a wall ends in the crash state, and the enemy turns around.
         if(this.state == 5) {
            this.state = 6;
            this.toggleFacing();
         }
      }

      // The ground is looked up from 3 pixels above posY, unless the tile there is -2, in which
      // case posY itself is used.
      y -= 3;
      int tile = this.game.levelData.tileAt(x, y);
      if(tile == -2) {
         y += 3;
      }

      this.posY = this.game.levelData.groundY(x, y);
      this.moveMode = 0;
   }

   /**
    * The switch only runs when state or facing changed since the last call, so a sequence is set
    * once per change and not on every tick.
    */
   private void updateSprite() {
      if(this.lastFacing != this.facing || this.prevState != this.state) {
         switch(this.state) {
         case 0:
            if(this.facing == 1) {
               this.setSequence(turnRightFrames[this.kind]);
               break;
            }

            this.setSequence(turnLeftFrames[this.kind]);
            break;
         case 1:
            if(this.facing == 1) {
               this.setSequence(walkRightFrames[this.kind]);
               break;
            }

            this.setSequence(walkLeftFrames[this.kind]);
            break;
         case 2:
            if(this.facing == 1) {
               this.setSequence(wakeRightFrames[this.kind]);
               break;
            }

            this.setSequence(wakeLeftFrames[this.kind]);
            break;
         case 3:
            if(this.facing == 1) {
               this.setSequence(attackRightFrames[this.kind]);
               break;
            }

            this.setSequence(attackLeftFrames[this.kind]);
            break;
         case 4:
            if(this.facing == 1) {
               this.setSequence(shootRightFrames[this.kind - 2]);
               break;
            }

            this.setSequence(shootLeftFrames[this.kind - 2]);
            break;
         case 5:
            if(this.facing == 1) {
               this.setSequence(runRightFrames);
               break;
            }

            this.setSequence(runLeftFrames);
            break;
         case 6:
            if(this.facing == 1) {
               this.setSequence(crashRightFrames);
               break;
            }

            this.setSequence(crashLeftFrames);
            break;
         // States 7 and 9 (the default) keep the current sequence.
         case 7:
         default:
            break;
         case 8:
        	 
            if(this.facing == 1) {
               this.setSequence(strikeRightFrames);
               break;
            }

            this.setSequence(strikeLeftFrames);
         }

         this.lastFacing = this.facing;
         this.prevState = this.state;
      }
   }

   /**
    * States 7 and 9 freeze animation, state and movement; the TorchActor is updated even then
    * while its state is not 0.
    */
   protected final void updateEnemy() {
      if(this.state != 7 && this.state != 9) {
         this.animate();
         this.updateSprite();
         this.updateState();
         this.moveAndCollide();
      }

      if(this.kind == 0 && this.shooter.state != 0) {
         this.shooter.update();
      }

   }

   /**
    * Draws anchored bottom-centre relative to the camera. frameIndex 15 or more uses no offset,
    * and any exception ends this call without drawing the rest.
    */
   protected final void drawEnemy(Graphics graphics) {
      try {
         short offsetX;
         short offsetY;
         if(this.frameIndex >= 15) {
            offsetX = 0;
            offsetY = 0;
         } else {
            offsetX = this.frameOffsets[this.kind][0][this.frameIndex];
            offsetY = this.frameOffsets[this.kind][1][this.frameIndex];
         }

         if(this.state != 7 && this.state != 9) {
        	 
            super.drawSprite(graphics, this.posX - this.game.cameraX + offsetX, this.posY - this.game.cameraY - offsetY, Graphics.BOTTOM | Graphics.HCENTER);
         }

         if(this.kind == 0 && this.shooter.state != 0) {
            this.shooter.draw(graphics);
         }
      } catch (Exception e) {
         ;
      }

   }
}
