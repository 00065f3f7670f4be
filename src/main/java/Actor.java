import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * The base of the hero, the enemies and the torch: a sprite and the frame sequence it plays, one
 * step per tick. Frame numbers from 100 up are the left-facing copies of frame n - 100.
 */
public class Actor {

   protected SpriteFrames frames;
   protected int frameIndex;
   /** True on the tick that shows the last step of the sequence. */
   protected boolean frameEnded;
   private short[] sequence;
   private int step;

   protected final void setSequence(short[] sequence) {
      this.sequence = sequence;
      this.step = 0;
      this.frameIndex = sequence[0];
      this.frameEnded = sequence.length == 1;
   }

   /** Moves one step along the sequence, back to its start after the last. */
   protected final void animate() {
      if(this.sequence != null) {
         if(++this.step >= this.sequence.length) {
            this.step = 0;
         }

         this.frameIndex = this.sequence[this.step];
         this.frameEnded = this.step == this.sequence.length - 1;
      }
   }

   protected final void drawSprite(Graphics graphics, int x, int y, int anchor) {
      if(this.frameIndex >= 100) {
         this.frames.drawFrame(graphics, this.frameIndex - 100, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL);
      } else {
         this.frames.drawFrame(graphics, this.frameIndex, x, y, anchor, 0);
      }
   }
}
