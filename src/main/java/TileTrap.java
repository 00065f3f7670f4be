/*
 * Models a trap that rests on a level tile and slides between two limits. While idle, it swaps the
 * tile under it for the level's marker tile. launch puts the saved tile back and starts movement.
 * advance then moves it by velocity on each call until the travel would reach 19, and at that
 * point saves and marks the new tile. The first advance after launch only sets pending, so
 * movement starts one call later.
 */
import javax.microedition.lcdui.Graphics;

public final class TileTrap {

	private SpriteFrames sprite;
    protected int savedTile;
	
	// tile que marca la trampa, segun el nivel
    protected static final byte[] markerTiles = {
        36, 7, 12, 7
    };
	protected int x;
	protected int y;
	protected boolean pushedLeft = false;
	protected boolean pushedRight = false;
	protected boolean stalled = false;
	protected int rightLimit;
	protected int leftLimit;
	protected int phase;
	protected int velocity;
	 boolean pending = false;

	private GameScreen world;
	
	/**
	 * Remembers the tile under x,y and puts the level's marker tile there. levelIndex must be 0 to
	 * 3 for markerTiles.
	 */
	protected TileTrap(GameScreen world, int x, int y,
			int rightLimit, int leftLimit, String resource) {
		try {
			this.sprite = new SpriteFrames(resource);
			this.x = x;
			this.y = y;
			this.rightLimit = rightLimit;
			this.leftLimit = leftLimit;
			this.world = world;
			phase = -1;
			velocity = 0;
			saveTile();
			placeTile();
		} catch (Exception e) {
		}
	}

	protected final void releaseSprite() {
		if (sprite != null) {
			sprite.release();
		}
	}
	
	
	protected final void saveTile() {
		savedTile = world.levelData.getTile(x, y);
	}

	protected final void placeTile() {
		world.levelData.setTile(x, y, markerTiles[world.levelIndex]);
	}

	protected final void restoreTile() {
		world.levelData.setTile(x, y, (short) savedTile);
	}

	/**
	 * The comparisons are strict, so an x equal to a limit still counts as inside.
	 */
	protected final boolean isBeyondRight() {
		if (x > rightLimit) {
			return true;
		}
		return false;
	}

	protected final boolean isBeyondLeft() {
		if (x < leftLimit) {
			return true;
		}
		return false;
	}

	/**
	 * A phase of 1 marks movement and -1 means idle.
	 */
	protected final void launch(int velocity) {
		phase = 1;
		pending = false;
		this.velocity = velocity;
		restoreTile();
	}

	/**
	 * Returns true while moving. With velocity 6 from phase 1, the first call arms, phase then
	 * goes to 7 and 13, and the fourth call stops at 13+6 >= 19, so the trap moves 12 pixels. A
	 * velocity of -6 mirrors this, with phase still rising.
	 */
	protected final boolean advance() {
		if (phase > 0) {
			if (velocity > 0) {
				if (phase + velocity >= 19) {
					phase = -1;
					velocity = 0;
					saveTile();
					placeTile();
				} else {
					if (pending) {
						x += velocity;
						phase += velocity;
					} else {
						pending = true;
					}
				}
				return true;
			} else {
				if (-phase + velocity <= -19) {
					phase = -1;
					velocity = 0;
					saveTile();
					placeTile();
				} else {
					if (pending) {
						x += velocity;
						phase -= velocity;
					} else {
						pending = true;
					}
				}
				return true;
			}
		} else {
			return false;
		}
	}

	protected final void draw(Graphics g) {
		try {
			// Frame 0 is centred on the trap in screen coordinates.
			sprite.drawFrame(g, 0, x - world.cameraX, y - world.cameraY, Graphics.HCENTER | Graphics.VCENTER, 0);
			// Limit markers sit 18 pixels inside each limit and 7 lower.
			sprite.drawFrame(g, 1, rightLimit - world.cameraX - 18, y - world.cameraY + 7, Graphics.RIGHT | Graphics.VCENTER, 0);
			sprite.drawFrame(g, 1, leftLimit - world.cameraX + 18, y - world.cameraY + 7, Graphics.LEFT | Graphics.VCENTER, 0);
		} catch (Exception e) {
		}
	}
}
