/*
 * Draws multi-line text with bitmap fonts held in up to five slots, and keeps a table of strings
 * loaded from a resource. loadFont reads a glyph list and a SpriteFrames strip from one stream,
 * then builds 256-entry advance and frame tables for its slot. selectFont picks the slot that
 * later calls use. drawText splits text at '~' or '^', applies vertical and horizontal anchoring,
 * and hands each visible line to drawGlyphs through the shared textChars buffer. measureText and
 * wrapText use the same separators and advances, so text wrapped for a width can be measured and
 * drawn with the same font selected.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	
	/**
	 * Holds a single entry until loadStrings replaces the whole array.
	 */
	private static String[] strings = {
		"muestra"
	};

	private static int currentFont = 0;
	/**
	 * These are slot arrays indexed by font slot, and a non-null name marks a loaded slot.
	 * currentFont starts at 0, so slot 0 must be loaded before drawing.
	 */
	private static String[] fontNames = new String[5];
	private static SpriteFrames[] fonts = new SpriteFrames[5];
	private static char[][] glyphChars = new char[5][];
	private static byte[][] glyphAdvances = new byte[5][];
	private static short[][] glyphIndices = new short[5][];
	private static int[] charSpacing = new int[5];
	private static int[] lineSpacing = new int[5];
	private static int[] glyphColors = new int[5];

	/**
	 * Until setClip or resetClip runs, the first drawText clips to the full screen.
	 */
	private static boolean clipSet = false;
	private static int clipX;
	private static int clipY;
	private static int clipRight;
	private static int clipBottom;

	/**
	 * drawText sets these for the string being drawn and drawGlyphs reads them, so drawGlyphs only
	 * works inside a drawText call.
	 */
	private static int textLength;
	private static char[] textChars;
	private static int lineHeightCache;

	public static final String getString( int id ) {
		return strings[ id ];
	}
	
	public static final void loadStrings(String filename) throws Exception {
		DataInputStream dis = SoundHelper.openResource(filename);
		// The resource holds a short count followed by that many UTF strings, read in order into
		// ids 0 upward.
		strings = new String[dis.readShort()];
		
		int i = 0;
		for (int c = strings.length; --c >= 0;) {
			strings[i++] = dis.readUTF();
		}
		
		dis.close();
	}

	public static final void loadFont(String filename) throws Exception {
		// Takes the first free slot, so loading the same name twice fills a second slot.
		int idx = -1;
		for (int i = 0; i < 5; i++) {
			if (fontNames[i] == null) {
				idx = i;
				break;
			}
		}

		DataInputStream dis =
				SoundHelper.openResource(
				filename + ".fnt");

		// The header is a glyph count, then char spacing and line spacing as signed bytes, then
		// one char per glyph. The sprite frames follow in the same stream, and frame c draws glyph
		// c.
		glyphChars[idx] = new char[dis.readShort()];
		charSpacing[idx] = dis.readByte();
		lineSpacing[idx] = dis.readByte();

		for (int i = 0; i < glyphChars[idx].length; i++) {
			glyphChars[idx][i] = dis.readChar();
		}

		fonts[idx] = new SpriteFrames(dis);
		dis.close();

		// tablas de caracteres
		glyphAdvances[idx] = new byte[256];
		glyphIndices[idx] = new short[256];

		// -1 marks characters with no glyph. drawGlyphs still advances past them, and chars above
		// 255 count as such with no advance.
		for (int i = 0; i < 256; i++) {
			glyphIndices[idx][i] = -1;
		}

		for (int c = glyphChars[idx].length; --c >= 0;) {
			// Every glyph char must be below 256 to index these tables. A glyph's advance is the
			// width of its frame.
			glyphAdvances[idx][glyphChars[idx][c]] = (byte) fonts[idx].getFrameWidth(c);
			glyphIndices[idx][glyphChars[idx][c]] = (short) c;
		}
		
		// -1 leaves the Graphics color alone and skips the glyph background fill.
		glyphColors[idx] = -1;
		fontNames[idx] = filename;
	}

	/**
	 * An unknown name leaves the current font unchanged.
	 */
	public static final void selectFont(String filename) {
		for (int i = 0; i < 5; i++) {
			if (fontNames[i] != null && fontNames[i].equals(filename)) {
				currentFont = i;
				break;
			}
		}
	}

	/**
	 * Stores the right and bottom edges, so a w and h of 0 give an empty area.
	 */
	public static final void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipRight = x + w;
		clipBottom = y + h;
		clipSet = true;
	}

	public static final void resetClip() {
		setClip(0, 0, Screen.width, Screen.height);
	}

	public static final void drawTextById(Graphics g, int x, int y, int flags, int id ) {
		drawText(g, x, y, flags, getString(id));
	}
	
	public static final void drawText(Graphics g,
			int x, int y, int flags, String text) {
		
		// Returns without drawing when the text is empty or the current slot is not loaded.
		if (text == null || text.length() == 0 || fontNames[currentFont] == null) {
			return;
		}

		if (!clipSet) {
			resetClip();
		}

		textChars = text.toCharArray();
		textLength = textChars.length;
		lineHeightCache = getLineHeight();

		int curY = y;
		int lineSep = lineSpacing[currentFont];

		// centrado vertical
		if ((flags & Graphics.VCENTER) == Graphics.VCENTER
				|| (flags & Graphics.BOTTOM) == Graphics.BOTTOM) {

			// Counts each separator, plus the last char when it is not one, so "AB~CD" gives 2 and
			// "AB~" gives 1. With line height 10, spacing 2 and VCENTER, 2 lines move curY up by
			// 2*12/2 = 12.
			int totalLines = 0;
			for (int c = 0; c < textLength; c++) {
				if (textChars[c] == '~' || textChars[c] == '^') {
					totalLines++;
				} else if (c == textLength - 1) {
					totalLines++;
				}
			}

			if ((flags & Graphics.VCENTER) == Graphics.VCENTER) {
				curY -= (totalLines * (lineHeightCache + lineSep) / 2);
			} else {
				curY -= (totalLines * (lineHeightCache + lineSep));
			}
		}

		if (glyphColors[currentFont] >= 0) {
			g.setColor(glyphColors[currentFont]);
		}

		g.setClip(clipX, clipY, (clipRight - clipX), (clipBottom - clipY));

		int strpos = 0;

		boolean last = false;
		boolean hmatters = false;

		// Line widths are only summed when HCENTER or RIGHT needs them.
		if ((flags & Graphics.HCENTER) == Graphics.HCENTER
				|| (flags & Graphics.RIGHT) == Graphics.RIGHT) {
			hmatters = true;
		}

		int cspace = charSpacing[currentFont];
		// Counts the lines that pass the clip test during this call, for callers to read after it
		// returns.
		linesDrawn = 0;

		while (true) {

			// Stops once a line would start below the clip. Lines above the clip are skipped below
			// but still advance curY.
			if (curY > clipBottom) {
				break;
			}

			int strlen = 0;
			int hw = 0;

			// Scans one line until a separator or the last char. last is set even when that char
			// is a separator, which ends the outer loop after this line.
			do {
				char cc = textChars[strpos + strlen];

				if (strpos + strlen == textLength - 1) {
					last = true;
				}

				if (cc == '~' || cc == '^') {
					break;
				}

				if (hmatters) {
					hw += (glyphAdvance(cc) + cspace);
				}

				strlen++;

			} while (!last);

			// hw adds spacing after every char, so the trailing spacing is removed. Two glyphs of
			// advance 5 with spacing 1 give hw 12 and width 11, and HCENTER then starts 5 pixels
			// left of x.
			if (strlen > 0 && curY + lineHeightCache >= clipY) {
				int curX = x;
				int lineWidth = hw - cspace;

				if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
					curX -= (lineWidth / 2);
				} else if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
					curX -= lineWidth;
				}

				drawGlyphs(g, curX, curY, strpos, strlen);
				linesDrawn++;				
			}

			// Steps over the separator as well as the line's chars.
			strpos += (strlen + 1);
			curY += (lineHeightCache + lineSep);

			if (last) {
				break;
			}
		}

		// Restores a full-screen clip, not the clip that was set before the call.
		g.setClip(0, 0, Screen.width, Screen.height);
	}

	/**
	 * Glyphs that start left of the clip are stepped over without drawing, and the first glyph
	 * whose right edge passes the clip ends the line.
	 */
	private static final void drawGlyphs(Graphics g, int x, int y, int start, int count) {

		SpriteFrames font = fonts[currentFont];

		char ch = 0;
		byte cw = 0;
		short fid = 0;
		int cspace = charSpacing[currentFont];
		int background = glyphColors[currentFont];
		int lineHeight = getLineHeight();

		for (int i = start; i < start + count; i++) {
			ch = textChars[i];
			cw = glyphAdvance(ch);
			
			if (x < clipX) {
				x += (cw + cspace);
				continue;
			}

			if (x + cw > clipRight) { // fuera
				return;
			}

			fid = ch < 256 ? glyphIndices[currentFont][ch] : -1;

			if (fid < 0) {
				x += (cw + cspace);
				continue;
			}
			
			// Fills the glyph cell, one line height tall, in the color drawText set from
			// glyphColors.
			if (background >= 0) {
				g.fillRect(x, y, cw, lineHeight);
			}

			font.drawFrame(g, fid, x, y, 0, 0);
			x += (cw + cspace);
		}
	}

	/**
	 * Returns the text's height, not its width, counting lines the way drawText does; for "A~B"
	 * that is 2 times the line height plus the line spacing.
	 */
	public static final int measureText(String text) {
		int lines = 0;
		int strlen = text.length();
		char cc = 0;
	
		for (int c = 0; c < strlen; c++) {
			cc = text.charAt(c);
			
			if (cc == '~' || cc == '^') {
				lines++;
			} else if (c == strlen - 1) {
				lines++;
			}
		}

		return (lines * (getLineHeight() + lineSpacing[currentFont]));
	}

	/**
	 * The advance of a char in the current font. Chars above 255 have no glyph and no advance.
	 */
	private static byte glyphAdvance(char ch) {
		return ch < 256 ? glyphAdvances[currentFont][ch] : 0;
	}

	/**
	 * The line height is the height of frame 0 of the current font.
	 */
	public static final int getLineHeight() {
		return fonts[currentFont].getFrameHeight(0);
	}

	/**
	 * Turns the last blank before an overflow into '^' and rescans from the char after it. With
	 * advance 5 and spacing 1, each char costs 6. For "AB CD" and maxwidth 20, 'C' reaches 24, so
	 * index 2 becomes '^' and the result is "AB^CD". A line with no blank stays longer than
	 * maxwidth.
	 */
	public static final String wrapText(String text, int maxwidth) {
		char[] startext = text.toCharArray();
		int lastBlank = -1;
		int lineWidth = 0;
		int cspace = charSpacing[currentFont];

		for (int i = 0; i < startext.length; i++) {
			char cc = startext[i];			

			if (cc == '~' || cc == '^') {
				lastBlank = -1;
				lineWidth = 0;

			} else if (cc == ' ') {
				lastBlank = i;
			}

			lineWidth += (glyphAdvance(cc) + cspace);

			if (lineWidth > maxwidth && lastBlank != -1) {
				startext[lastBlank] = '^';
				lineWidth = 0;
				i = lastBlank;
				lastBlank = -1;
			}
		}

		return new String(startext);
	}
	public static int linesDrawn=0;
}
