/*
 * ScriptScene sets the public fields, and paint both draws the window and advances its reveal
 * state, so the text only progresses while paint runs each frame. Timed and fixed-layout windows
 * draw their own panel with 4-px padding and 13-px lines. Other windows use Util.dialogMargins and
 * 15-px lines. Drawing goes in this order: the head sprite above the box, the name tag beside it,
 * the choice row on the last line, then the page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog window ScriptScene fills and steps. paint reveals the page from pageStart (a text
 * index) two characters a frame; when the page is shown it sets textLength to the page end and
 * clears revealing. A key then sets charIndex to textLength - 1, which paint takes as "next
 * page". Lines break at the two characters \n and at the box width; any other \x is left out.
 */
public final class TextWindow {
    public ScriptScene owner;
    public boolean visible;
    public boolean revealing;
    public boolean timed;
    public boolean nonBlocking;
    public boolean showBackground;
    public boolean fixedLayout;
    public boolean showName;
    public String headKey;
    public String speakerName;
    public String text;
    public String choices;
    /**
     * The number of '|'-separated choices to read from choices.
     */
    public int choiceCount;
    public int selectedChoice;
    public int lineCount;
    /**
     * The index into text where the page now shown begins.
     */
    public int pageStart;
    public int textWidth;
    public int duration;
    public int timer;
    /**
     * The reveal position: characters of the page whose text index is below it are drawn.
     */
    public int charIndex;
    /**
     * The page end once the page is fully shown; during a reveal it equals text.length().
     */
    public int textLength;
    public int frameCount;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int xOverride;
    public int yOverride;
    public int lineOverride;
    public int widthOverride;
    public int[] colors = new int[2];
    /**
     * The number of text lines used when the window is not timed.
     */
    public byte visibleLines;
    /**
     * The marker beside the selected choice; its width also spaces every choice, so it must be set
     * whenever choices is.
     */
    public Sprite choiceImage;

    public TextWindow(ScriptScene owner) {
        this.owner = owner;
    }

    public boolean isDone() {
        return !this.visible;
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        int n = this.text.length();
        // Example: with 100 characters and a first page ending at 40, a key leaves charIndex at
        // 39. This block then moves pageStart to 40 and textLength to 100. Since 39 is below every
        // index of the new page, that page starts empty and reveals from there.
        if (this.revealing && this.charIndex == this.textLength - 1 && this.textLength < n) {
            this.pageStart = this.textLength;
            this.textLength = n;
        }
        int x = this.boxX + 4;
        int y = this.boxY + 4;
        int w = this.boxWidth - 8;
        int lineH = 13;
        // Timed windows take their line count from lineCount, the others from visibleLines.
        int lines = this.timed ? this.lineCount : this.visibleLines;
        if (this.timed || this.fixedLayout) {
            Util.fillPanel(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0);
        } else {
            x = this.boxX + Util.dialogMargins[0];
            y = this.boxY + Util.dialogMargins[2];
            w = this.boxWidth;
            lineH = 15;
        }
        Sprite head = this.headKey == null ? null : Resources.get(this.headKey);
        int nameX = this.boxX;
        if (head != null) {
            head.draw(g, this.boxX, this.boxY - head.height());
            nameX += head.width();
        }
        if (this.showName && this.speakerName != null) {
            Util.fillPanel(g, nameX, this.boxY - 16, Util.textWidth(this.speakerName) + 8, 16, 0);
            g.setColor(0xFFFFFF);
            Util.drawText(g, this.speakerName, nameX + 4, this.boxY - 15);
        }
        g.setColor(this.colors[0]);
        if (this.choices != null) {
            // The choices take the last line.
            if (lines > 1) {
                // With a single line, the choices share that row with the text.
                lines--;
            }
            int cx = x;
            int start = 0;
            for (int i = 0; i < this.choiceCount; i++) {
                int end = this.choices.indexOf('|', start);
                // The last choice runs to the end of the string when no '|' follows it.
                String choice = this.choices.substring(start, end < 0 ? this.choices.length() : end);
                if (i == this.selectedChoice) {
                    this.choiceImage.draw(g, cx, y + lines * lineH);
                }
                cx += this.choiceImage.width() + 2;
                Util.drawText(g, choice, cx, y + lines * lineH);
                cx += Util.textWidth(choice) + 8;
                start = end + 1;
            }
        }
        // Lays out the page and draws what is revealed.
        int p = this.pageStart;
        for (int row = 0; row < lines && p < n; row++) {
            StringBuffer line = new StringBuffer();
            int shown = 0;
            while (p < n) {
                char ch = this.text.charAt(p);
                if (ch == '\\' && p + 1 < n) {
                    p += 2;
                    if (this.text.charAt(p - 1) == 'n') {
                        break;
                    }
                    continue;
                }
                line.append(ch);
                // The length test keeps at least one character on each row, so even a very narrow
                // box still moves forward through the text.
                if (line.length() > 1 && Util.textWidth(line.toString()) > w) {
                    line.setLength(line.length() - 1);
                    break;
                }
                // Escapes never reach line, so shown counts only the visible characters before
                // charIndex.
                if (p++ < this.charIndex) {
                    shown++;
                }
            }
            Util.drawText(g, line.toString().substring(0, shown), x, y + row * lineH);
        }
        if (!this.revealing) {
            return;
        }
        // p is now the end of the laid-out page. For a page ending at 40, charIndex climbs 0, 2,
        // …, 40, so revealing stops on the 21st frame.
        if (this.charIndex >= p) {
            this.revealing = false;
            this.textLength = p;
        } else {
            this.charIndex += 2;
        }
    }
}
