import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A level as its .lgd file holds it: the tile map, each tile number's collision value, the tileset,
 * and where the hero, the enemies, the blocks and the traps start. The camera is kept here too.
 *
 * Collision values: -2 empty, -1 solid, 1 deadly, other values below solidTile flat ground that is
 * no wall, solidTile a slope rising to the right and solidTile + 1 one rising to the left.
 *
 * The file is read with DataInputStream: the tileset's name (UTF); tile size, columns, rows and
 * solidTile (shorts); the tile count and one collision byte per tile number; the map, row by row
 * (shorts); the spawn x and y, titleId, firstCaption and captionCount (shorts); the enemy count
 * and for each its kind and four waypoints' x and y (shorts); the block count and for each x, y,
 * type, width, height, minX, maxX (shorts) and active (boolean); the trap count and for each x, y,
 * right and left limits (shorts) and its sprite's name (UTF).
 */
public final class LevelData {

   protected int tileSize;
   protected int columns;
   protected int rows;
   protected int solidTile;
   private byte[] collision;
   private short[] map;
   private SpriteFrames tiles;
   private int viewWidth;
   private int viewHeight;
   private int cameraX;
   private int cameraY;

   protected int[] spawn = new int[2];
   protected int titleId;
   protected short firstCaption;
   protected int captionCount;

   protected int enemyCount;
   protected int[] enemyData;
   protected int[][][] waypoints;

   protected int blockCount;
   protected int[] blockX;
   protected int[] blockY;
   protected int[] blockType;
   protected int[] blockWidth;
   protected int[] blockHeight;
   protected int[] blockMinX;
   protected int[] blockMaxX;
   protected boolean[] blockActive;

   protected int trapCount;
   protected int[] trapX;
   protected int[] trapY;
   protected int[] trapRight;
   protected int[] trapLeft;
   protected String[] trapSprite;

   public LevelData(DataInputStream stream, String fileName, int viewWidth, int viewHeight) throws Exception {
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      this.tiles = new SpriteFrames(stream.readUTF());
      this.tileSize = stream.readShort();
      this.columns = stream.readShort();
      this.rows = stream.readShort();
      this.solidTile = stream.readShort();
      this.collision = new byte[stream.readShort()];
      stream.readFully(this.collision);
      this.map = new short[this.columns * this.rows];

      int index;
      for(index = 0; index < this.map.length; ++index) {
         this.map[index] = stream.readShort();
      }

      this.spawn[0] = stream.readShort();
      this.spawn[1] = stream.readShort();
      this.titleId = stream.readShort();
      this.firstCaption = stream.readShort();
      this.captionCount = stream.readShort();

      this.enemyCount = stream.readShort();
      this.enemyData = new int[this.enemyCount];
      this.waypoints = new int[this.enemyCount][4][2];
      for(index = 0; index < this.enemyCount; ++index) {
         this.enemyData[index] = stream.readShort();
         for(int point = 0; point < 4; ++point) {
            this.waypoints[index][point][0] = stream.readShort();
            this.waypoints[index][point][1] = stream.readShort();
         }
      }

      this.blockCount = stream.readShort();
      this.blockX = new int[this.blockCount];
      this.blockY = new int[this.blockCount];
      this.blockType = new int[this.blockCount];
      this.blockWidth = new int[this.blockCount];
      this.blockHeight = new int[this.blockCount];
      this.blockMinX = new int[this.blockCount];
      this.blockMaxX = new int[this.blockCount];
      this.blockActive = new boolean[this.blockCount];
      for(index = 0; index < this.blockCount; ++index) {
         this.blockX[index] = stream.readShort();
         this.blockY[index] = stream.readShort();
         this.blockType[index] = stream.readShort();
         this.blockWidth[index] = stream.readShort();
         this.blockHeight[index] = stream.readShort();
         this.blockMinX[index] = stream.readShort();
         this.blockMaxX[index] = stream.readShort();
         this.blockActive[index] = stream.readBoolean();
      }

      this.trapCount = stream.readShort();
      this.trapX = new int[this.trapCount];
      this.trapY = new int[this.trapCount];
      this.trapRight = new int[this.trapCount];
      this.trapLeft = new int[this.trapCount];
      this.trapSprite = new String[this.trapCount];
      for(index = 0; index < this.trapCount; ++index) {
         this.trapX[index] = stream.readShort();
         this.trapY[index] = stream.readShort();
         this.trapRight[index] = stream.readShort();
         this.trapLeft[index] = stream.readShort();
         this.trapSprite[index] = stream.readUTF();
      }
   }

   /**
    * The collision value of the tile at a pixel. Outside the map everything is solid.
    */
   public final int tileAt(int x, int y) {
      if(x < 0 || y < 0 || x >= this.columns * this.tileSize || y >= this.rows * this.tileSize) {
         return -1;
      }

      return this.collision[this.getTile(x, y)];
   }

   public final boolean isSteep(int x, int y) {
      return this.tileAt(x, y) > this.solidTile;
   }

   public final short getTile(int x, int y) {
      return this.map[y / this.tileSize * this.columns + x / this.tileSize];
   }

   public final void setTile(int x, int y, short tile) {
      this.map[y / this.tileSize * this.columns + x / this.tileSize] = tile;
   }

   public final int offsetInTile(int x) {
      return x % this.tileSize;
   }

   public final int rowAt(int y) {
      return y % this.tileSize;
   }

   public final int columnValue(int x) {
      return x - x % this.tileSize;
   }

   /**
    * The y of the ground's top at x in the tile at x, y: the tile's top, or a point along a slope.
    */
   public final int surfaceY(int x, int y) {
      int value = this.tileAt(x, y);
      int top = y - y % this.tileSize;
      if(value < this.solidTile) {
         return top;
      } else if(value == this.solidTile) {
         return top + this.tileSize - 1 - x % this.tileSize;
      } else {
         return top + x % this.tileSize;
      }
   }

   /**
    * Like surfaceY, but y as it is where the tile is empty.
    */
   public final int groundY(int x, int y) {
      return this.tileAt(x, y) == -2 ? y : this.surfaceY(x, y);
   }

   /**
    * Puts the camera's top left corner at the target, kept inside the map.
    */
   public final void scroll(int x, int y) {
      this.cameraX = Math.max(0, Math.min(x, this.columns * this.tileSize - this.viewWidth));
      this.cameraY = Math.max(0, Math.min(y, this.rows * this.tileSize - this.viewHeight));
   }

   public final int cameraX() {
      return this.cameraX;
   }

   public final int cameraY() {
      return this.cameraY;
   }

   public final void draw(Graphics graphics) {
      int lastRow = Math.min(this.rows - 1, (this.cameraY + this.viewHeight) / this.tileSize);
      int lastColumn = Math.min(this.columns - 1, (this.cameraX + this.viewWidth) / this.tileSize);

      for(int row = this.cameraY / this.tileSize; row <= lastRow; ++row) {
         for(int column = this.cameraX / this.tileSize; column <= lastColumn; ++column) {
            this.tiles.drawFrame(graphics, this.map[row * this.columns + column], column * this.tileSize - this.cameraX, row * this.tileSize - this.cameraY, 0, 0);
         }
      }
   }

   public final void release() {
      this.tiles.release();
      this.tiles = null;
      this.map = null;
   }
}
