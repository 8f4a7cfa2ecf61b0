/*
 * Static drawing helpers over MIDP Graphics that use the Nokia DirectGraphics extension for
 * transformed images and alpha fills. They cover whole-image and sub-rectangle blits, a stepped
 * triangular arrow and a translucent rectangle.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Corner arrays reused by every fillQuad call.
     */
    private static int[] xPoints = new int[4];
    private static int[] yPoints = new int[4];

    public static void drawImageAt(Graphics g, Image img, int x, int y, int transform) {
        // Anchor 20 is TOP|LEFT. Transform 0 takes the plain MIDP path and any other value goes to
        // DirectGraphics.
        if (transform == 0) {
            g.drawImage(img, x, y, 20);
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x, y, 20, transform);
    }

    public static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        drawImageClipped(g, image, x, y, srcX, srcY, width, height, 0);
    }

    public static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
        if (image == null) {
            return;
        }
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        // The clip is replaced, not intersected, and the image is shifted by the source offset.
        // With x=10 and srcX=32 the image is drawn at -22, so its column 32 lands at x=10.
        g.setClip(x, y, width, height);
        drawImageAt(g, image, x - srcX, y - srcY, 0);
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    public static void drawArrow(Graphics g, int x, int y, int length, int steps, int direction) {
        int slope = 1;
        int len = 0;
        int step = 0;
        if (direction == 2) {
            slope = -1;
        }
        // Each row is two pixels longer and starts one pixel further left, so the shape widens by
        // one on both sides. With length 4 the rows are 0, 2 and 4 long. Direction 2 grows them
        // upward.
        while (len <= length && step <= steps) {
            g.drawLine(x, y, x + len, y);
            x--;
            len += 2;
            y += slope;
            step++;
        }
    }

    public static void fillQuad(Graphics g, int x, int y, int width, int height, int alpha) {
        if (alpha > 16) {
            alpha = 16;
        }
        if (alpha < 0) {
            alpha = 0;
        }
        // Scales a 0..16 level to 0..255: 8 gives 128, and 16 gives 256, which is capped at 255.
        alpha <<= 4;
        if (alpha > 255) {
            alpha = 255;
        }
        int origColor = g.getColor();
        xPoints[0] = x;
        yPoints[0] = y;
        xPoints[1] = x + width;
        yPoints[1] = y;
        xPoints[2] = xPoints[1];
        yPoints[2] = y + height;
        xPoints[3] = x;
        yPoints[3] = yPoints[2];
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The level becomes the top byte over the current 24-bit RGB color.
        dg.fillPolygon(xPoints, 0, yPoints, 0, 4, alpha << 24 | origColor);
    }
}
