/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it hands out a
 * DirectGraphics that does its drawing through the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	private static class Direct implements DirectGraphics {

		private static final int FLIP_VERTICAL = 0x4000;
		/** MIDP 2.0 transforms for no flip, a horizontal, a vertical and both flips. */
		private static final int[] FLIP_TRANSFORMS = { 0, 2, 1, 3 };

		private final Graphics g;

		Direct(Graphics g) {
			this.g = g;
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
			int turns = ((manipulation & (FLIP_HORIZONTAL - 1)) / 90) & 3;
			int outWidth = (turns & 1) == 0 ? width : height;
			int outHeight = (turns & 1) == 0 ? height : width;
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					// The format argument is not read, and pixels are always decoded as 4444.
					// Nokia's DirectGraphics also accepts other formats, such as 444 RGB.
					int p = pixels[offset + row * scanlength + col];
					int alpha = transparency ? (p >> 12 & 15) * 0x11 : 0xFF;
					int color = (alpha << 24) | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
					// Flip first, then turn counter-clockwise by quarter turns.
					int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
					int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
					int dx = sx;
					int dy = sy;
					switch (turns) {
					case 1:
						dx = sy;
						dy = width - 1 - sx;
						break;
					case 2:
						dx = width - 1 - sx;
						dy = height - 1 - sy;
						break;
					case 3:
						dx = height - 1 - sy;
						dy = sx;
						break;
					}
					argb[dy * outWidth + dx] = color;
				}
			}
			drawClipped(argb, x, y, outWidth, outHeight);
		}

		public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			// Only the two flip bits are used. A rotation in the manipulation is dropped here,
			// whereas Nokia's drawImage also rotates.
			int transform = FLIP_TRANSFORMS[(manipulation >> 13) & 3];
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}

		public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
			for (int i = 0; i < nPoints; i++) {
				minX = Math.min(minX, xPoints[xOffset + i]);
				maxX = Math.max(maxX, xPoints[xOffset + i]);
				minY = Math.min(minY, yPoints[yOffset + i]);
				maxY = Math.max(maxY, yPoints[yOffset + i]);
			}
			int width = maxX - minX + 1;
			int height = maxY - minY + 1;
			if (nPoints < 3 || width <= 0 || height <= 0) {
				return;
			}
			int[] argb = new int[width * height];
			double[] crossings = new double[nPoints];
			// Even-odd scan lines through the pixel centres.
			for (int row = 0; row < height; row++) {
				double py = minY + row + 0.5;
				int count = 0;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					double yi = yPoints[yOffset + i], yj = yPoints[yOffset + j];
					if ((yi <= py) != (yj <= py)) {
						double xi = xPoints[xOffset + i], xj = xPoints[xOffset + j];
						crossings[count++] = xi + (py - yi) * (xj - xi) / (yj - yi);
					}
				}
				java.util.Arrays.sort(crossings, 0, count);
				for (int k = 0; k + 1 < count; k += 2) {
					for (int col = 0; col < width; col++) {
						double px = minX + col + 0.5;
						if (px >= crossings[k] && px <= crossings[k + 1]) {
							argb[row * width + col] = argbColor;
						}
					}
				}
			}
			drawClipped(argb, minX, minY, width, height);
		}

		/** Draws ARGB pixels with their alpha, cut to the clip: the host's drawRGB does not clip. */
		private void drawClipped(int[] argb, int x, int y, int width, int height) {
			int left = Math.max(x, g.getClipX());
			int top = Math.max(y, g.getClipY());
			int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
			int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
			if (left < right && top < bottom) {
				g.drawRGB(argb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, true);
			}
		}
	}
}
