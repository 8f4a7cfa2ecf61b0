package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text in 15-px lines that scrolls by whole lines. Lines break at the box width,
 * at '\n' and at the two characters backslash and n.
 */
public final class TextBox {
    private Vector lines = new Vector();
    private int x;
    private int y;
    private int width;
    private int height;
    private int color;
    private int topLine;

    /** Wraps the text into the box; the anchor and the two flags are not used. */
    public final void setText(String text, int x, int y, int w, int h, int unused, int color, int anchor, boolean flag) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.color = color;
        topLine = 0;
        lines = new Vector();
        StringBuffer line = new StringBuffer();
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // The two characters backslash and n count as one break; i++ skips the n.
            if (c == '\\' && i + 1 < n && text.charAt(i + 1) == 'n') {
                i++;
                c = '\n';
            }
            // A line breaks before the character that would overflow. A character wider than w on
            // its own still goes in, after an empty line.
            if (c == '\n' || Util.textWidth(line.toString() + c) > w) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (c != '\n') {
                line.append(c);
            }
        }
        // The last line is always added, so empty text gives one empty line.
        lines.addElement(line.toString());
    }

    public final void paint(Graphics g) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        // Only rows that start inside the box are drawn: height 40 draws rows at 0, 15 and 30, the
        // last one clipped.
        for (int i = topLine; i < lines.size() && (i - topLine) * 15 < height; i++) {
            Util.drawText(g, (String) lines.elementAt(i), x, y + (i - topLine) * 15);
        }
        // The clip goes back to the whole screen.
        g.setClip(0, 0, 176, 208);
    }

    /** Moves the text one line; it stops at the first line and once the last line shows. */
    public final void scroll(boolean up) {
        if (up) {
            if (topLine > 0) {
                topLine--;
            }
        } else if ((topLine + height / 15) < lines.size()) {
            topLine++;
        }
    }

    /** Game action UP (1) scrolls up, DOWN (6) scrolls down. */
    public final void handleKey(int action) {
        if (action == 1 || action == 6) {
            scroll(action == 1);
        }
    }
}
