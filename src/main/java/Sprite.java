/*
 * A base game object that is set up from a template array, advanced once per tick by update, and
 * drawn through a shared static draw queue. Entities add ids with addToDrawList; drawQueued sorts
 * the queue, culls each entity against the view and draws it; resetDrawQueue empties it. Ids from
 * 65535 up are looked up in the extra sprite table. update runs behaviour chosen by type, such as
 * a creature that switches animations as the player nears, and a touch trigger. Positions are in
 * 1/256 pixel units, while hit boxes and bounds are in whole pixels.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite extends Entity {
   int destX;
   int destY;
   int ageTicks;
   int variant;
   int savedHeading;
   int savedX;
   boolean visible;
   private int direction;
   int animationId;
   boolean active;
   int layer;
   int type;
   byte[] data;
   int[] hitBox;
   boolean dead;
   /**
    * Shared by all sprites and holds at most 128 ids between resets; a 129th addToDrawList throws.
    */
   static int[] drawQueue = new int[128];
   static int drawCount;
   int[] tempRect;
   int[] offset;

   public Sprite() {
      this.animationId = -1;
      this.hitBox = new int[4];
      this.tempRect = new int[4];
      this.offset = new int[2];
   }

   /**
    * Template slots read here are 3 template, 4 animation, 5 animationId, 6 and 7 width and
    * height, 8 and 9 position in pixels, 10 active flag and 11 layer. type must be set before this
    * call, since it picks the hit box form.
    */
   void loadFromTemplate() {
      this.setTemplate(this.template[3]);
      this.setAnimation(this.template[4], true, false);
      this.animationId = this.template[5];
      this.setPositionRaw(this.template[8] << 8, this.template[9] << 8);
      this.setRawZ(this.getY());
      this.active = this.template[10] == 1;
      this.layer = this.template[11];
      this.dead = false;
      switch(this.type) {
      // Type 255 stores a map-absolute box, centred on x and ending at y, which update tests
      // directly through getHitBox. Other types store offsets relative to the position, which
      // getBounds adds on.
      case 255:
         this.hitBox[0] = this.template[8] - (this.template[6] >> 1);
         this.hitBox[1] = this.template[9] - this.template[7];
         break;
      default:
         // For example, width 20 and height 30 give offsets -10 and -30, a box centred on x and
         // standing on y.
         this.hitBox[0] = -this.template[6] / 2;
         this.hitBox[1] = -this.template[7];
      }

      this.hitBox[2] = this.template[6];
      this.hitBox[3] = this.template[7];
   }

   void addFlags(int mask) {
      this.flags |= mask;
   }

   void clearFlags(int mask) {
      this.flags &= ~mask;
   }

   void setDirection(int direction) {
      this.direction = direction;
   }

   // ids from 65535 up refer to the extra sprite table
   void addToDrawList(int drawListId) {
      // Inactive sprites, and sprites without animation data, never enter the queue.
      if (this.active && this.animData != null) {
         drawQueue[drawCount++] = drawListId;
      }
   }

   static void resetDrawQueue() {
      drawCount = 0;
   }

   static void drawQueued(Graphics g) {
      Sprite sprite;
      if (drawCount > 0) {
         // The sort takes the last index, hence drawCount - 1.
         GameWorld.sortDrawQueue(drawQueue, 0, drawCount - 1);
      }

      for(int i = 0; i < drawCount; ++i) {
         boolean draw = false;
         int spriteIdx = drawQueue[i];
         Entity entity;
         if (spriteIdx < 65535) {
            entity = (Entity)(sprite = Sprites.entries[spriteIdx]);
         } else {
            entity = ExtraSprites.extraEntries[spriteIdx - 65535];
         }

         GameWorld.instance.clipRect[0] = 0;
         GameWorld.instance.clipRect[1] = 0;
         GameWorld.instance.clipRect[2] = GameWorld.cellWidth;
         GameWorld.instance.clipRect[3] = GameWorld.cellHeight;
         int screenX = (entity.getX() - GameWorld.scrollX) >> 8;
         int screenY = (entity.getY() - GameWorld.scrollY) >> 8;
         // Template width and height serve here as half extents around the screen position, and 0
         // means one full cell. The entity is drawn only if that box overlaps the cell-sized view.
         int halfW = entity.template[6];
         int halfH = entity.template[7];
         if (halfW == 0) {
            halfW = GameWorld.cellWidth;
         }

         if (halfH == 0) {
            halfH = GameWorld.cellHeight;
         }

         GameWorld.instance.hitRect[0] = screenX - halfW;
         GameWorld.instance.hitRect[1] = screenY - halfH;
         GameWorld.instance.hitRect[2] = halfW * 2;
         GameWorld.instance.hitRect[3] = halfH * 2;
         if (GameWorld.intersects(GameWorld.instance.clipRect, GameWorld.instance.hitRect)) {
            draw = true;
         }

         // The cast requires every queued entity, extra entries included, to be a Sprite.
         if ((GameWorld.paused || GameWorld.menuOpen) && Game.isSkippable(((Sprite)entity).type)) {
            draw = false;
         }

         if (draw) {
            entity.draw(g);
         }

         // In debug mode this runs for every queued entity, even culled ones.
         if (Game.isDebug()) {
            entity.afterDraw();
         }
      }

   }

   void update() {
      // ageTicks counts every tick, whether the sprite is active or not.
      ++this.ageTicks;
      if (!this.active) {
         return;
      }

      switch(this.type) {
      case 13:
         // Type 13 moves from 12 (idle) to 13 when the player is within 100 pixels on both axes,
         // and from 13 to 29 when reachedTarget reports true. It moves from 29 to 14 once the
         // player leaves a 105-pixel box, then from 14 back to 12. The wider exit box stops it
         // toggling at the edge.
         if (this.animation >= 12 && this.animation <= 14 || this.animation == 29) {
            if (GameWorld.player.getX() < this.getX()) {
               // Setting flags to 0 clears every flag, not only bit 1; bit 1 is set when the
               // player is at or right of the sprite.
               this.flags = 0;
            } else {
               this.flags |= 1;
            }

            switch(this.animation) {
            case 12:
               this.setAnimation(12, true, false);
               if (Trig.abs(GameWorld.player.getX() - this.getX()) >> 8 < 100 && Trig.abs(GameWorld.player.getY() - this.getY()) >> 8 < 100) {
                  this.setAnimation(13, false, false);
                  return;
               }
               break;
            case 13:
               this.setAnimation(13, false, false);
               if (this.reachedTarget()) {
                  this.setAnimation(29, true, false);
                  return;
               }

               return;
            case 14:
               this.setAnimation(14, false, false);
               if (this.reachedTarget()) {
                  this.setAnimation(12, true, false);
                  return;
               }
               break;
            case 29:
               this.setAnimation(29, true, false);
               if (Trig.abs(GameWorld.player.getX() - this.getX()) >> 8 < 105 && Trig.abs(GameWorld.player.getY() - this.getY()) >> 8 < 105) {
                  break;
               }

               this.setAnimation(14, false, false);
               return;
            }
         }
         break;
      case 255:
         // dead makes the trigger fire only once, and data[0] of 101 never fires it.
         if (GameWorld.intersects(GameWorld.player.getBounds(), this.getHitBox()) && this.data[0] != 101 && !this.dead) {
            this.dead = true;
            ExtraSprites.instance.onTouch(this.data);
         }
      }

   }

   void setX(int x) {
      this.setPosition(x, 0);
   }

   void setPosition(int x, int y) {
      this.destX = x;
      this.destY = y;
   }

   void setActive(boolean active) {
      // Focus is global, so this sprite replaces any previously focused one; releasing focus also
      // resets the map.
      GameWorld.focusedSprite = this;
      GameWorld.focusState = 0;
      GameWorld.focusLocked = active;
      if (!active) {
         GameWorld.map.reset();
      }

   }

   void moveTowardTarget() {
      this.navigator().computeStep(this.animation, this.frame, this.flags, this.offset);
      // Mirrored sprites step the opposite way on both axes, and the pixel offsets are turned into
      // 1/256 units below.
      if (this.mirrored) {
         this.offset[0] = -this.offset[0];
         this.offset[1] = -this.offset[1];
      }

      this.setRawX(this.getX() + (this.offset[0] << 8));
      this.setRawY(this.getY() + (this.offset[1] << 8), false);
   }

   int[] getHitArea(int indexOverride) {
      Animations.computeHitBox(this.tempRect, this.animation, this.frame, this.getX() >> 8, this.getY() >> 8, this.flags, indexOverride);
      // Returns null for a box of zero width or height. Otherwise it returns tempRect, which the
      // next call overwrites, so a caller must copy it to keep it.
      return this.tempRect[2] - this.tempRect[0] != 0 && this.tempRect[3] - this.tempRect[1] != 0 ? this.tempRect : null;
   }

   public int[] getBounds() {
      // Builds a fresh array on each call, in pixels, from the position plus the relative hit box
      // offsets.
      return new int[]{(this.getX() >> 8) + this.hitBox[0], (this.getY() >> 8) + this.hitBox[1], this.hitBox[2], this.hitBox[3]};
   }

   public int[] getHitBox() {
      return this.hitBox;
   }

   public int getType() {
      return this.type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public void onIdle() {
   }

   public int applyFacing(int dx) {
      // Bit 1 of flags flips the sign, so applyFacing(5) gives -5 when it is set.
      return (this.flags & 1) != 0 ? -dx : dx;
   }

   public int[] getDrawOffset() {
      // x is the whole-pixel part of Z minus 7; y is fixed at 14.
      int offsetX = (this.getZ() >> 8) - 7;
      int offsetY = 14;
      return new int[]{offsetX, offsetY};
   }
}
