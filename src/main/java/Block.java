import javax.microedition.lcdui.Graphics;

/**
 * A lever and the gate it works. The hero uses the lever standing at x, y, and each hit turns it
 * over. The gate is width by height pixels of tiles numbered type, standing on y: while the block is
 * active it closes the way at minX, and while it is not it stands open at maxX, out of the way.
 */
public final class Block {

   protected int x;
   protected int y;
   protected boolean active;
   private int type;
   private int width;
   private int height;
   private int minX;
   private int maxX;
   private SpriteFrames sprite;
   private GameScreen game;

   public Block(GameScreen game, int x, int y, int type, int width, int height, int minX, int maxX, boolean active) throws Exception {
      this.game = game;
      this.x = x;
      this.y = y;
      this.type = type;
      this.width = width;
      this.height = height;
      this.minX = minX;
      this.maxX = maxX;
      this.active = active;
      this.sprite = new SpriteFrames("block.mbi");
   }

   public final void hit() {
      this.active = !this.active;
   }

   public final void activate(LevelData level) {
      this.fill(level, this.maxX, 0);
      this.fill(level, this.minX, this.type);
   }

   public final void deactivate(LevelData level) {
      this.fill(level, this.minX, 0);
      this.fill(level, this.maxX, this.type);
   }

   private void fill(LevelData level, int left, int tile) {
      for(int tileY = this.y - this.height; tileY < this.y; tileY += level.tileSize) {
         for(int tileX = left; tileX < left + this.width; tileX += level.tileSize) {
            level.setTile(tileX, tileY, (short)tile);
         }
      }
   }

   public final void draw(Graphics graphics) {
      // Frame 0 is the lever of an active block, frame 1 that of an inactive one.
      this.sprite.drawFrame(graphics, this.active ? 0 : 1, this.x - this.game.cameraX, this.y - this.game.cameraY, Graphics.BOTTOM | Graphics.HCENTER, 0);
   }

   public final void release() {
      this.sprite.release();
   }
}
