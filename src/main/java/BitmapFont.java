/*
 * Draws strings from a single glyph strip image, one glyph per character, with all state held in
 * static fields shared by every caller. charCodeToIndex turns a character into a glyph index, and
 * charWidth and glyphOffset walk the run table in LayoutConstants.offsets to get that glyph's
 * width and its x position in the strip. drawText measures the text with textWidth to place it,
 * then copies each glyph's slice of the image. While drawText runs, the drawing flag makes the
 * image, alignment and row setters do nothing, so a setting cannot change half way through a
 * string.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private static Image glyphImage = null;
	private static int glyphHeight;
	/**
	 * Starts at 1, so text is right-aligned until setAlignment is called.
	 */
	private static int alignment = 1;
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static boolean secondRow = false;
	/**
	 * Source y of every glyph: 0 for the first row, or glyphHeight when the second row is
	 * selected.
	 */
	private static int rowOffset = 0;
	private static int lineGap = 0;
	/**
	 * Set for the whole of drawText and cleared at its end; each setter checks it first.
	 */
	private static boolean drawing = false;

	private static void setGlyphImage(Image image, boolean halfHeight) {
		if (drawing) {
		} else {
			BitmapFont.glyphImage = image;
			if (halfHeight) {
				// With halfHeight the image holds two rows of glyphs and only one row's height is
				// used; the other row is reached through rowOffset.
				glyphHeight = BitmapFont.glyphImage.getHeight() / 2;
			} else
				glyphHeight = BitmapFont.glyphImage.getHeight();
		}
	}

	public static void setImageWithGap(Image image, boolean halfHeight, int gap) {
		setGlyphImage(image, halfHeight);
		// Stored even while drawing, when setGlyphImage has ignored the new image.
		BitmapFont.lineGap = gap;
	}

	public static void setAlignment(int vertical, int horizontal) {
		if (BitmapFont.drawing)
			return;
		
		// Horizontal 1 right-aligns and 3 centres in drawText; any other value draws from x.
		BitmapFont.alignment = horizontal;
		switch (horizontal) {
		case 2:
			offsetX = 0;
		}
		// offsetY is derived from the glyphHeight current at this call, so an image set afterwards
		// leaves the old offset until setAlignment runs again. Vertical 2 lifts text one glyph
		// height so its bottom sits at y; 3 centres it on y, e.g. height 11 gives -5.
		switch (vertical) {
		case 2:
			offsetY = -glyphHeight;
			break;
		case 3:
			offsetY = -glyphHeight / 2;
			break;
		case 1:
		default:
			offsetY = 0;
		}
	}

	/**
	 * Returns the previous setting, so a caller can restore it afterwards. When on, glyphs are read
	 * from the second row of a half-height image.
	 */
	public static boolean setSecondRow(boolean flag) {
		if (drawing)
			return BitmapFont.secondRow;
		
		boolean state = BitmapFont.secondRow;
		BitmapFont.secondRow = flag;
		if (BitmapFont.secondRow)
			rowOffset = glyphHeight;
		else
			rowOffset = 0;
		return state;
	}

	/**
	 * Moves the glyph row like setSecondRow but leaves secondRow unchanged, so the two can disagree.
	 */
	public static void setScroll(boolean scroll) {
		if (drawing)
			return;
		
		if (scroll)
			rowOffset = glyphHeight;
		else
			rowOffset = 0;
	}

	public static boolean toggleSecondRow() {
		if (drawing)
			return secondRow;
		
		BitmapFont.secondRow = !BitmapFont.secondRow;
		if (BitmapFont.secondRow)
			rowOffset = glyphHeight;
		else
			rowOffset = 0;
		return BitmapFont.secondRow;
	}

	public static int getCharSpacing() {
		return LayoutConstants.offsets[0];
	}

	public static int getGlyphHeight() {
		return glyphHeight;
	}

	public static int getLineGap() {
		return lineGap;
	}

	// Maps a character code to its glyph index in the font image, -1 if it has none.
	private static int charCodeToIndex(int chCode) {
		// Letters A to Z (65 to 90) take indices 0 to 25 and digits 0 to 9 (48 to 57) take 26 to
		// 35; every other code, including lowercase a to j, goes through the table below.
		if (chCode > 64 && chCode < 91)
			chCode -= 65;
		else if (chCode > 47 && chCode < 58)
			chCode -= 22;
		else
			switch (chCode) {
			case 33:
				chCode = 36;
				break;
			case 39:
				chCode = 40;
				break;
			case 161:
				chCode = 37;
				break;
			case 191:
				chCode = 39;
				break;
			case 32:
				// Space gets -1 like an unknown character, so callers advance by getCharSpacing
				// instead of drawing.
				chCode = -1;
				break;
			case 97:
				chCode = 75;
				break;
			case 98:
				chCode = 76;
				break;
			case 99:
				chCode = 77;
				break;
			case 169:
				chCode = 74;
				break;
			case 44:
				chCode = 41;
				break;
			case 40:
				chCode = 45;
				break;
			case 41:
				chCode = 46;
				break;
			case 46:
				chCode = 42;
				break;
			case 63:
				chCode = 38;
				break;
			case 45:
				chCode = 44;
				break;
			case 42:
				chCode = 87;
				break;
			case 47:
				chCode = 71;
				break;
			case 58:
				chCode = 43;
				break;
			case 37:
				chCode = 72;
				break;
			case 100:
				chCode = 78;
				break;
			case 101:
				chCode = 79;
				break;
			case 102:
				chCode = 80;
				break;
			case 103:
				chCode = 81;
				break;
			case 104:
				chCode = 82;
				break;
			case 105:
				chCode = 83;
				break;
			case 106:
				chCode = 84;
				break;
			case 212:
				chCode = 62;
				break;
			case 64:
				chCode = 73;
				break;
			case 220:
				chCode = 68;
				break;
			case 35:
				chCode = 86;
				break;
			case 192:
				chCode = 48;
				break;
			case 214:
				chCode = 64;
				break;
			case 199:
			case 231:
				chCode = 69;
				break;
			case 202:
				chCode = 54;
				break;
			case 193:
				chCode = 47;
				break;
			case 201:
				chCode = 52;
				break;
			case 218:
				chCode = 65;
				break;
			case 219:
				chCode = 67;
				break;
			case 178:
				chCode = 85;
				break;
			case 210:
				chCode = 61;
				break;
			case 211:
				chCode = 60;
				break;
			case 217:
				chCode = 66;
				break;
			case 204:
				chCode = 57;
				break;
			case 205:
				chCode = 56;
				break;
			case 209:
				chCode = 70;
				break;
			case 213:
				chCode = 63;
				break;
			case 194:
				chCode = 49;
				break;
			case 207:
				chCode = 59;
				break;
			case 195:
				chCode = 50;
				break;
			case 200:
				chCode = 53;
				break;
			case 206:
				chCode = 58;
				break;
			case 196:
				chCode = 51;
				break;
			case 203:
				chCode = 55;
				break;
			default:
				return -1;
			}
		return chCode;
	}

	// The offsets table holds (width, last index) pairs for runs of equally wide glyphs.
	private static int charWidth(char character) {
		// Pairs start at index 0, so index walks the odd slots holding each run's last glyph
		// index. For pairs (8,25),(6,35) and glyph 30: 30 > 25 moves to index 3, 30 <= 35 stops,
		// and the width is offsets[2] = 6. Running off the end of the table returns -1.
		int index = 1;
		int chCode = charCodeToIndex(character);

		while (chCode > LayoutConstants.offsets[index]) {
			index += 2;

			if (index >= LayoutConstants.offsets.length) {
				return -1;
			}
		}
		
		return LayoutConstants.offsets[index - 1];
	}

	private static int glyphOffset(char character) {
		int width = 0;
		int index = 1;
		int lastIndex = 0;
		// Adds up the widths of all runs passed whole, then the glyphs before this one in its own
		// run. With pairs (8,25),(6,35) and glyph 30 this gives 25 × 8 + (30 − 25) × 6 = 230.
		// Returns -1 past the table's end.
		int chCode = charCodeToIndex(character);

		while (chCode > LayoutConstants.offsets[index]) {
			width += (LayoutConstants.offsets[index] - lastIndex) * LayoutConstants.offsets[index - 1];
			lastIndex = LayoutConstants.offsets[index];
			index += 2;

			if (index >= LayoutConstants.offsets.length) {
				return -1;
			}
		}
		
		width += (chCode - lastIndex) * LayoutConstants.offsets[index - 1];
		return width;
	}

	/**
	 * Each glyph advances one pixel less than its width, so neighbouring glyphs share a column,
	 * and a character without a glyph advances getCharSpacing; this matches the step drawText
	 * takes.
	 */
	private static int textWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			width += charCodeToIndex(text.charAt(i)) != -1 ? charWidth(text.charAt(i)) - 1 : getCharSpacing();
		}
		return width;
	}

	public static void drawText(Graphics g, String text, int x, int y) {
		BitmapFont.drawing = true;
		// The default case keeps x + offsetX; the right and centre cases measure from x alone.
		// startY only holds the vertical offset, added to y when each glyph is drawn.
		int startX = x + offsetX;
		int startY = offsetY;
		
		if ((g != null) && (BitmapFont.glyphImage != null) && ((text != null) && (text != ""))) {
			switch (alignment) {
			case 1:
				// With a text 40 pixels wide and x = 100, right alignment starts drawing at 60 and
				// centring at 80.
				startX = x - textWidth(text);
				break;
			case 3:
				startX = x - textWidth(text) / 2;
				break;
			default:
				break;
			}
			
			for (int i = 0; i < text.length(); ++i) {
				int code = charCodeToIndex(text.charAt(i));
				if (text.charAt(i) == 46) {
					startX += 0;
				}
				
				if (text.charAt(i) == 45) {
					startX += 0;
				}
				
				if (code != -1) {
					// Copies one glyph-wide slice at glyphOffset, from the row picked by
					// rowOffset, glyphHeight pixels tall.
					ImageManager.drawImageClipped(g, BitmapFont.glyphImage, glyphOffset(text.charAt(i)), rowOffset,
							charWidth(text.charAt(i)), glyphHeight, startX, y + startY, 0);
					startX += charWidth(text.charAt(i)) - 1;
				} else {
					startX += getCharSpacing();
				}
				
				if (text.charAt(i) == 46) {
					startX += 0;
				}
				
				if (text.charAt(i) == 45) {
					startX += 0;
				}
			}
		}
		
		// Runs even when nothing was drawn, and drawing is cleared only after it, so the setters
		// stay locked for the whole call.
		ImageManager.resetClip(g);
		BitmapFont.drawing = false;
	}
}
