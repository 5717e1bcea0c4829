/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the members that
 * the game calls are here; DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/** Manipulation bit that mirrors left to right. */
	int FLIP_HORIZONTAL = 0x2000;

	/**
	 * Draws width x height pixels of format 4444 (4-bit alpha, red, green, blue), turned by the
	 * manipulation: a rotation in degrees (0, 90, 180, 270) plus the flip bits 0x2000 and 0x4000.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	/** Fills the polygon with an ARGB colour, its alpha blended over what is there. */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
