/*
 * Reads a frame-by-frame sprite animation from a stream, draws its current frame and steps it
 * forward. load fills parts with one short array per frame: either triples of x offset, y offset
 * and sprite id into BattleScene.frameSets for the given layer, or a single entry naming another
 * frame to reuse. draw resolves such a reference, paints each part, recomputes the box around what
 * it painted, then calls nextFrame to move the shared frame and tick counters. load must run
 * before draw, which indexes parts directly.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation {
   public short[][] parts;
   public int minX;
   public int minY;
   /**
    * After load or draw, width and height hold sizes measured from minX and minY, not right and
    * bottom edges.
    */
   public int width;
   public int height;
   public int originX;
   public int originY;
   public int originZ;
   public int frame;
   public int layer;
   public boolean looping = true;
   private boolean enabled = true;
   /**
    * Set to 1 here and not changed in this class, so each nextFrame call completes a tick period.
    */
   private int ticksPerFrame = 1;
   public int tick;

   public Animation() {
      this.frame = 0;
      this.layer = -1;
   }

   /**
    * The first byte is the frame count; for example 0x83 means an origin block follows and there
    * are 3 frames.
    */
   public final void load(int layer, DataInputStream dis) throws IOException {
      int count = dis.readUnsignedByte();
      this.layer = layer;
      // high bit of the frame count marks an origin block
      if((count & -128) != 0) {
         this.originX = dis.readByte();
         this.originY = dis.readByte();
         this.originZ = dis.readByte();
         count = count & 127;
      }

      this.parts = new short[count][];
      this.minY = Integer.MAX_VALUE;
      this.minX = Integer.MAX_VALUE;
      this.height = Integer.MIN_VALUE;
      this.width = Integer.MIN_VALUE;
      int index = 0;

      while(true) {
         if(index >= count) {
            // Turns the far edges into sizes: minX of -4 and a right edge of 20 give width 24.
            this.width -= this.minX;
            this.height -= this.minY;
            return;
         }

         int partCount;
         // A byte below 128 is the part count, and each part takes three shorts, so 2 parts read 6
         // shorts.
         if(((partCount = dis.readUnsignedByte()) & -128) == 0) {
            partCount *= 3;
            this.parts[index] = new short[partCount];

            for(int p = 0; p < partCount; p += 3) {
               short px = this.parts[index][p] = dis.readShort();
               short py = this.parts[index][p + 1] = dis.readShort();
               short id = this.parts[index][p + 2] = dis.readShort();
               // Only the low 15 bits index the sprite; bit 15 stays in the stored id for draw.
               Frame sprite = BattleScene.frameSets[layer][id & 32767];
               // bounds are taken from the first frame only
               if(index == 0) {
                  if(px < this.minX) {
                     this.minX = px;
                  }

                  if(py < this.minY) {
                     this.minY = py;
                  }

                  if(px + sprite.width > this.width) {
                     this.width = px + sprite.width;
                  }

                  int bottom;
                  if((bottom = py + sprite.height) > this.height) {
                     this.height = bottom;
                  }
               }
            }
         } else {
            // a frame with the high bit set refers to another frame by index
            this.parts[index] = new short[1];
            this.parts[index][0] = (short)(partCount & 127);
         }

         ++index;
      }
   }

   public final void draw(Graphics g, int x, int y) {
      if(this.enabled) {
         int nextFrame = this.frame;
         if(this.enabled) {
            if(nextFrame < 0) {
               nextFrame = 0;
            }

            short[] shorts = this.parts[nextFrame];
            int length = shorts.length;
            if(length == 1) {
               // A one-element array cannot hold a triple, so length 1 always means a reference to
               // another frame.
               shorts = this.parts[shorts[0]];
               length = shorts.length;
            }

            this.minX = this.minY = Integer.MAX_VALUE;
            this.width = this.height = Integer.MIN_VALUE;

            for(int p = 0; p < length; p += 3) {
               short px = shorts[p];
               short py = shorts[p + 1];
               short id = shorts[p + 2];
               Frame sprite = BattleScene.frameSets[this.layer][id & 32767];
               // On layer 0 with an image table loaded, the prebuilt image is drawn at the
               // top-left anchor (20) and missing entries are skipped; otherwise the Frame draws
               // itself.
               if(this.layer != 0 || BattleScene.images == null) {
                  // bit 15 of the id is passed on as the sprite's draw flag
                  sprite.draw(g, x + px, y + py, (id & 0x8000) >> 15);
               } else if(BattleScene.images[id & 32767] != null) {
                  g.drawImage(BattleScene.images[id & 32767], x + px, y + py, 20);
               }

               if(px < this.minX) {
                  this.minX = px;
               }

               if(py < this.minY) {
                  this.minY = py;
               }

               if(px + sprite.width > this.width) {
                  this.width = px + sprite.width;
               }

               int bottom;
               if((bottom = py + sprite.height) > this.height) {
                  this.height = bottom;
               }
            }

            this.width -= this.minX;
            this.height -= this.minY;
            nextFrame = this.nextFrame(nextFrame);
         } else {
            nextFrame = 0;
         }

         this.frame = nextFrame;
      }
   }

   public final int nextFrame(int nextFrame) {
      // Looping with 3 frames, frame 2 becomes 3 and wraps to 0; without looping, every finished
      // tick period returns 0.
      if(++this.tick >= this.ticksPerFrame) {
         this.tick = 0;
         if(this.looping) {
            ++nextFrame;
         }

         if(nextFrame >= this.parts.length || !this.looping) {
            nextFrame = 0;
         }
      }

      return nextFrame;
   }

   public final void setFrame(int frame, int tick) {
      this.frame = frame;
      this.tick = tick;
   }

   public final boolean hasFrame() {
      // True once the animation has moved off frame 0.
      return this.frame != 0;
   }

   public final boolean isAtFrame(int frame) {
      // True only at the start of that frame's tick period.
      return this.frame == frame && this.tick == 0;
   }
}
