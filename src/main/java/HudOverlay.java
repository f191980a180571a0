/*
 * Keeps the texts and pressed states of two banners and a sliding popup, and draws them with
 * BitmapFont over halves of ImageManager.images[19]. A key press sets a visible flag that makes
 * the draw methods use the lower half of the image, and the matching release clears it;
 * handleKeyPress and handleKeyRelease return whether they took the key. setTopHint starts the
 * popup and its clock, and drawPopup, called repeatedly, slides it up after three seconds. Each
 * banner and popup draw leaves BitmapFont aligned with setAlignment(3, 3).
 */
import javax.microedition.lcdui.Graphics;

public final class HudOverlay {
	private static String topText = "";
	private static boolean topVisible = false;
	private static String bottomText = "";
	private static boolean bottomVisible = false;
	private static String popupText = "";
	private static long popupTime;
	private static boolean popupVisible = false;
	private static int slideOffset = 0;
	/**
	 * Built by setTopHint and drawn in a box at the right of the popup; null until the first
	 * setTopHint.
	 */
	private static String levelText;
	/**
	 * While set, drawBanners draws nothing and key presses are taken without showing the pressed
	 * half; drawPopup ignores it.
	 */
	private static boolean suppressed = false;

	public static void setTexts(String top, String bottom) {
		HudOverlay.topText = top;
		HudOverlay.bottomText = bottom;
	}

	public static void setBottomText(String text) {
		HudOverlay.bottomText = text;
	}

	public static void setTopHint(String text) {
		popupTime = System.currentTimeMillis();
		slideOffset = 0;
		popupText = text;
		// The level number is world index × 3 + stage, e.g. world 2, stage 1 gives "LEVEL 7".
		levelText = "LEVEL " + (LevelProgress.getWorldIndex() * 3 + LevelProgress.getStage());
	}

	public static void setSuppressed(boolean suppress) {
		HudOverlay.suppressed = suppress;
		// Clears the pressed state of both banners but leaves popupVisible as it is.
		topVisible = false;
		bottomVisible = false;
	}

	public static boolean isSuppressed() {
		return HudOverlay.suppressed;
	}

	public static void clearTexts() {
		topText = "";
		topVisible = false;
		bottomText = "";
		bottomVisible = false;
	}

	public static void drawPopup(Graphics graphics) {
		if (popupText != "") {
			int imageHeight = ImageManager.images[19].getHeight();
			// Stops drawing once the popup has slid up by half the image height, the height of the
			// part it draws; only setTopHint resets slideOffset.
			if (slideOffset <= -imageHeight / 2)
				return;
			// Three seconds after setTopHint the popup slides up one pixel per frame.
			if (System.currentTimeMillis() - popupTime >= 3000)
				slideOffset--;

			// Both branches copy the right-hand strip of the image, spacing × 10 + 5 wide; the
			// pressed state picks the lower half, otherwise the upper half. With spacing 7 the
			// strip is 75 pixels.
			if (popupVisible)
				ImageManager.drawImageClipped(graphics, ImageManager.images[19],
						ImageManager.images[19].getWidth() - (BitmapFont.getCharSpacing() * 10 + 5),
						ImageManager.images[19].getHeight() / 2, BitmapFont.getCharSpacing() * 10 + 5,
						ImageManager.images[19].getHeight() / 2, 0, slideOffset, 0);
			else
				ImageManager.drawImageClipped(graphics, ImageManager.images[19],
						ImageManager.images[19].getWidth() - (BitmapFont.getCharSpacing() * 10 + 5), 0,
						BitmapFont.getCharSpacing() * 10 + 5, ImageManager.images[19].getHeight() / 2, 0, slideOffset,
						0);

			// Vertical 1 puts the text top at y and horizontal 3 centres it on the strip's middle,
			// spacing × 10 / 2.
			BitmapFont.setAlignment(1, 3);
			BitmapFont.drawText(graphics, popupText, BitmapFont.getCharSpacing() * 10 / 2, -1 + slideOffset);
			BitmapFont.setAlignment(3, 3);

			if (levelText != null && levelText != "") {
				// The level box uses the left-hand strip of the same image and is placed so its
				// right edge lands at x 176.
				ImageManager.drawImageClipped(graphics, ImageManager.images[19], 0, 0,
						BitmapFont.getCharSpacing() * 10 + 5, ImageManager.images[19].getHeight() / 2,
						176 - (BitmapFont.getCharSpacing() * 10 + 5), slideOffset, 0);
				BitmapFont.setAlignment(1, 3);
				BitmapFont.drawText(graphics, levelText, 176 - BitmapFont.getCharSpacing() * 10 / 2, -1 + slideOffset);
				BitmapFont.setAlignment(3, 3);
			}
		}
	}

	private static void drawTopBanner(Graphics graphics) {
		// The background sits one pixel below its text, at y 208 − glyphHeight + lineGap + 1, and
		// at x 0.
		if (topText != "" && ImageManager.images[19] != null) {
			if (topVisible)
				ImageManager.drawImageClipped(graphics, ImageManager.images[19],
						ImageManager.images[19].getWidth() - BitmapFont.getCharSpacing() * 10 - 5,
						ImageManager.images[19].getHeight() / 2, BitmapFont.getCharSpacing() * 10 + 5,
						ImageManager.images[19].getHeight() / 2, 0,
						208 - BitmapFont.getGlyphHeight() + BitmapFont.getLineGap() + 1, 0);
			else
				ImageManager.drawImageClipped(graphics, ImageManager.images[19],
						ImageManager.images[19].getWidth() - BitmapFont.getCharSpacing() * 10 - 5, 0,
						BitmapFont.getCharSpacing() * 10 + 5, ImageManager.images[19].getHeight() / 2, 0,
						208 - BitmapFont.getGlyphHeight() + BitmapFont.getLineGap() + 1, 0);

			BitmapFont.setAlignment(1, 3);
			BitmapFont.drawText(graphics, topText, BitmapFont.getCharSpacing() * 10 / 2,
					208 - BitmapFont.getGlyphHeight() + BitmapFont.getLineGap());
			BitmapFont.setAlignment(3, 3);
		}
	}

	private static void drawBottomBanner(Graphics graphics) {
		// Like drawTopBanner but from the image's left-hand strip, placed with its right edge at x
		// 176 and the text centred in it.
		if (bottomText != "" && ImageManager.images[19] != null) {
			if (bottomVisible)
				ImageManager.drawImageClipped(graphics, ImageManager.images[19], 0,
						ImageManager.images[19].getHeight() / 2, BitmapFont.getCharSpacing() * 10 + 5,
						ImageManager.images[19].getHeight() / 2,
						176 - BitmapFont.getCharSpacing() * 10 - 5,
						208 - BitmapFont.getGlyphHeight() + BitmapFont.getLineGap() + 1, 0);
			else
				ImageManager.drawImageClipped(graphics, ImageManager.images[19], 0, 0,
						BitmapFont.getCharSpacing() * 10 + 5, ImageManager.images[19].getHeight() / 2,
						176 - BitmapFont.getCharSpacing() * 10 - 5,
						208 - BitmapFont.getGlyphHeight() + BitmapFont.getLineGap() + 1, 0);

			BitmapFont.setAlignment(1, 3);
			BitmapFont.drawText(graphics, bottomText, 176 - BitmapFont.getCharSpacing() * 10 / 2,
					208 - BitmapFont.getGlyphHeight() + BitmapFont.getLineGap());
			BitmapFont.setAlignment(3, 3);
		}
	}

	public static void drawBanners(Graphics g) {
		if (suppressed)
			return;
		
		drawTopBanner(g);
		drawBottomBanner(g);
	}

	public static void dismissPopup() {
		popupVisible = false;
	}

	public static final void showTopBanner() {
		HudOverlay.topVisible = true;
	}

	public static final void hideTopBanner() {
		HudOverlay.topVisible = false;
	}

	public static boolean handleKeyPress(int keyCode) {
		switch (keyCode) {
		case -7:
			// A key with no text behind it is not taken, so the caller can handle it; with text it
			// is taken even while suppressed.
			if (bottomText == "") {
				return false;
			}
			if (!suppressed) {
				bottomVisible = true;
			}
			break;
		case -6:
			if (topText == "") {
				return false;
			}
			if (!suppressed) {
				topVisible = true;
			}
			break;
		case 49:
			if (popupText == "") {
				return false;
			}
			if (!suppressed) {
				popupVisible = true;
			}
			break;
		default:
			return false;
		}

		return true;
	}

	public static boolean handleKeyRelease(int keyCode) {
		switch (keyCode) {
		case -7:
			// Only a key whose element is shown pressed is taken on release.
			if (!bottomVisible) {
				return false;
			}
			bottomVisible = false;
			break;
		case -6:
			if (!topVisible) {
				return false;
			}
			topVisible = false;
			break;
		case 49:
			if (!popupVisible) {
				return false;
			}
			popupVisible = false;
			break;
		default:
			return false;
		}

		return true;
	}

	public static void drawTopHint(Graphics g, String text) {
		if (text != null && text != "") {
			// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so both images are centred on x 88.
			g.drawImage(ImageManager.images[19], 88, 50, 17);
		}
		
		g.drawImage(ImageManager.images[21], 88, 61, 17);
		
		if (text != null && text != "") {
			BitmapFont.drawText(g, text, 88, 56);
		}
	}

	public static void drawHintFrame(Graphics g, String text) {
		if (text != null && text != "") {
			g.drawImage(ImageManager.images[19], 88, 50, 17);
		}
		
		// The frame is drawn twice through clips two thirds of the image tall: the first shows its
		// top two thirds, the second, with the clip h/3 below the image's y, its bottom two
		// thirds. With height 36 the first shows rows 0 to 23 from y 58 and the second rows 12 to
		// 35 from y 76, covering y 58 to 99.
		g.setClip(88 - ImageManager.images[21].getWidth() / 2, 61 - ImageManager.images[21].getHeight() / 3 / 2
				+ ImageManager.images[21].getHeight() / 12, ImageManager.images[21].getWidth(), ImageManager.images[21]
				.getHeight()
				/ 3 + ImageManager.images[21].getHeight() / 3);
		g.drawImage(ImageManager.images[21], 88, 61 - ImageManager.images[21].getHeight() / 3 / 2
				+ ImageManager.images[21].getHeight() / 12, 17);
		g.setClip(88 - ImageManager.images[21].getWidth() / 2, 61 + ImageManager.images[21].getHeight() / 3
				+ ImageManager.images[21].getHeight() / 12, ImageManager.images[21].getWidth(), ImageManager.images[21]
				.getHeight()
				/ 3 + ImageManager.images[21].getHeight() / 3);
		g.drawImage(ImageManager.images[21], 88, 61 + ImageManager.images[21].getHeight() / 12, 17);
		
		if (text != null && text != "") {
			BitmapFont.drawText(g, text, 88, 56);
		}
	}
}
