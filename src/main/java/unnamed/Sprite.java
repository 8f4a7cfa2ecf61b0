package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames laid out in a grid, numbered row by row: columns frames per row,
 * frameCount rows.
 */
public final class Sprite {
    public Image image;
    public int frameCount;
    public int columns;
    private int frameWidth;
    private int frameHeight;

    /** frames > 0: a row of frames; frames < 0: |frames| frames stacked vertically. */
    public Sprite(Image image, int frames) {
        this.image = image;
        if (frames < 0) {
            // |frames| rows of full width: a 64-px tall image with -4 gives 16-px frames.
            setGrid(image.getWidth(), image.getHeight() / -frames);
        } else {
            // frames 0 is taken as 1, so the whole width is one frame.
            setGrid(image.getWidth() / (frames > 0 ? frames : 1), image.getHeight());
        }
    }

    public Sprite(String path, int frames) {
        this(GameCanvas.loadImage(path), frames);
    }

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        setGrid(frameWidth, frameHeight);
    }

    private void setGrid(int w, int h) {
        // Sizes are kept at 1 or more, so the divisions below never divide by zero.
        this.frameWidth = w > 0 ? w : 1;
        this.frameHeight = h > 0 ? h : 1;
        // There is always at least one column and one row, even when the image is smaller than a
        // frame.
        this.columns = Math.max(1, this.image.getWidth() / this.frameWidth);
        this.frameCount = Math.max(1, this.image.getHeight() / this.frameHeight);
    }

    public int width() {
        return this.frameWidth;
    }

    public int height() {
        return this.frameHeight;
    }

    public void draw(Graphics g, int x, int y) {
        drawFrame(g, 0, x, y);
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        drawPart(g, frame, x, y, this.frameWidth, this.frameHeight);
    }

    /** Draws the top-left w x h part of a frame; a frame outside the grid draws nothing. */
    public void drawPart(Graphics g, int frame, int x, int y, int w, int h) {
        if (frame < 0 || frame >= this.columns * this.frameCount || w <= 0 || h <= 0) {
            return;
        }
        // Frame 5 in a 4-column grid is column 1, row 1, so the source is (frameWidth,
        // frameHeight).
        DrawUtil.drawImageClipped(g, this.image, x, y, (frame % this.columns) * this.frameWidth,
                (frame / this.columns) * this.frameHeight, w, h);
    }
}
