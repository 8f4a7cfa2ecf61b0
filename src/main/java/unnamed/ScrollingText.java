/*
 * Single-line marquee in which newlines become spaces. Each draw moves the text left across a
 * 176-pixel strip near the top, and it restarts at the right edge once it has fully left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
    private int lineHeight;
    private String displayText;
    private int scrollX;
    private int textWidth;
    private int scrollSpeed;
    private int speedLimit = 0;
    private int areaWidth = 176;
    private String rawText;

    public ScrollingText(String text) {
        this.rawText = text;
        this.lineHeight = 13;
        this.prepareText();
    }

    public ScrollingText() {
        this("");
    }

    public final void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 2, this.areaWidth, this.lineHeight + 2 + 1);
        this.scrollX -= this.scrollSpeed;
        g.setColor(255, 255, 255);
        Util.drawText(g, this.displayText, this.scrollX, 3);
        // With textWidth 100, speed 5 and a start of 176, the call that takes scrollX to -104
        // resets it, the 56th call.
        if (this.scrollX <= -this.textWidth) {
            this.scrollX = this.areaWidth;
        }
    }

    private void prepareText() {
        if (this.rawText == null) {
            throw new NullPointerException();
        }
        StringBuffer buffer = new StringBuffer(this.rawText);
        boolean replaced = false;
        int pos = 0;
        while ((pos = this.rawText.indexOf('\n', pos)) != -1) {
            buffer.setCharAt(pos, ' ');
            pos++;
            replaced = true;
        }
        this.displayText = (replaced ? buffer.toString() : this.rawText);
        // speedLimit starts at 0, so the first call sets the speed to the text width capped at 5.
        // A 3-pixel-wide text moves 3 pixels per draw.
        if (this.speedLimit != 5) {
            this.speedLimit = 5;
            this.textWidth = Util.textWidth(this.displayText);
            if (this.textWidth < this.speedLimit) {
                this.scrollSpeed = this.textWidth;
            } else {
                this.scrollSpeed = this.speedLimit;
            }
            this.scrollX = this.areaWidth;
        }
    }
}
