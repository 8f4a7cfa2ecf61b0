package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A ListMenu over numbered pages (pages[0] unused, page 1 the first). Picking an entry opens the
 * page its nextPage names, or returns to page 1 when it names none; back returns one level. A page
 * change is made at the next handleKeys call, so the caller still sees the page and cursor of the
 * pick and may set page first: 0 stays, 1 returns to page 1.
 */
public final class CommandMenu extends ListMenu {
    private final Vector[] pages;
    /** The page of each open level. */
    private final IntStack levels = new IntStack(4);
    /** The page shown. */
    int state;
    /** The cursor of each open level; the top is the live level. */
    IntStack cursors = new IntStack(4);
    /** The open levels: 1 on page 1. */
    int depth;
    /** The change due at the next handleKeys: -1 back, 0 none, 1 page 1, n > 1 open page n. */
    int page;

    public CommandMenu(Vector[] pages) {
        this.pages = pages;
        show();
    }

    /** Opens page 1 with no levels below it. */
    public void show() {
        cursors.clear();
        levels.clear();
        open(1, 0);
    }

    private void open(int p, int cursor) {
        levels.append(state = p);
        cursors.append(cursor);
        depth = cursors.size;
        setItems(pages[p]);
        moveCursor(cursor);
        page = 0;
    }

    /** 0 none, 1 moved, 2 picked, 3 back; see the class comment for the paging. */
    public int handleKeys() {
        if (page < 0) {
            // Drops the live level. open pushes the level below again, so that level is popped too
            // before it is reopened.
            cursors.pop();
            levels.pop();
            open(levels.pop(), cursors.pop());
        } else if (page == 1) {
            show();
        } else if (page > 1) {
            open(page, 0);
        }
        int r = super.handleKeys();
        if (r == 2) {
            Object o = items.elementAt(selectedIndex);
            // Keeps the pick's cursor, so back returns to it and getChoice can read it.
            cursors.data[depth - 1] = selectedIndex;
            // An entry that is not a UnitData or has no nextPage returns to page 1.
            page = o instanceof UnitData && ((UnitData) o).nextPage > 0 ? ((UnitData) o).nextPage : 1;
        } else if (r == 3 && depth > 1) {
            page = -1;
        }
        return r;
    }

    /** The index chosen n levels below the top (0: the live cursor), 0 when out of range. */
    public int getChoice(int n) {
        // With depth 3 and n = 1 this reads cursors.data[1].
        return n == 0 ? selectedIndex : n < depth ? cursors.data[depth - 1 - n] : 0;
    }

    /** The entry chosen n levels below the top (0: the one under the cursor). */
    public Object getEntry(int n) {
        // levels and cursors are pushed and popped together, so one index names the same level in
        // both.
        return pages[levels.data[depth - 1 - n]].elementAt(getChoice(n));
    }

    /** The rows of the page shown. */
    public int itemCount() {
        return items.size();
    }

    /**
     * Paints centred, count rows high (0: a row per entry) and width wide; a width below the text's
     * (-1) takes the text's width.
     */
    public void paint(Renderable r, Graphics g, int count, int width) {
        paint(r, g, count, -1, -1, width, -1);
    }
}
