/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws and reads back
 * pixels in the 4444 ARGB format, through the MIDP Graphics it wraps, with the transparency flag,
 * the counter-clockwise rotations and the flips.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		int rotation = manipulation & (FLIP_HORIZONTAL - 1);
		boolean quarter = rotation == ROTATE_90 || rotation == ROTATE_270;
		int w = quarter ? height : width;
		int h = quarter ? width : height;
		int[] rgb = new int[w * h];
		for (int sy = 0; sy < height; sy++) {
			for (int sx = 0; sx < width; sx++) {
				int p = pixels[offset + sy * scanlength + sx];
				int argb = 0;
				for (int shift = 0; shift < 16; shift += 4) {
					argb |= ((p >> shift) & 0xF) * 0x11 << (shift * 2);
				}
				if (!transparency) {
					argb |= 0xFF000000;
				}
				int fx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - sx : sx;
				int fy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - sy : sy;
				int dx = fx;
				int dy = fy;
				if (rotation == ROTATE_90) {
					dx = fy;
					dy = width - 1 - fx;
				} else if (rotation == ROTATE_180) {
					dx = width - 1 - fx;
					dy = height - 1 - fy;
				} else if (rotation == ROTATE_270) {
					dx = height - 1 - fy;
					dy = fx;
				}
				rgb[dy * w + dx] = argb;
			}
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
			int format) {
		int[] rgb = new int[width * height];
		Image target;
		try {
			// MicroEmulator's Graphics draws on an image (its DisplayGraphics.getImage), which a MIDlet's
			// class loader may only reach by reflection
			target = (Image) g.getClass().getMethod("getImage").invoke(g);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		target.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int argb = rgb[row * width + col];
				int p = 0;
				for (int shift = 0; shift < 16; shift += 4) {
					p |= ((argb >>> (shift * 2 + 4)) & 0xF) << shift;
				}
				pixels[offset + row * scanlength + col] = (short) p;
			}
		}
	}
}
