/*
 * Loads a set of image frames and draws them, either as platform Images (formats 0 and 4) or as
 * ARGB-4444 pixel arrays through the Nokia DirectGraphics API (formats 1 to 3). A static 256-entry
 * palette maps each 8-bit color index to ARGB-4444. The packed formats 2 and 3 keep frames
 * compressed and expand one frame at a time into a pixelBuffer shared by every instance.
 * readFrames registers the size each instance needs and release withdraws it, so the buffer stays
 * as large as the biggest sprite not yet released.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {
	/*
	Formatos:
		<type=0>Imagen PNG.
		<type=1>Pixeles ARGB-4444 (tipica).
		<type=2>16 Colores ARGB-4444 en 8 bits.
		<type=3>
			4 Colores ARGB-4444 en 8 bits.
			Solo usar para texto monocromatico.
		<type=4>Imagenes PNG dentro del archivo.
	
	16 y 4 colores solo soportan CLUTs ARGB-4444.
	*/

	private static final short[] palette = new short[256];

	/**
	 * This is the shared expansion area, as large as the biggest size in bufferUsers, or null when
	 * no user remains.
	 */
	private static short[] pixelBuffer;

	/**
	 * Holds one slot per registered size, with 0 marking a free slot.
	 */
	private static short[] bufferUsers;
	
	// tabla de colores y usuarios del buffer
	static {
		// Index bits are 3 red, 3 green and 2 blue, each scaled to 4 bits with full alpha; R=3
		// gives 45/7 = 6. Entry 192 (R 6, G 0, B 0) is fully transparent instead.
		int index = 0;

		for (int R = 0; R < 8; R++) {
			for (int G = 0; G < 8; G++) {
				for (int B = 0; B < 4; B++) {
					palette[index++] = (R == 6 && G == 0 && B == 0) ? (short) 0
							: (short) (0xF000 | ((R * 15 / 7) << 8) | ((G * 15 / 7) << 4) | (B * 15 / 3));
				}
			}
		}

		bufferUsers = new short[256];
	}

	/**
	 * A positive value registers a size in the first free slot and grows the buffer if needed. A
	 * negative value clears the first slot holding that size and resizes to the largest size left.
	 * With users 100 and 60, removing 100 replaces the buffer with a 60-entry one.
	 */
	private static void adjustBufferUse(int usedPixels) {

		if (usedPixels > 0) {
			// incrementa el uso
			for (short i = 0, size = (short) usedPixels; true; i++) {
				if (bufferUsers[i] == 0) {
					bufferUsers[i] = size;

					// el buffer se redefine
					if (pixelBuffer == null || pixelBuffer.length < size) {
						pixelBuffer = new short[size];
					}

					break;
				}
			}

		} else {
			// disminuye el uso
			for (short i = 0, size = (short) -usedPixels; true; i++) {
				if (bufferUsers[i] == size) {
					bufferUsers[i] = 0;
					short largest = 0;

					// busca el mayor uso restante
					for (short r = 0; r < bufferUsers.length; r++) {
						if (bufferUsers[r] > largest) {
							largest = bufferUsers[r];
						}
					}

					if (largest == 0) {
						// sin usuarios
						pixelBuffer = null;

					} else if (largest < pixelBuffer.length) {
						// recorta
						pixelBuffer = null;
						pixelBuffer = new short[largest];
					}
					break;
				}
			}
		}
	}
	private int format;
	private int frameCount;
	private short maxPixels;
	private Image[] images = null;
	private short[][] pixels16 = null;
	private byte[][] indexed = null;
	private short[] widths = null;
	private short[] heights = null;
	private short[] paletteMap = null;
	private boolean cached = false;

	public SpriteFrames(String path) throws Exception {
		this(path, 0);
	}
	
	public SpriteFrames(String path, int flags) throws Exception {
		// .mbi files are read as frame data, and any other path loads path.png as a single
		// format-0 frame.
		if (path.endsWith(".mbi")) {
			DataInputStream dis = SoundHelper.openResource(path);
			readFrames(dis);
			dis.close();

		} else {
			// imagen directa
			format = 0;
			images = new Image[1];
			images[0] = Image.createImage("/" + path + ".png");
			widths = new short[1];
			heights = new short[1];
			widths[0] = (short) images[0].getWidth();
			heights[0] = (short) images[0].getHeight();
		}
	}
	
	public SpriteFrames(DataInputStream dis) throws Exception {
		this(dis, 0);
	}
	
	/**
	 * Reads from the caller's stream without closing it, so more data can follow in the same file.
	 */
	public SpriteFrames(DataInputStream dis, int flags) throws Exception {
		readFrames(dis);
	}

	/**
	 * Drops all frame data, so the object cannot draw afterwards.
	 */
	public final void release() {
		widths = null;
		heights = null;
		images = null;
		pixels16 = null;
		indexed = null;
		paletteMap = null;
		// Only the indexed formats registered a size, and -maxPixels matches the value registered
		// in readFrames.
		if (format == 3 || format == 2) {
			adjustBufferUse(-maxPixels);
		}
	}

	private void readFrames(DataInputStream dis) throws Exception {
		// 1=Pixeles ARGB-4444
		// 2=Pixeles (16 Colores) ARGB-4444
		// 3=Pixeles (4 Colores) ARGB-4444
		// 4=Imagenes
		format = dis.readByte();
		frameCount = dis.readShort();
		widths = new short[frameCount];
		heights = new short[frameCount];

		// Any other format value leaves only the empty size tables.
		switch (format) {
			case 4:
				images = new Image[frameCount];
				short dataLength[] = new short[frameCount];

				// Format 4 stores all PNG byte lengths first, then the PNG data for each frame.
				for (int i = 0; i < frameCount; i++) {
					dataLength[i] = dis.readShort();
				}

				for (int i = 0; i < frameCount; i++) {
					byte[] data = new byte[dataLength[i]];

					for (int x = 0; x < data.length; x++) {
						data[x] = dis.readByte();
					}

					images[i] = Image.createImage(data, 0, data.length);
					widths[i] = (short) images[i].getWidth();
					heights[i] = (short) images[i].getHeight();
				}
				break;

			case 1:
				pixels16 = new short[frameCount][];

				for (int i = 0; i < frameCount; i++) {
					widths[i] = dis.readShort();
					heights[i] = dis.readShort();
				}

				// Format 1 stores one palette index per pixel, which is expanded to ARGB-4444 once
				// at load.
				for (int i = 0; i < frameCount; i++) {
					byte[] data = new byte[widths[i] * heights[i]];
					pixels16[i] = new short[data.length];

					for (int z = 0; z < data.length; z++) {
						data[z] = dis.readByte();
					}

					// indexado a 16 bits
					for (int t = data.length; --t >= 0;) {
						pixels16[i][t] = palette[data[t] & 0xFF];
					}
				}

				break;

			case 3:
			case 2:
				// The frame palette has 4 or 16 entries, each an index into the static palette.
				byte[] table = new byte[format == 3 ? 4 : 16];
				dis.read(table);
				setPalette(table);
				indexed = new byte[frameCount][];

				for (int i = 0; i < frameCount; i++) {
					widths[i] = dis.readShort();
					heights[i] = dis.readShort();
				}

				int pixelsPerByte = format == 3 ? 4 : 2;

				for (int i = 0; i < frameCount; i++) {
					short thisSize = (short) (widths[i] * heights[i]);

					if (thisSize > maxPixels) {
						maxPixels = thisSize;
					}

					// Divides the pixel count by pixels per byte, rounded up, so a 5x3 frame in
					// format 3 has 15 pixels and takes 4 bytes.
					indexed[i] = new byte[(thisSize / pixelsPerByte) + ((thisSize % pixelsPerByte) == 0 ? 0 : 1)];

					for (int f = 0; f < indexed[i].length; f++) {
						indexed[i][f] = dis.readByte();
					}
				}

				// Registers one more than the largest frame, rounded up to whole bytes, as drawFrame
				// expands every byte into the buffer.
				maxPixels = (short) ((maxPixels + pixelsPerByte - 1) / pixelsPerByte * pixelsPerByte);
				adjustBufferUse(++maxPixels);
				break;
		}
	}

	/**
	 * Only the packed formats use a frame palette, and swapping it lets the same frames draw in
	 * other colors.
	 */
	public final void setPalette(byte[] table) {
		if (format == 3 || format == 2) {
			clearCache();
			paletteMap = new short[table.length];

			for (int i = table.length; --i >= 0;) {
				paletteMap[i] = palette[table[i] & 0xFF];
			}
		}
	}

	/**
	 * Drops expanded frames so they are rebuilt with the new palette; this only matters when
	 * cached is set.
	 */
	public final void clearCache() {
		if (cached) {
			for (int i = 0; i < frameCount; i++) {
				pixels16[i] = null;
			}
		}
	}

	public final int getFrameCount() {
		return frameCount;
	}

	public final int getWidth() {
		return getFrameWidth(0);
	}

	public final int getHeight() {
		return getFrameHeight(0);
	}

	public final int getFrameWidth(int frame) {
		return widths[frame];
	}

	public final int getFrameHeight(int frame) {
		return heights[frame];
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int direction) {
		short[] colorTable = null;

		// 2 o 3
		if (format == 2 || format == 3) {

			// Uncached frames are expanded into the shared buffer on every call.
			if (cached && pixels16[frame] != null) {
				colorTable = pixels16[frame];

			} else {
				byte[] indexes = indexed[frame];
				colorTable = pixelBuffer;

				// expande paleta
				if (cached) {
					colorTable = pixels16[frame] = new short[indexes.length * (format == 3 ? 4 : 2)];
				}

				// vuelve a buscar colores indexados y adjudica en los pixeles
				if (format == 2) {
					// Unpacks from the last byte backwards. The high nibble is the earlier pixel,
					// so byte 0x3A yields map[3] and then map[10].
					for (int k = indexes.length, i = k * 2; --k >= 0;) {
						byte currentByte = indexes[k];
						colorTable[--i] = paletteMap[currentByte & 0xF];
						colorTable[--i] = paletteMap[(currentByte >> 4) & 0xF];
					}
				} else {
					// Four 2-bit pixels per byte, highest bits first: byte 0xE4 gives map[3],
					// map[2], map[1], map[0].
					for (int j = indexes.length, k = j * 4; --j >= 0;) {
						byte currentByte = indexes[j];
						colorTable[--k] = paletteMap[currentByte & 3];
						colorTable[--k] = paletteMap[(currentByte >> 2) & 3];
						colorTable[--k] = paletteMap[(currentByte >> 4) & 3];
						colorTable[--k] = paletteMap[(currentByte >> 6) & 3];
					}
				}
			}

		} else if (format == 1) {
			colorTable = pixels16[frame];
		}

		if (format == 1 || format == 2 || format == 3) {

			// LEFT and TOP need no shift.
			if (anchor != 0) {
				// drawPixels takes the top-left corner, so the anchor is applied here by hand.
				if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
				{
					x -= widths[frame];
				} else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
				{
					x -= widths[frame] / 2;
				}

				if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
				{
					y -= heights[frame];
				} else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
				{
					y -= heights[frame] / 2;
				}
			}

			// pinta ahora el pixel-buffer
			DirectUtils.getDirectGraphics(g).drawPixels(
					colorTable,
					true,
					0,
					widths[frame],
					x,
					y,
					widths[frame],
					heights[frame],
					direction,
					(DirectGraphics.TYPE_USHORT_4444_ARGB));

		} else {
			// With no manipulation the plain Graphics call is used; otherwise DirectGraphics
			// applies direction.
			if (direction == 0) {
				g.drawImage(images[frame], x, y, anchor);
			} else {
				DirectUtils.getDirectGraphics(g).drawImage(images[frame], x, y, anchor, direction);
			}
		}
	}
}
