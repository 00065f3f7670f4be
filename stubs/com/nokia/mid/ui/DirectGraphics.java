package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members this
 * game calls. ARGB-4444 pixels are widened to ARGB-8888 and drawn as an RGB image, which keeps the
 * clip and the alpha; the one manipulation is the horizontal flip.
 */
public final class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 1;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;

		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int alpha = transparency ? (p >> 12) & 15 : 15;
				// Each 4-bit channel times 17 spans 0 to 255.
				argb[row * width + (flip ? width - 1 - col : col)] = (alpha * 17) << 24
						| ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
			}
		}
		g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				(manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}
}
