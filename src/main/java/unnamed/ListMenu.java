/*
 * Vertical menu that lists String, UnitData or Combatant entries in 15-pixel rows, with a
 * scrolling window, a selection cursor and an optional scrollbar. setItems loads the entries and
 * measures the widest label. paint runs each frame: it sizes the view, works out how many rows
 * fit, and draws through a Renderable whose hooks can replace the panel, a row or the hint.
 * handleKeys reads KeyState and moves the cursor, and clampScroll keeps firstVisible to
 * lastVisible around selectedIndex. The scroll window only means something after a first paint,
 * because lastRow stays -1 until then.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListMenu {
    protected int firstVisible = 0;
    protected int lastVisible = 0;
    public int selectedIndex = 0;
    /**
     * Zero-based index of the last visible row, so the window holds lastRow + 1 rows; -1 until the
     * first paint.
     */
    protected int lastRow = -1;
    public int originX = 0;
    public int originY = 0;
    private int contentWidth = 0;
    private int tick = 0;
    /**
     * Widest label width found by setItems plus padding; paint never lets contentWidth drop below
     * it.
     */
    private int textWidth = 0;
    Vector items;
    private int screenWidth;
    int screenHeight;
    protected Object selectedItem;
    public boolean highlightAll = false;
    boolean showIcons = true;
    boolean wrapAround = false;
    boolean hasHeader = false;
    boolean animateOpen = false;
    boolean hideScrollbar = false;
    String title = "";
    /**
     * Poll counters for the held up and down keys, cycling from 0 to 4.
     */
    private int upRepeat;
    private int downRepeat;
    private boolean opening = false;
    private int viewHeight = 0;
    private int[] iconSize = {0, 0, 0};

    public ListMenu() {
        reset();
    }

    /**
     * Leaves items, title, animateOpen, hideScrollbar and opening unchanged. viewHeight drops to
     * 0, so an animated menu opens again from nothing.
     */
    public final void reset() {
        viewHeight = 0;
        lastVisible = firstVisible = 0;
        downRepeat = upRepeat = originX = originY = textWidth = tick = selectedIndex = 0;
        highlightAll = false;
        selectedItem = null;
        lastRow = -1;
        showIcons = true;
        wrapAround = false;
        hasHeader = false;
        screenWidth = 176;
        screenHeight = 208;
    }

    /**
     * Entries that are not Strings get 13 extra pixels for an icon. After the widest label is
     * found, 12 more pixels are added, and any total over 176 becomes 172; a widest String of 100
     * pixels gives 112.
     */
    public final void setItems(Vector items_) {
        reset();
        items = items_;
        lastVisible = items.size();
        StringBuffer label = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.elementAt(i);
            label.delete(0, label.length());
            int w;
            if (obj instanceof String) {
                label.append((String) obj);
                w = Util.textWidth(label.toString());
            } else {
                // Any element that is neither a String nor a UnitData is cast to Combatant.
                label.append((obj instanceof UnitData) ? ((UnitData) obj).name : ((Combatant) obj).displayName);
                w = 12 + Util.textWidth(label.toString()) + 1;
            }
            if (textWidth < w) {
                textWidth = w;
            }
        }
        textWidth += 12;
        if (textWidth > 176) {
            textWidth = 172;
        }
        if (items != null && lastVisible > 0) {
            selectedItem = items.elementAt(0);
        }
        clampScroll();
    }

    /**
     * Keeps selectedIndex inside the visible range, which spans lastRow + 1 rows.
     */
    public final void clampScroll() {
        // With lastRow 4, firstVisible 0, lastVisible 4 and selectedIndex 6, the second branch
        // gives lastVisible 6 and firstVisible 2.
        if (selectedIndex < firstVisible) {
            lastVisible = (firstVisible = selectedIndex) + lastRow;
        }
        if (selectedIndex > lastVisible) {
            firstVisible = (lastVisible = selectedIndex) - lastRow;
        }
    }

    /**
     * Returns 0 for no action, 1 after a cursor move, 2 for confirm (slot 4 or 5, only when there
     * is at least one item) and 3 for cancel (slot 6). Confirm and cancel clear all keys so the
     * same press does not carry over. Nothing is read while the open animation runs.
     */
    public int handleKeys() {
        if (opening) {
            return 0;
        }
        if ((KeyState.consumeKey(4, false) || KeyState.consumeKey(5, false)) && items.size() > 0) {
            KeyState.clearKeys();
            return 2;
        }
        if (KeyState.consumeKey(6, false)) {
            KeyState.clearKeys();
            return 3;
        }
        if (KeyState.consumeKey(0, true)) {
            // A held key moves the cursor on the first poll and then once every 5 polls, as the
            // counter goes 1, 2, 3, 4, 0, 1. Releasing the key resets the counter, so the next
            // press moves at once.
            upRepeat = (upRepeat + 1) % 5;
            if (upRepeat == 1) {
                moveCursor(-1);
                return 1;
            }
        } else {
            upRepeat = 0;
        }
        if (KeyState.consumeKey(2, true)) {
            downRepeat = (downRepeat + 1) % 5;
            if (downRepeat == 1) {
                moveCursor(1);
                return 1;
            }
        } else {
            downRepeat = 0;
        }
        return 0;
    }

    public final void moveCursor(int delta) {
        if (items == null) {
            return;
        }
        int n;
        if ((n = items.size()) != 0) {
            // Adding n keeps the sum non-negative for any delta down to -n, so with 5 items,
            // moving -1 from index 0 lands on 4.
            selectedIndex = (selectedIndex + delta + n) % n;
            selectedItem = items.elementAt(selectedIndex);
            clampScroll();
        }
    }

    /**
     * The last argument minus one becomes the bar width, and the item count then takes over that
     * parameter as the divisor. Nothing is drawn when every item fits in the visible rows.
     */
    public final void drawScrollbar(Graphics g, int x, int y, int width, int height, int arrowW, int borderColor) {
        if (height == -1) {
            height = (lastRow + 1) * 15;
        }
        if (hasHeader) {
            height -= 15;
            y += 15;
        }
        if (width == -1) {
            width = contentWidth;
        }
        if (items.size() <= lastRow + 1) {
            return;
        }
        int barX;
        int barY;
        // Example: a height of 75 and arrowW of 8 give a 59-pixel track. With 10 items each step
        // is 5 pixels and the thumb is 5 + 59 % 10 = 14 high, so at index 9 it spans 45 to 59.
        int trackHeight = height - (arrowW << 1);
        g.setColor(Util.scrollBorderColor);
        DrawUtil.drawArrow(g, x + width - arrowW / 2, y + 2, arrowW, arrowW, 1);
        DrawUtil.drawArrow(g, x + width - arrowW / 2, y + height - 1, arrowW, arrowW, 2);
        barX = x + width - arrowW;
        barY = y + arrowW + 1;
        height = trackHeight;
        arrowW = borderColor - 1;
        borderColor = items.size() > 0 ? items.size() : 1;
        g.setColor(Util.trackColor);
        g.fillRect(barX, barY, arrowW, height);
        g.setColor(Util.thumbColor);
        g.fillRect(barX, barY + height / borderColor * selectedIndex, arrowW, height / borderColor + height % borderColor);
    }

    public final void drawLabel(Graphics g, Object obj, String text, int x, int y, int contentWidth_) {
        drawLabel(g, obj, text, x, y, contentWidth_, true);
    }

    public final void drawLabel(Graphics g, Object obj, String text, int x, int y, int contentWidth_, boolean center) {
        g.setClip(0, 0, 176, 208);
        // Cleared on each call so an entry with no icon does not inherit a text offset from the
        // previous entry.
        iconSize[2] = 0;
        iconSize[1] = 0;
        iconSize[0] = 0;
        if (contentWidth_ == -1) {
            contentWidth_ = contentWidth;
        }
        if (showIcons && obj instanceof UnitData) {
            iconSize = Util.drawItemIcon(g, x, y, (UnitData) obj);
        }
        g.setColor(Util.textColor);
        if (!center) {
            Util.drawText(g, text, x + iconSize[2], y);
        } else {
            // Centers the text in the space left after the icon and the scrollbar: width 120, no
            // icon, scrollbar 10 and text 50 give an offset of 30.
            Util.drawText(g, text, x + iconSize[2] + (contentWidth_ - iconSize[2] - scrollbarWidth() - Util.textWidth(text)) / 2, y);
        }
    }

    /**
     * Width reserved for the scrollbar: 10 when the items overflow the visible rows, otherwise 0,
     * and always 0 when hideScrollbar is set.
     */
    public final int scrollbarWidth() {
        if (hideScrollbar) {
            return 0;
        }
        if (items.size() <= lastRow + 1) {
            return 0;
        }
        return 10;
    }

    public final void drawItems(Renderable r, Graphics g, Vector items_, int x, int y, int width) {
        int row;
        g.setClip(0, 0, 176, 208);
        if (width == -1) {
            width = contentWidth;
        }
        // An empty list draws only message 18, centered in the current view height.
        if (items_.size() == 0) {
            g.setColor(Util.textColor);
            Util.drawText(g, Util.messages[18], x + (width - Util.textWidth(Util.messages[18])) / 2, y + (viewHeight - 15) / 2);
            return;
        }
        // The title goes in the first row slot; with hasHeader set, item rows move down one row to
        // make room for it.
        drawLabel(g, null, title, x, y + 1, width);
        int index = firstVisible;
        row = 0;
        while (index < items_.size() && index <= lastVisible) {
            String information = null;
            Object obj;
            String text;
            int rowY;
            rowY = 0;
            if (hasHeader) {
                rowY = (row + 1) * 15;
            } else {
                rowY = row * 15;
            }
            if (selectedIndex == index || highlightAll) {
                g.setColor(Util.highlightColor);
                g.fillRect(x, y + rowY, width - scrollbarWidth(), 15);
            }
            g.setColor(Util.textColor);
            obj = items_.elementAt(index);
            text = null;
            if (obj instanceof String) {
                text = (String) obj;
            } else {
                text = (obj instanceof UnitData) ? ((UnitData) obj).name : ((Combatant) obj).displayName;
                if (obj instanceof UnitData) {
                    information = ((UnitData) obj).description;
                }
            }
            g.setClip(0, 0, 176, 208);
            // If Renderable.drawEntry returns false, the default icon and label are drawn instead.
            // Likewise, if drawTitle returns false, Util.drawHint shows the selected unit's
            // description.
            if (!r.drawEntry(g, index, obj, x, y + rowY + 1)) {
                drawLabel(g, obj, text, x, y + rowY + 1, width);
            }
            if (selectedIndex == index && information != null && information.length() > 0) {
                g.setClip(0, 0, 176, 208);
                if (!r.drawTitle(g, information)) {
                    Util.drawHint(g, information);
                }
            }
            index++;
            row++;
        }
    }

    /**
     * Rows are 15 pixels high. With fixedHeight set to -1, the view height is count * 15. When
     * animateOpen is on, the view grows by 10 pixels each paint until it reaches full height, and
     * rows are drawn only after it stops growing; handleKeys ignores input meanwhile.
     */
    public final void paint(Renderable r, Graphics g, int count, int x, int y, int contentWidth_, int fixedHeight) {
        tick++;
        contentWidth = contentWidth_;
        contentWidth = contentWidth < textWidth ? textWidth : contentWidth;
        g.setClip(0, 0, 176, 208);
        // In wrapAround mode, a count at or above the item count means all items, and the width is
        // at least 120.
        if (wrapAround) {
            if (count >= items.size()) {
                count = 0;
            }
            if (contentWidth < 120) {
                contentWidth = 120;
            }
        }
        // A count of 0 or less means one row per item, plus one for the header.
        if (count <= 0) {
            count = items.size();
            if (hasHeader) {
                count++;
            }
        }
        int adjustedHeight;
        if (fixedHeight != -1) {
            viewHeight = fixedHeight;
            adjustedHeight = fixedHeight;
            opening = false;
            // When the rows do not fit in fixedHeight, the row count becomes however many whole
            // 15-pixel rows fit.
            if (count != -1 && fixedHeight < count * 15) {
                count = -1;
            }
            // Example: a fixedHeight of 100 with count 8 would need 120 pixels, so count becomes
            // 100 / 15 = 6.
            if (count == -1) {
                count = adjustedHeight / 15;
            }
        } else {
            fixedHeight = count * 15;
            adjustedHeight = fixedHeight;
            if (animateOpen) {
                opening = true;
            } else {
                viewHeight = adjustedHeight;
            }
        }
        // Tracing 7 rows (105 pixels) from a viewHeight of 0: ten paints reach 100, the eleventh
        // clamps to 105, and the twelfth clears opening, so the rows first appear on the twelfth
        // paint.
        if (opening && animateOpen) {
            if (viewHeight < count * 15) {
                viewHeight += 5 * 2;
                if (viewHeight > count * 15) {
                    viewHeight = count * 15;
                }
            } else {
                viewHeight = count * 15;
                opening = false;
            }
        }
        // When the row count changes, the window jumps back to the top and clampScroll then brings
        // the selection back into view.
        if (lastRow != count - 1) {
            lastRow = count - 1;
            if (hasHeader) {
                lastRow--;
            }
            firstVisible = 0;
            lastVisible = lastRow;
            clampScroll();
        }
        originX = x;
        // A coordinate of -1 centers the panel, so a contentWidth of 120 gives originX = (176 -
        // 120) / 2 = 28. Vertical centering also subtracts 8 pixels from the free space.
        if (x == -1) {
            originX = (screenWidth - contentWidth) / 2;
        }
        originY = y;
        if (y == -1) {
            originY = (screenHeight - 8 - adjustedHeight) / 2;
        }
        // A true result from drawHeader skips the panel, the scrollbar and the rows. The panel
        // itself reaches 4 pixels past the content on every side.
        if (!r.drawHeader(g, items)) {
            Util.fillPanel(g, originX - 4, originY - 4, contentWidth + 8, viewHeight + 8, Util.panelColor);
            if (!opening) {
                drawScrollbar(g, originX, originY, contentWidth, viewHeight, 8, scrollbarWidth());
                drawItems(r, g, items, originX, originY, contentWidth);
            }
        }
        // highlightAll lasts one frame, so a caller that wants every row highlighted must set it
        // before each paint.
        highlightAll = false;
    }
}
