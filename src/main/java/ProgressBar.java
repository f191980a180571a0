/*
 * Draws a horizontal progress bar at a fixed position, with an optional image above it, from
 * static settings shared by all callers. setProgress clamps the percentage and drawBar paints, in
 * order, the border, the fill and the progress part, so later rectangles cover earlier ones. It
 * also holds a shared Random used by randomUpTo.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar {
	private static int barX = 23;
	private static int barY = 194;
	private static int borderWidth = 1;
	private static int barWidth = 130;
	private static int barHeight = 5;
	/**
	 * Colour arrays hold red, green and blue, changed in place by the setters.
	 */
	private static int[] borderColor = { 249, 213, 106 };
	private static int[] fillColor = { 187, 54, 36 };
	private static int[] progressColor = { 228, 154, 31 };
	private static int progress = 0;
	private static Image image;
	public static Random random = new Random();

	public static void setImage(Image image) {
		ProgressBar.image = image;
	}

	public static void setBorderColor(int r, int g, int b) {
		ProgressBar.borderColor[0] = r;
		ProgressBar.borderColor[1] = g;
		ProgressBar.borderColor[2] = b;
	}

	public static void setFillColor(int r, int g, int b) {
		ProgressBar.fillColor[0] = r;
		ProgressBar.fillColor[1] = g;
		ProgressBar.fillColor[2] = b;
	}

	public static void setProgressColor(int r, int g, int b) {
		ProgressBar.progressColor[0] = r;
		ProgressBar.progressColor[1] = g;
		ProgressBar.progressColor[2] = b;
	}

	/**
	 * Kept in 0 to 100 so the filled width in drawBar never exceeds barWidth.
	 */
	public static void setProgress(int value) {
		if (value < 0)
			ProgressBar.progress = 0;
		else if (value > 100)
			ProgressBar.progress = 100;
		else
			ProgressBar.progress = value;
	}

	public static void drawBar(Graphics g) {
		// Always 0 here; they only shift every draw.
		int translateX = 0;
		int translateY = 0;
		if (ProgressBar.image != null) {
			// Centred within 176 pixels, with its bottom one pixel above the border's top edge.
			g.drawImage(ProgressBar.image, translateX
					+ (176 - ProgressBar.image.getWidth()) / 2, translateY
					+ ProgressBar.barY - ProgressBar.image.getHeight() - ProgressBar.borderWidth - 1, 0);
		}
		g.setColor(ProgressBar.borderColor[0], ProgressBar.borderColor[1], ProgressBar.borderColor[2]);
		// The border is a rectangle borderWidth larger on every side; the fill drawn next leaves
		// only that ring visible.
		g.fillRect(translateX + ProgressBar.barX - ProgressBar.borderWidth, translateY
				+ ProgressBar.barY - ProgressBar.borderWidth, ProgressBar.barWidth + ProgressBar.borderWidth * 2,
				ProgressBar.barHeight + ProgressBar.borderWidth * 2);
		g.setColor(ProgressBar.fillColor[0], ProgressBar.fillColor[1], ProgressBar.fillColor[2]);
		g.fillRect(translateX + ProgressBar.barX, translateY + ProgressBar.barY, ProgressBar.barWidth,
				ProgressBar.barHeight);
		g.setColor(ProgressBar.progressColor[0], ProgressBar.progressColor[1], ProgressBar.progressColor[2]);
		// For example progress 50 gives 130 × 50 / 100 = 65 pixels.
		int progressDisplay = ProgressBar.barWidth * ProgressBar.progress / 100;
		g.fillRect(translateX + ProgressBar.barX, translateY + ProgressBar.barY, progressDisplay,
				ProgressBar.barHeight);
	}

	public static int randomUpTo(int max) {
		// The remainder lies between -max and max, so the result is 0 to max, e.g. 0 to 5 for max
		// 5.
		return Math.abs(random.nextInt() % (max + 1));
	}
}
