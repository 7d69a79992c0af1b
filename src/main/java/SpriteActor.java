/**
 * Simulates one sprite on a tile map: where it is, which way it faces, its animation state, and
 * how it is drawn each frame. update() runs once per tick. It advances blinking, scripted waits
 * and path following. When the sprite rests on a tile, it commits the requested state and any
 * buffered direction, reserves the next tile, and then moves posX/posY toward tileX/tileY in
 * stepSize increments while picking an animation clip from state and facing. draw() renders the
 * body, a ground effect, an overhead effect, a marker and a shadow, with depths derived from posY.
 * Scripted actions report completion through one shared one-shot finish listener. The static fade
 * and action timers drive sequences for sprite 0 and must be ticked by updateFade and
 * updateActionTimer each frame.
 */
public final class SpriteActor {
   private GameState gameState;
   private int moveSpeed;
   /**
    * Pixel steps per tile, so stepSize is tileWidth / stepFrames. stepFramesNext is copied in only
    * at a tile boundary, so a step in progress keeps its size.
    */
   private int stepFrames;
   private int stepFramesNext;
   private int stepSize;
   /**
    * Facing that selects the clip; it is copied from bufferedDirection only when the sprite rests
    * on a tile.
    */
   int animDirection;
   int bufferedDirection;
   /**
    * Vertical draw offsets for state 14, one entry consumed per tick.
    */
   private static byte[] bobOffsets;
   private byte bobIndex;
   /**
    * Pixel position; while resting on a tile it equals (tileX, tileY + 1).
    */
   int posX;
   int posY;
   /**
    * Movement direction: 0 is negative y, 1 is positive x, 2 is positive y, 3 is negative x.
    * nextDirection is committed into it at a tile boundary.
    */
   int direction;
   int nextDirection;
   private int drawX;
   private int drawY;
   short width;
   short height;
   private int dirDx;
   private int dirDy;
   /**
    * -2 walks, -1 idles, 14 bobs, and any other value is used directly as a motion clip index.
    * requestedState replaces it only on a tile.
    */
   byte state;
   byte requestedState;
   private byte drawFrame;
   int frameIndex;
   /**
    * 1 turns at random intervals; 2 patrols the path in a loop.
    */
   byte behaviorType;
   boolean active;
   /**
    * Stored through a byte cast in the constructor; compared with GameState.playerId and
    * markerRow.
    */
   private int owner;
   short kind;
   boolean visible;
   private int effectKind;
   /**
    * Ticks left before frameIndex advances; reloaded by setFrame once it reaches zero.
    */
   byte frameTicks;
   private byte flipped;
   private short[][] path;
   short blinkTimer;
   short blinkPeriod;
   static boolean dropPending = false;
   /**
    * Positive values count down toward enterScene; negative values count up toward exitScene; zero
    * is idle.
    */
   private static int fadeCounter;
   private static int actionTimer;
   /**
    * Set by queueInput; a walking sprite that reaches a tile with this set stops and goes idle.
    */
   private boolean inputPressed;
   private boolean followingPath;
   private int clipLength;
   /**
    * Tile the sprite is heading to; tileY sits one pixel above posY at rest.
    */
   int tileX;
   int tileY;
   boolean atTile;
   private boolean toggle = true;
   private byte idleTimer;
   private byte pathIndex;
   static boolean reverseDepth = false;
   /**
    * Index into effectFrames for the overhead effect, or -1 for none.
    */
   private int effectId = -1;
   private int effectFrame;
   private static byte[][] effectFrames;
   private int markerEffect;
   private int markerCol;
   private int markerRow;
   boolean hasShadow;
   private byte shadowFrame;
   private boolean moved;
   /**
    * Direction taken from the last arrow key; only the player-owned sprite reads it.
    */
   private byte queuedDir;
   private Tallies finishListener;
   private short finishArg;
   private int waitTicks;
   /**
    * Set by startWait; cleared once waitTicks reaches zero while the sprite rests on a tile.
    */
   private boolean pathing;
   /**
    * Marks a startAction or startDelay in progress; onAction ignores keys while it is set.
    */
   private boolean busy;
   private int delayTicks;
   /**
    * stepFrames choices by index; tileWidth / stepFrames gives pixels per step.
    */
   private static byte[] stepSizes;
   /**
    * Ticks per walking frame by index, applied through moveSpeed in setFrame.
    */
   private static byte[] frameSpeeds;

   /**
    * Width and height default to 16 until loadStats replaces them. Marker fields at -1 mean no
    * marker. The owner cast keeps only the low byte, so values outside -128..127 wrap.
    */
   public SpriteActor(GameState gameState, int owner) {
      this.frameTicks = 0;
      this.visible = true;
      this.dirDx = 0;
      this.dirDy = 0;
      this.width = 16;
      this.height = 16;
      this.markerEffect = -1;
      this.markerCol = -1;
      this.markerRow = -1;
      this.owner = (byte)owner;
      this.gameState = gameState;
   }

   /**
    * stats[5] unpacks to [kind, x, y, width, height, dir]. posY is moved so the sprite's bottom
    * lands at y + 16: for y = 100 and height = 32, posY is 84. Kind 24 is shifted 32 pixels left.
    * Animation, path and speeds are reset, and state starts idle (-1).
    */
   public final void loadStats(short[] stats) {
      StringUtil.readFlag(stats[0], ResourceLoader.boolBit);
      this.visible = StringUtil.readBool(stats[1], ResourceLoader.boolBit);
      this.behaviorType = (byte)StringUtil.readInt(stats[2], ResourceLoader.boolBit, ResourceLoader.intBits);
      this.active = StringUtil.readBool(stats[3], ResourceLoader.boolBit);
      this.effectKind = StringUtil.readInt(stats[4], ResourceLoader.boolBit, ResourceLoader.intBits);
      short[] placement = StringUtil.readArray(stats[5], ResourceLoader.arrayBits);
      this.kind = placement[0];
      this.posX = placement[1] - (this.kind == 24 ? 32 : 0);
      this.posY = placement[2] - placement[4] + 16;
      this.width = placement[3];
      this.height = placement[4];
      short startDir = placement[5];
      this.nextDirection = startDir;
      this.direction = startDir;
      this.animDirection = startDir;
      this.bufferedDirection = startDir;
      // Puts the target tile under the current position, so atTile is true on the first update.
      this.syncTile();
      this.state = this.requestedState = -1;
      this.frameIndex = 0;
      this.frameTicks = 0;
      this.pathIndex = 0;
      this.path = null;
      this.stepFrames = this.stepFramesNext = 4;
      this.moveSpeed = 1;
   }

   /**
    * After this, posY == tileY + 1, which is the condition update() uses to detect that a step has
    * finished.
    */
   public final void syncTile() {
      this.tileX = this.posX;
      this.tileY = this.posY - 1;
   }

   /**
    * Builds a new two-element array on every call.
    */
   public static byte[] getSpawnData() {
      return new byte[]{0, 21};
   }

   /**
    * Keys are ignored while a path, scripted action or wait is running. Movement keys only record
    * queuedDir and request walking; update() picks the actual step at the next tile boundary.
    */
   public final void onAction(int key) {
      if(!this.followingPath && !this.busy && !this.pathing) {
         switch(key) {
         case -4:
         case '6':
            this.requestedState = -2;
            this.queuedDir = 1;
            // Clears any pending stop request, so the new walk is not cancelled at the next tile.
            this.resetInput();
            break;
         case -3:
         case '4':
            this.requestedState = -2;
            this.queuedDir = 3;
            this.resetInput();
            break;
         case -2:
         case '8':
            this.requestedState = -2;
            this.queuedDir = 2;
            this.resetInput();
            break;
         case -1:
         case '2':
            this.requestedState = -2;
            this.queuedDir = 0;
            this.resetInput();
            break;
         case '*':
            // Prepares the stage built for id 0, opens screen 87, and switches the stage to mode
            // 4.
            Stage.nextStage = StageFactory.create(0);
            Stage.prepare();
            Stage.open(87);
            Stage.mode = 4;
            GameCanvas.setScreen((byte)87);
            break;
         case '7':
            // actionTimer above zero means a sequence is still running, so the key does nothing
            // until it ends.
            if(actionTimer <= 0) {
               if(StringUtil.unlocked[9] != 1) {
                  GameCanvas.loadStory(new String[]{"功能尚未开启！"});
                  break;
               }

               if(GameState.stageId == 50) {
                  Tallies.openWindow(1);
                  break;
               }

               if(ResourceLoader.inputEnabled) {
                  ResourceLoader.inputEnabled = false;
               }

               // Input stays off until updateActionTimer reaches 1, 24 ticks later.
               actionTimer = 25;
               Tallies.startWindow(1);
            }
            break;
         case '9':
            // Recomputed on every press from PayPoint entry 3 before the outdoor branches read it.
            dropPending = !PayPoint.isEnabled(3);
            if(!GameState.indoor) {
               if(StringUtil.unlocked[6] == 1) {
                  // If unlocked[21] is not 1, the fade starts directly. Otherwise it starts only
                  // when dropPending is set, and PayPoint entry 3 is cleared in both remaining
                  // cases.
                  if(StringUtil.unlocked[21] != 1) {
                     startFade(true);
                  } else if(dropPending) {
                     PayPoint.enabled[3] = 0;
                     startFade(true);
                  } else {
                     PayPoint.enabled[3] = 0;
                  }
               } else {
                  GameCanvas.loadStory(new String[]{"功能尚未开启！"});
               }
            } else if(GameState.collisionMap.isWalkable(this.tileX, this.tileY) && GameState.spriteBlocker(this.owner, this.tileX, this.tileY, this.width, this.height) == -1 && GameState.collisionMap.blockedAt(this.tileX, this.tileY, this.width, this.height) == -1) {
               startFade(false);
            } else {
               GameCanvas.loadStory(new String[]{"无法降落！"});
            }

            this.resetInput();
            break;
         default:
            break;
         }
      }

   }

   /**
    * A fade is not restarted while one in the same direction runs: entering needs
    * fadeCounter <= 0 and leaving needs fadeCounter >= 0.
    */
   private static void startFade(boolean entering) {
      if((!entering || fadeCounter <= 0) && (entering || fadeCounter >= 0)) {
         // Only the first call while input is enabled disables input and forces sprite 0 idle. The
         // counter is still reset when input was already off.
         if(ResourceLoader.inputEnabled) {
            ResourceLoader.inputEnabled = false;
            GameState.sprites[0].requestedState = 0;
         }

         fadeCounter = entering?20:-20;
      }
   }

   /**
    * Must be called once per tick. Leaving runs from -20 up to -1: an effect at -20, hiding at
    * -10, and at -1 input and visibility are restored before exitScene. Entering mirrors this from
    * 20 down to 1 and ends in enterScene. Each full sequence spans 20 ticks.
    */
   static void updateFade() {
      switch(fadeCounter) {
      case -20:
         EffectQueue.addEffect(GameState.sprites[0].posX + 7, GameState.sprites[0].posY - 25, 0, 0, 1032);
         break;
      case -10:
         GameState.sprites[0].visible = false;
         EffectQueue.addEffect(GameState.sprites[0].posX + 7, GameState.sprites[0].posY - 10, 39, 0, 1000);
         break;
      case -1:
         ResourceLoader.inputEnabled = true;
         GameState.sprites[0].visible = true;
         GameState.exitScene();
         break;
      case 0:
         return;
      case 1:
         ResourceLoader.inputEnabled = true;
         GameState.sprites[0].visible = true;
         GameState.enterScene();
         break;
      case 10:
         GameState.sprites[0].visible = false;
         EffectQueue.addEffect(GameState.sprites[0].posX + 7, GameState.sprites[0].posY - 10, 11, 0, 1000);
         break;
      case 20:
         EffectQueue.addEffect(GameState.sprites[0].posX + 7, GameState.sprites[0].posY - 10, 0, 0, 1032);
      }

      if(fadeCounter > 0) {
         --fadeCounter;
      } else if(fadeCounter < 0) {
         ++fadeCounter;
      }

   }

   /**
    * Counts 25 down to 0 once per tick, with effects at 25 and 20 and sprite 0 hidden at 8. At 1,
    * input is restored, the camera scrolls, and 50 frames are waited. Nothing here makes sprite 0
    * visible again.
    */
   public static void updateActionTimer() {
      switch(actionTimer) {
      case 0:
         return;
      case 1:
         if(!ResourceLoader.inputEnabled) {
            ResourceLoader.inputEnabled = true;
         }

         GameState.scrollCamera(224, 256, 0, true);
         GameState.waitFrames(50);
         break;
      case 8:
         GameState.sprites[0].visible = false;
         EffectQueue.addEffect(GameState.sprites[0].posX + 7, GameState.sprites[0].posY - 10, 11, 0, 1000);
         break;
      case 20:
         EffectQueue.addEffect(GameState.sprites[0].posX + 7, GameState.sprites[0].posY - 25, 30, 0, 1000);
         break;
      case 25:
         EffectQueue.addEffect(GameState.sprites[0].posX + 7, GameState.sprites[0].posY - 4, 9, 0, 1000);
      }

      if(actionTimer > 0) {
         --actionTimer;
      }

   }

   private void resetInput() {
      this.inputPressed = false;
      // An idle sprite restarts its idle clip from the first frame.
      if(this.state == -1) {
         this.frameIndex = 0;
      }

   }

   public final void queueInput() {
      // Presses made while input is disabled are dropped, not buffered.
      if(ResourceLoader.inputEnabled) {
         this.inputPressed = true;
      }
   }

   /**
    * Reads one column of the motion entry for clip and frameIndex. A kind with no motion data
    * yields 0. A missing clip falls back to clip 0 (clip 2 for kind 24), with frameIndex wrapped
    * by clip 0's length.
    */
   private byte lookupFrame(byte clip, byte column) {
      if(GameData.motionData[this.kind] == null) {
         return 0;
      } else if(GameData.motionData[this.kind][clip] == null) {
         int index = this.frameIndex % GameData.motionData[this.kind][0].length;
         if(this.kind == 24) {
            return (byte)Draw.frameFor(GameData.motionData[this.kind][2][index], column);
         } else {
            return (byte)Draw.frameFor(GameData.motionData[this.kind][0][index], column);
         }
      } else {
         return (byte)Draw.frameFor(GameData.motionData[this.kind][clip][this.frameIndex], column);
      }
   }

   /**
    * Columns read here: 0 is the frame, 1 is the flip bit, 2 is the hold ticks, 3 or 4 is the x
    * offset (4 when mirrored), and 5 is the y offset. Offsets accumulate into drawX/drawY, which
    * update() zeroes beforehand. Mirroring inverts the flip bit.
    */
   private void setFrame(byte clip, boolean mirrored) {
      this.drawFrame = this.lookupFrame(clip, (byte)0);
      this.drawX += -this.lookupFrame(clip, (byte)(mirrored?4:3));
      this.drawY += -this.lookupFrame(clip, (byte)5);
      this.flipped = (byte)(mirrored?this.lookupFrame(clip, (byte)1) ^ 1:this.lookupFrame(clip, (byte)1));
      // Hold time is reloaded only after the previous one expires, so calling this every tick does
      // not stall the animation.
      if(this.frameTicks <= 0) {
         switch(clip) {
         case 3:
         case 4:
         case 5:
            // Walking clips 3 to 5 are timed by moveSpeed instead of clip data, so setSpeedIndex
            // controls walking pace.
            this.frameTicks = (byte)this.moveSpeed;
            break;
         default:
            this.frameTicks = this.lookupFrame(clip, (byte)2);
         }
      }

      // Uses the same fallback as lookupFrame, so frameIndex wraps at the length of the clip
      // actually read.
      this.clipLength = GameData.motionData[this.kind] == null?0:(GameData.motionData[this.kind][clip] == null?GameData.motionData[this.kind][0].length:GameData.motionData[this.kind][clip].length);
   }

   public final void update() {
      // blinkPeriod must be non-zero while blinkTimer is positive. Visibility flips every tick
      // whose quotient timer / period is even. With a period of 4, ticks 8 and 3 to 1 flip, and 7
      // to 4 do not.
      if(this.blinkTimer > 0) {
         if(this.blinkTimer / this.blinkPeriod % 2 == 0) {
            this.visible = !this.visible;
         }

         --this.blinkTimer;
         if(this.blinkTimer == 0) {
            this.fireFinish();
         }
      }

      if(this.pathing) {
         // Ends the wait only once the step counter has run out and the sprite rests on a tile,
         // then restores the pre-wait facing target.
         if(this.waitTicks == 0 && this.posX == this.tileX && this.posY == this.tileY + 1) {
            this.requestedState = -1;
            this.pathing = false;
            this.nextDirection = this.animDirection;
            this.fireFinish();
         }
      } else if(this.followingPath) {
         this.followPath();
      }

      this.drawX = 0;
      this.drawY = 0;
      // Decisions below change course only between tiles, never in the middle of a step.
      this.atTile = this.posX == this.tileX && this.posY == this.tileY + 1;
      if(this.atTile) {
         if(this.state == -2 && this.inputPressed && !this.followingPath && !this.pathing) {
            this.requestedState = -1;
            this.inputPressed = false;
            this.frameIndex = 0;
         }

         // A state change restarts the animation from its first frame with fresh hold time.
         if(this.state != this.requestedState) {
            this.state = this.requestedState;
            this.frameTicks = 0;
            this.frameIndex = 0;
         }

         // Only the player's own sprite steers from the keypad, and player walking always uses two
         // steps per tile.
         if(ResourceLoader.inputEnabled && this.state == -2 && this.owner == GameState.playerId) {
            this.stepFramesNext = 2;
            this.stepFrames = 2;
            byte wanted = this.queuedDir;
            int stepX = wanted == 1?1:(wanted == 3?-1:0);
            int stepY = wanted == 2?1:(wanted == 0?-1:0);
            int targetX = this.tileX + stepX * Config.tileWidth;
            int targetY = this.tileY + stepY * Config.tileHeight;
            byte chosen;
            // blocked by the map but not by a sprite: try to slide sideways around the corner
            if(!this.canMoveTo(targetX, targetY) && GameState.spriteBlocker(this.owner, targetX, targetY, this.width, this.height) == -1) {
               int before;
               int after;
               // Moving vertically into a blocked tile, the probes test the tiles left and right
               // of the target. If only one side is open and the sprite's own tile on that side is
               // open too, it turns that way. If both or neither are open, it keeps the wanted
               // direction.
               switch(wanted) {
               case 0:
               case 2:
                  before = this.probeDistance(targetX, targetY, -Config.tileWidth, 0);
                  after = this.probeDistance(targetX, targetY, Config.tileWidth, 0);
                  if(before < after && this.canMoveAlong(-Config.tileWidth, 0, before) || before > after && before <= 1 && this.canMoveAlong(-Config.tileWidth, 0, before) && !this.canMoveAlong(Config.tileWidth, 0, after)) {
                     chosen = 3;
                  } else if(after < before && this.canMoveAlong(Config.tileWidth, 0, after) || before < after && after <= 1 && this.canMoveAlong(Config.tileWidth, 0, after) && !this.canMoveAlong(-Config.tileWidth, 0, before)) {
                     chosen = 1;
                  } else {
                     chosen = wanted;
                  }
                  break;
               // Same corner slide for horizontal moves, probing above and below the target.
               case 1:
               case 3:
                  before = this.probeDistance(targetX, targetY, 0, -Config.tileWidth);
                  after = this.probeDistance(targetX, targetY, 0, Config.tileWidth);
                  if(before < after && this.canMoveAlong(0, -Config.tileWidth, before) || before > after && before <= 1 && this.canMoveAlong(0, -Config.tileWidth, before) && !this.canMoveAlong(0, Config.tileWidth, after)) {
                     chosen = 0;
                  } else if(after < before && this.canMoveAlong(0, Config.tileWidth, after) || before < after && after <= 1 && this.canMoveAlong(0, Config.tileWidth, after) && !this.canMoveAlong(0, -Config.tileWidth, before)) {
                     chosen = 2;
                  } else {
                     chosen = wanted;
                  }
                  break;
               default:
                  chosen = wanted;
               }
            } else {
               chosen = wanted;
            }

            this.setDirection(chosen);
         }

         // Buffered direction and speed are committed only here, on a tile, so a step in progress
         // finishes along its original line.
         this.direction = this.nextDirection;
         this.animDirection = this.bufferedDirection;
         this.stepFrames = this.stepFramesNext;
      }

      // Integer division: with a tileWidth of 16, stepFrames 2 gives 8-pixel steps, and stepFrames
      // 16 gives 1-pixel steps.
      this.stepSize = Config.tileWidth / this.stepFrames;
      switch(this.state) {
      case -2:
         // Facing 0 uses clip 4, facing 2 uses clip 3, and both sides use clip 5, mirrored for
         // facing 1.
         switch(this.animDirection) {
         case 0:
            this.setFrame((byte)4, false);
            break;
         case 1:
            this.setFrame((byte)5, true);
            break;
         case 2:
            this.setFrame((byte)3, false);
            break;
         case 3:
            this.setFrame((byte)5, false);
            break;
         default:
            break;
         }

         this.dirDx = this.direction == 1?1:(this.direction == 3?-1:0);
         this.dirDy = this.direction == 2?1:(this.direction == 0?-1:0);
         // Reserves the next tile by moving tileX/tileY ahead. posX/posY then walk toward it until
         // atTile holds again. If the tile is blocked, moved stays false and the sprite walks in
         // place.
         if(this.atTile) {
            int offsetX = this.dirDx * Config.tileWidth;
            int offsetY = this.dirDy * Config.tileWidth;
            if(this.canMoveTo(this.tileX + offsetX, this.tileY + offsetY)) {
               this.tileX += offsetX;
               this.tileY += offsetY;
               this.moved = true;
            } else {
               this.moved = false;
            }

            // Counts tiles, not ticks: startWait(false, 2) steps twice and ends on the third
            // arrival.
            if(this.waitTicks > 0) {
               --this.waitTicks;
            }
         }

         // Pixels advance only when a frame's hold expires. With moveSpeed 1, stepFrames 4 and a
         // tileWidth of 16, the sprite moves 4 pixels per tick and crosses a tile in 4 ticks.
         if(--this.frameTicks <= 0) {
            if(this.moved) {
               this.posX += this.dirDx * this.stepSize;
               this.posY += this.dirDy * this.stepSize;
            }

            if(++this.frameIndex >= this.clipLength) {
               this.frameIndex = 0;
               this.frameTicks = 0;
            }
         }
         break;
      case -1:
         // Idle clips: facing 0 uses clip 1, facing 2 uses clip 0, and the sides use clip 2,
         // mirrored for facing 1.
         switch(this.animDirection) {
         case 0:
            this.setFrame((byte)1, false);
            break;
         case 1:
            this.setFrame((byte)2, true);
            break;
         case 2:
            this.setFrame((byte)0, false);
            break;
         case 3:
            this.setFrame((byte)2, false);
            break;
         default:
            break;
         }

         // Idle discards any pending stop request so it cannot end the next walk early.
         this.inputPressed = false;
         if(--this.frameTicks <= 0 && ++this.frameIndex >= this.clipLength) {
            this.frameIndex = 0;
            this.frameTicks = 0;
         }

         // startDelay completes here, after delayTicks idle ticks.
         if(this.delayTicks > 0 && --this.delayTicks == 0) {
            this.busy = false;
            this.fireFinish();
         }
         break;
      case 14:
         // The pose is held on the first idle frame while bobOffsets lifts the drawing. After the
         // last offset, the sprite returns to idle and reports completion.
         this.frameIndex = 0;
         switch(this.animDirection) {
         case 0:
            this.setFrame((byte)1, false);
            break;
         case 1:
            this.setFrame((byte)2, true);
            break;
         case 2:
            this.setFrame((byte)0, false);
            break;
         case 3:
            this.setFrame((byte)2, false);
            break;
         default:
            break;
         }

         this.drawY += bobOffsets[this.bobIndex];
         if(++this.bobIndex >= bobOffsets.length) {
            this.bobIndex = 0;
            this.requestedState = -1;
            this.fireFinish();
            this.busy = false;
         }
         break;
      default:
         // Any other state plays its own clip once per cycle; a startAction completes when the
         // clip wraps.
         this.setFrame(this.state, this.animDirection == 1);
         if(--this.frameTicks <= 0 && ++this.frameIndex >= this.clipLength) {
            this.frameIndex = 0;
            this.frameTicks = 0;
            if(this.busy) {
               this.fireFinish();
               this.busy = false;
            }
         }
      }

      // drawX is the horizontal centre of the sprite box and drawY sits 4 pixels above posY, both
      // shifted by the frame offsets.
      this.drawX += this.posX + this.width / 2;
      this.drawY += this.posY - 4;
      switch(this.behaviorType) {
      case 1:
         // Every 20 to 40 ticks, the sprite turns and walks two tiles through startWait.
         --this.idleTimer;
         if(this.idleTimer <= 0) {
            if(this.toggle) {
               // Turns alternate between a random direction and the reverse of the current one
               // (dir ^ 2 swaps 0 and 2, and 1 and 3).
               this.setDirection(Draw.randomUpTo(3));
               this.startWait(false, 2);
               this.toggle = false;
            } else {
               this.setDirection(this.direction ^ 2);
               this.startWait(false, 2);
               this.toggle = true;
            }

            this.idleTimer = (byte)Draw.random(20, 40);
            return;
         }
         break;
      case 2:
         // Without a path, a two-point path 10 pixels apart is built at the current position.
         if(this.path == null) {
            this.path = new short[][]{{(short)this.posX, (short)this.posY}, {(short)(this.posX + 10), (short)this.posY}};
            System.out.println("path==null");
         }

         short pointX = this.path[this.pathIndex][0];
         short pointY = this.path[this.pathIndex][1];
         // Heads to the current waypoint along x first, then y. When the sprite arrives, the index
         // wraps modulo the path length, so the patrol loops.
         if(this.posX < pointX) {
            this.setDirection(1);
         } else if(this.posX > pointX) {
            this.setDirection(3);
         } else if(this.posY < pointY) {
            this.setDirection(2);
         } else if(this.posY > pointY) {
            this.setDirection(0);
         } else {
            this.requestedState = -1;
            this.pathIndex = (byte)((this.pathIndex + 1) % this.path.length);
         }

         // If the sprite is already walking, the idle request made on arrival stands for this
         // tick, so the sprite pauses at each waypoint.
         if(this.state != -2) {
            this.requestedState = -2;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Steers toward the current waypoint, x before y. The loop skips waypoints already reached in
    * the same tick. After the last waypoint, the sprite idles and the finish listener fires.
    * Directions take effect at the next tile.
    */
   private void followPath() {
      while(true) {
         short pointX = this.path[this.pathIndex][0];
         short pointY = this.path[this.pathIndex][1];
         if(this.posX < pointX) {
            this.setDirection(1);
            return;
         }

         if(this.posX > pointX) {
            this.setDirection(3);
            return;
         }

         if(this.posY < pointY) {
            this.setDirection(2);
            return;
         }

         if(this.posY > pointY) {
            this.setDirection(0);
            return;
         }

         if(++this.pathIndex < this.path.length) {
            continue;
         }
         break;
      }

      this.requestedState = -1;
      this.followingPath = false;
      this.fireFinish();
   }

   public final void draw() {
      if(this.visible && this.kind != -1) {
         if(this.effectKind != 0) {
            // Ground effects are skipped for kinds 20, 23, 25 and 35 and for three kind and state
            // pairs. They are also skipped for kind 24.
            boolean excludedKind = this.kind == 20 || this.kind == 23 || this.kind == 25 || this.kind == 35;
            boolean kind0Pose7 = this.kind == 0 && this.state == 7;
            boolean kind5Pose6 = this.kind == 5 && this.state == 6;
            boolean kind6Pose6 = this.kind == 6 && this.state == 6;
            if(!excludedKind && !kind0Pose7 && !kind5Pose6 && !kind6Pose6) {
               if(this.kind != 24 && this.kind != 20) {
                  switch(this.effectKind) {
                  case 1:
                     GameState.drawEffect(this.posX + this.width / 2, this.posY - 4, 16, 8, 0, this.posY + 1000);
                     break;
                  case 6:
                     byte[][] sparkClips = new byte[][]{{0, 0, 19, 13}, {0, 13, 19, 13}, {19, 13, 19, 13}, {19, 0, 19, 13}};
                     // tick % 8 / 2 cycles the four spark clips, each held for 2 ticks.
                     Draw.drawFrame(9, 16, this.posX + this.width / 2 - 9, this.posY - 13, sparkClips[GameCanvas.tick % 8 / 2], (byte)0, (byte)0, this.posY + 1000);
                  }
               }
            }
         }

         // A larger posY gives a larger depth, so lower sprites are drawn over higher ones.
         // reverseDepth orders by kind instead, and some kinds use fixed depths regardless.
         int depth = reverseDepth?2000 - this.kind:1000 + this.posY;
         if(this.kind == 21 || this.kind == 26) {
            depth = 3003;
         } else if(this.kind > 26 && this.kind < 33) {
            depth = 3000;
         }

         // When frame offsets or frame data are missing, the sprite falls back to drawing the
         // whole image for its kind.
         if(GameData.frameOffsets[this.kind] == null) {
            if(GameData.motionData[this.kind] == null) {
               System.out.println("MotionData===null");
               Draw.drawFrame(10, this.kind, this.posX + this.width / 2 - Draw.imageOf(10, this.kind).getWidth() / 2, this.posY - 4, (byte)2, (byte)0, depth);
            } else {
               System.out.println("ClipData===null");
               Draw.drawFrame(10, this.kind, this.drawX, this.drawY, (byte)2, (byte)0, depth);
            }
         } else if(GameData.frameData[this.kind] == null) {
            System.out.println("FrameData===null");
            Draw.drawFrame(10, this.kind, this.drawX, this.drawY, GameData.frameOffsets[this.kind][this.drawFrame], (byte)2, this.flipped == 0?(byte)0:(byte)1, depth);
         } else {
            Draw.drawFrame(10, this.kind, GameData.frameData[this.kind], GameData.frameOffsets[this.kind], this.drawX, this.kind == 21?this.drawY - 10:this.drawY, this.drawFrame, this.flipped != 0, (byte)2, depth);
         }

         int effectX = this.posX - 7;
         int effectY = this.posY - 40;
         int effectDepth = 5000 + this.posY;
         // The overhead effect draws at depth 5000 + posY, above any body depth set above. It
         // advances every other tick and, after its last frame, clears itself and fires the finish
         // listener.
         if(this.effectId != -1) {
            if(this.effectId != 15 && this.effectId != 14) {
               Draw.drawFrame(12, 0, GameData.effectImages[0], GameData.effectClips[0], effectX, effectY, effectFrames[this.effectId][this.effectFrame], false, (byte)2, effectDepth);
            } else {
               // Effects 14 and 15 use the second effect sheet, shifted by an offset that cycles
               // with effectFrame % 3.
               int[] shiftX = new int[]{10, 15, 40};
               int[] shiftY = new int[]{20, 14, 0};
               Draw.drawFrame(12, 1, GameData.effectImages[1], GameData.effectClips[1], effectX - shiftX[this.effectFrame % 3], effectY - shiftY[this.effectFrame % 3], effectFrames[this.effectId][this.effectFrame], false, (byte)2, effectDepth);
            }

            if(GameCanvas.tick % 2 == 0) {
               ++this.effectFrame;
            }

            if(this.effectFrame >= effectFrames[this.effectId].length) {
               this.effectFrame = 0;
               this.effectId = -1;
               this.fireFinish();
            }
         }

         int markerX = this.posX - 5;
         int markerY = this.posY - 40;
         byte markerState;
         // Drawn only while the referenced marker's state is below 2. It bobs by 1 pixel every 2
         // ticks. Whether owner equals markerRow selects the source column, 0 or 29.
         if(this.markerEffect >= 0 && this.markerEffect < GameState.markers.length && (markerState = GameState.markers[this.markerEffect].markerState) < 2) {
            if(this.markerCol == this.markerRow) {
               byte[][] markerClips = new byte[][]{{0, 0, 29, 18}, {29, 0, 29, 18}, {29, 0, 29, 18}};
               Draw.drawFrame(9, 2, markerX, markerY + 2 + (GameCanvas.tick % 4 / 2 == 0?1:0), markerClips[markerState], (byte)2, (byte)0, 5000);
            } else if(this.owner != this.markerRow) {
               Draw.drawFrame(9, 2, markerX, markerY + 2 + (GameCanvas.tick % 4 / 2 == 0?1:0), 0, markerState * 18, 29, 18, (byte)2, (byte)0, 5000);
            } else {
               Draw.drawFrame(9, 2, markerX, markerY + 2 + (GameCanvas.tick % 4 / 2 == 0?1:0), 29, markerState * 18, 29, 18, (byte)2, (byte)0, 5000);
            }
         }

         int shadowX = this.posX;
         int shadowY = this.posY;
         int shadowDepth = this.posY + 1000;
         // Four shadow clips, each held for two draws. Facing 3 mirrors the shadow, moves it 15
         // pixels right and uses anchor 2.
         if(this.hasShadow) {
            byte[][] shadowClips = new byte[][]{{0, 0, 20, 23}, {20, 0, 19, 23}, {39, 0, 23, 23}, {62, 0, 27, 23}};
            int flip = 0;
            int anchor = 8;
            switch(this.animDirection) {
            case 3:
               shadowX += 15;
               flip = 1;
               anchor = 2;
               break;
            default:
               break;
            }

            Draw.drawFrame(1, 4, shadowX + 1, shadowY - 2, shadowClips[this.shadowFrame / 2], (byte)anchor, (byte)flip, shadowDepth);
            if(++this.shadowFrame / 2 >= shadowClips.length) {
               this.shadowFrame = 0;
            }
         }
      }

   }

   public final void setEffect(int id) {
      // -4 shows no effect and fires the pending finish callback at once, after the effect is
      // cleared, so the callback may start the next one.
      this.effectId = id == -4 ? -1 : id;
      this.effectFrame = 0;
      if(id == -4) {
         this.fireFinish();
      }
   }

   /**
    * A markerEffect outside GameState.markers, such as -1, draws no marker.
    */
   public final void setMarker(int markerCol, int markerRow, int markerEffect) {
      this.markerCol = markerCol;
      this.markerRow = markerRow;
      this.markerEffect = markerEffect;
   }

   public final int getTileX() {
      return this.tileX;
   }

   /**
    * Returns the tile's bottom row, matching posY when the sprite rests on the tile.
    */
   public final int getTileY() {
      return this.tileY + 1;
   }

   /**
    * Normal movement needs a walkable tile with no other sprite and no blocker in the sprite's
    * box. While a path is followed, every tile is allowed except for kind 21, which always uses
    * Config.isFree.
    */
   private boolean canMoveTo(int x, int y) {
      Config map = GameState.collisionMap;
      if(!this.followingPath && this.kind != 21) {
         if(map.isWalkable(x, y) && GameState.spriteBlocker(this.owner, x, y, this.width, this.height) == -1 && map.blockedAt(x, y, this.width, this.height) == -1) {
            return true;
         }

         return false;
      }

      if(this.kind == 21) {
         return Config.isFree(x, y);
      }

      return true;
   }

   /**
    * Tests one tile beside (x, y): returns 1 when it is enterable and Integer.MAX_VALUE otherwise.
    */
   private int probeDistance(int x, int y, int dx, int dy) {
      for(int step = 1; step <= 1; ++step) {
         if(this.canMoveTo(x + dx, y + dy)) {
            return 1;
         }
      }

      return Integer.MAX_VALUE;
   }

   /**
    * Checks at most one tile from the current tile in the given direction; a distance of 0 or less
    * returns true.
    */
   private boolean canMoveAlong(int dx, int dy, int distance) {
      for(int step = 1; step <= Math.min(distance, 1); ++step) {
         if(!this.canMoveTo(this.tileX + dx * step, this.tileY + dy * step)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Replaces any pending listener without calling it; arg is passed back when it fires.
    */
   public final void setFinishListener(Tallies listener, short arg) {
      this.finishListener = listener;
      this.finishArg = arg;
   }

   /**
    * Listeners are one-shot: each is cleared before it is called, so the listener may set the
    * next one. A later finish with no listener does nothing.
    */
   private void fireFinish() {
      if(this.finishListener != null) {
         Tallies listener = this.finishListener;
         this.finishListener = null;
         listener.onFinished(this.finishArg);
      }

   }

   /**
    * points is flat: {10, 20, 30, 20} becomes waypoints (10, 20) and (30, 20), and an odd last
    * value is dropped. It must hold at least one point, or followPath's path[0] throws
    * ArrayIndexOutOfBoundsException.
    */
   public final void setPath(short[] points) {
      this.path = new short[points.length / 2][2];

      for(int index = 0; index < this.path.length; ++index) {
         this.path[index][0] = points[index << 1];
         this.path[index][1] = points[1 + (index << 1)];
      }

      this.pathIndex = 0;
      this.requestedState = -2;
      this.followingPath = true;
   }

   /**
    * turnAround reverses the facing with (direction + 2) % 4. The sprite walks ticks tiles, and
    * the listener fires when the wait ends.
    */
   public final void startWait(boolean turnAround, int ticks) {
      if(turnAround) {
         this.nextDirection = (this.direction + 2) % 4;
      }

      this.waitTicks = ticks;
      this.requestedState = -2;
      this.pathing = true;
   }

   /**
    * The new state is committed at the next tile. Completion comes when its clip wraps, or when
    * the bob ends for state 14.
    */
   public final void startAction(int newState) {
      this.busy = true;
      this.requestedState = (byte)newState;
   }

   /**
    * Idles for the given ticks, counted in update(), then fires the finish listener.
    */
   public final void startDelay(int ticks) {
      this.busy = true;
      this.delayTicks = ticks;
      this.requestedState = -1;
   }

   /**
    * Indexes 0 to 4 give 16, 8, 4, 2 or 1 steps per tile, applied at the next tile boundary.
    * Larger indexes are ignored; a negative index throws.
    */
   public final void setStepIndex(int index) {
      if(index >= stepSizes.length) {
         return;
      }

      this.stepFramesNext = stepSizes[index];
   }

   /**
    * Indexes 0 to 4 give 5 down to 1 ticks per walking frame. Larger indexes are ignored.
    */
   public final void setSpeedIndex(int index) {
      if(index >= frameSpeeds.length) {
         return;
      }

      this.moveSpeed = frameSpeeds[index];
   }

   /**
    * Resets frameIndex so the new kind's clip is not indexed past its end.
    */
   final void setKind(int newKind) {
      this.frameIndex = 0;
      this.kind = (short)newKind;
   }

   /**
    * Re-syncs the tile so the sprite does not walk back toward its old target.
    */
   public final void placeAt(int x, int y, int dir) {
      this.visible = true;
      this.posX = x;
      this.posY = y;
      this.direction = dir;
      this.bufferedDirection = dir;
      this.nextDirection = dir;
      this.animDirection = dir;
      this.syncTile();
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Unlike setPath, this leaves pathIndex and followingPath unchanged; update() loops the
    * waypoints through behavior 2.
    */
   final void setPatrolPath(short[] points) {
      this.behaviorType = 2;
      this.path = new short[points.length / 2][2];

      for(int index = 0; index < this.path.length; ++index) {
         this.path[index][0] = points[index << 1];
         this.path[index][1] = points[1 + (index << 1)];
      }

   }

   /**
    * Both values are committed by update() only at the next tile boundary.
    */
   public final void setDirection(int dir) {
      this.nextDirection = dir;
      this.bufferedDirection = dir;
   }

   public final void setRequestedState(int newState) {
      this.requestedState = (byte)newState;
   }

   static {
      // The bob rises 8 pixels and returns over five ticks.
      bobOffsets = new byte[]{0, -4, -8, -4, 0};
      effectFrames = new byte[][]{{0, 1, 2, 3, 17, 18, 17, 18, 17, 18}, {0, 1, 2, 3, 21, 22, 21, 22, 21, 22}, {0, 1, 2, 3, 6, 7, 6, 7, 6, 7}, {0, 1, 2, 3, 8, 9, 8, 9, 8, 9}, {0, 1, 2, 3, 10, 11, 12, 13, 14}, {0, 1, 2, 3, 15, 15, 16, 15, 16, 15, 16}, {0, 1, 2, 3, 19, 20, 19, 20, 19, 20}, {0, 1, 2, 3, 34, 35, 36, 35, 36, 35, 36}, {0, 1, 2, 3, 28, 29, 30, 31, 32, 33}, {0, 1, 2, 3, 37, 37, 38, 38, 39, 39}, {0, 1, 2, 3, 26, 27, 26, 27, 26, 27}, {0, 1, 2, 3, 40, 41, 40, 41, 40, 41}, {0, 1, 2, 3, 4, 5, 4, 5, 4, 5}, {0, 1, 2, 3, 23, 24, 25, 23, 24, 25}, {0, 1, 2, 0, 1, 2, 0, 1, 2}, {3, 4, 5, 3, 4, 5, 3, 4, 5}};
      stepSizes = new byte[]{16, 8, 4, 2, 1};
      frameSpeeds = new byte[]{5, 4, 3, 2, 1};
   }
}
