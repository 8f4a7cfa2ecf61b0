package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing callbacks a ListMenu asks its owner for; a true result means the owner drew that part
 * and the menu's default drawing is skipped.
 */
public interface Renderable {
    /**
     * Return false to let the menu draw the entry itself.
     */
    boolean drawEntry(Graphics g, int index, Object item, int x, int y);

    boolean drawTitle(Graphics g, String description);

    boolean drawHeader(Graphics g, Vector items);
}
