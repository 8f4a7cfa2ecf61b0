// Stand-in for the Nokia UI API, which no package registry serves; only the members the engine calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Flipped images and translucent fills done with plain MIDP 2.0 Graphics. */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws the image flipped by the FLIP_ bits of manipulation, through a Sprite transform. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Rotation bits are ignored, unlike Nokia's DirectGraphics. Both flips give TRANS_ROT180.
        int t = ((manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : 0)
                ^ ((manipulation & FLIP_VERTICAL) != 0 ? Sprite.TRANS_MIRROR_ROT180 : 0);
        this.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
    }

    /**
     * Fills the bounding box of the n points with the ARGB colour (alpha in the top byte)
     * through an ARGB image; the engine only passes rectangles.
     */
    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int x0 = xs[xOff], y0 = ys[yOff], x1 = x0, y1 = y0;
        for (int i = 1; i < n; i++) {
            x0 = Math.min(x0, xs[xOff + i]);
            x1 = Math.max(x1, xs[xOff + i]);
            y0 = Math.min(y0, ys[yOff + i]);
            y1 = Math.max(y1, ys[yOff + i]);
        }
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int[] rgb = new int[(x1 - x0) * (y1 - y0)];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        this.g.drawImage(Image.createRGBImage(rgb, x1 - x0, y1 - y0, true), x0, y0, Graphics.TOP | Graphics.LEFT);
    }
}
