/*
 * Moves a torch sprite that is thrown sideways and travels 6 pixels per update. It stops or
 * switches to a jump animation depending on the tiles it touches. State 0 hides and freezes it,
 * state 1 moves it, and state 2 plays the jump frames until the sequence ends. update runs
 * animation, movement and the tile check in that order, and draw renders the torch relative to the
 * camera only while it is active.
 */
import javax.microedition.lcdui.Graphics;

public final class TorchActor extends Actor {

	private final short[] leftFrames = {0, 1, 2};
	private final short[] rightFrames = {100, 101, 102};
	private final short[] jumpLeftFrames = {3, 4};
	private final short[] jumpRightFrames = {103, 104};
	
	protected byte state;
	protected int x;
	protected int y;
	protected int dx;
	protected int width;
	protected int height;
	protected int halfWidth;
	protected int halfHeight;
	private GameScreen world;
	
	private SpriteFrames sprite = null;

	protected TorchActor(GameScreen w) {
		try {
			world = w;

			if (sprite == null) {
				sprite = new SpriteFrames("torch.mbi");
			}

			frames = sprite;

			state = 0;
			width = frames.getWidth();
			height = frames.getHeight();
			halfWidth = width / 2;
			halfHeight = height / 2;
		} catch (Exception e) {
		}
	}

	/**
	 * Places the torch 22 pixels above py and 9 pixels to the thrown side.
	 */
	protected final void startMove(int px, int py, boolean toLeft) {
		state = 1;
		y = py - 22;

		if (toLeft) {
			x = px - 9;
			dx = -6;
			setSequence(leftFrames);
		} else {
			x = px + 9;
			dx = 6;
			setSequence(rightFrames);
		}
	}

	private void checkGround() {
		// Probes two points 5 pixels either side of centre, half a height above y.
		int leftTile = world.levelData.tileAt(x - 5, y - halfHeight);
		int rightTile = world.levelData.tileAt(x + 5, y - halfHeight);

		// -3 detiene la antorcha, -1 la pasa al estado 2
		if (leftTile == -3 || rightTile == -3) {
			state = 0;
		} else if (leftTile == -1 || rightTile == -1) {
			startJump();
		}
	}

	/**
	 * dx is kept, so the jump frames follow the thrown direction.
	 */
	public final void startJump() {
		state = 2;
		if (dx < 0) {
			setSequence(jumpLeftFrames);
		} else {
			setSequence(jumpRightFrames);
		}
	}

	private void moveStep() {
		if (state == 1) {
			x += dx;
			
		} else if (state == 2) {
			// In state 2 the torch stays in place until its sequence ends.
			if (frameEnded) {
				state = 0;
			}
		}
	}

	protected final void update() {
		// Frame 4 or 14 stops the torch before it is animated or moved this frame.
		if (frameIndex == 4 || frameIndex == 14) {
			state = 0;
		}
		if (state != 0) {
			animate();

			moveStep();

			checkGround();
		}
	}

	protected final void draw(Graphics g) {
		try {
			if (state != 0) {
				// x,y is the torch centre.
				super.drawSprite(g, x - world.cameraX, y - world.cameraY, Graphics.HCENTER | Graphics.VCENTER);
			}
		} catch (Exception e) {
		}
	}
}
