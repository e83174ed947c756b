/*
 * Stand-in for Nokia's UI API com.nokia.mid.ui.DirectGraphics, which no package registry serves.
 * Draws through MIDP's Graphics.drawRegion: a manipulation is a flip (FLIP_HORIZONTAL,
 * FLIP_VERTICAL), applied first, plus a counter-clockwise rotation of 0, 90, 180 or 270 degrees.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
		int ccw = manipulation & 0x1FF;
		// A vertical flip is a horizontal one turned by 180 degrees; MIDP turns clockwise.
		int cw = (360 - ccw % 360 + (flipV ? 180 : 0)) % 360;
		int transform;
		if (flipH != flipV) {
			transform = cw == 0 ? Sprite.TRANS_MIRROR : cw == 90 ? Sprite.TRANS_MIRROR_ROT90
					: cw == 180 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_MIRROR_ROT270;
		} else {
			transform = cw == 0 ? Sprite.TRANS_NONE : cw == 90 ? Sprite.TRANS_ROT90
					: cw == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_ROT270;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
