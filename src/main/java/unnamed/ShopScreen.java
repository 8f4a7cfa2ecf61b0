package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shop scene. In buy mode each entry shows its price next to a coin icon;
 * in sell mode it shows the remaining count (stock minus inUse). An item's
 * bound script trigger runs instead of the purchase or sale; selling removes
 * the entries that are used up.
 */
public final class ShopScreen extends BaseScreen implements Renderable {
    /**
     * Entries are UnitData objects; selling and removeSoldOut remove entries from this vector.
     */
    public Vector shopItems = new Vector();
    public static boolean buyMode = true;
    private Vector confirmOptions = null;
    private CommandMenu listMenu = null;
    private Sprite goldIcon;

    // Sort order passed to Resources.fillAll.
    private static final short[] itemKinds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};

    /**
     * Draws one shop row only while the menu is in mode 1 and returns true; in any other mode it
     * returns false so the menu draws its default label.
     */
    public final boolean drawEntry(Graphics g, int i, Object obj, int x, int y) {
        g.setClip(0, 0, 176, 208);
        if (listMenu.state != 1) {
            return false;
        }
        UnitData item = (UnitData) obj;
        int[] icon = Util.drawItemIcon(g, x, y, item);
        int listW = listMenu.scrollbarWidth();
        int labelW = Util.textWidth(item.name);
        // The label is centred in the 120-pixel row after reserving room for the price or count
        // column (28 + 12 in buy mode, 21 in sell mode), the scrollbar and the drawn icon width.
        Util.drawText(g, item.name, x + (120 - ((buyMode ? 28 + 12 : 21) + listW - icon[2]) - labelW) / 2, y);
        int value = 0;
        int counterPad = 0;
        if (buyMode) {
            value = item.price;
            counterPad = 12;
            goldIcon.drawFrame(g, 0, x + (120 - listMenu.scrollbarWidth() - goldIcon.width() - 1), y);
        } else {
            value = item.stock - item.inUse;
        }
        // A negative price or a stock lower than the count in use is shown as 0.
        if (value < 0) {
            value = 0;
        }
        // In buy mode the number is pulled 12 pixels left so it does not overlap the coin icon at
        // the row's right edge.
        Util.drawNumber(g, "system_11", x + (120 - listMenu.scrollbarWidth() - counterPad), y + 1, value, !buyMode, false);
        return true;
    }

    /**
     * Sorts the list, then removes entries whose stock equals their count in use.
     */
    private void removeSoldOut() {
        Resources.fillAll(itemKinds, shopItems, 2);
        int i = 0;
        while (i < shopItems.size()) {
            UnitData item = (UnitData) shopItems.elementAt(i);
            if (item.stock == item.inUse) {
                shopItems.removeElementAt(i);
                // Steps back so the element that shifted into slot i is checked next.
                i--;
            }
            i++;
        }
    }

    public final void paint(Graphics g) {
        canvas.mapScreen.paint(g);
        // The list and coin counter are not drawn while a text window is still open.
        if (!canvas.script.textWindow.isDone()) {
            return;
        }
        if (listMenu.state != 2) {
            listMenu.paint(this, g, 7, 120);
        } else {
            // Mode 2 draws the two-entry confirm menu with the -1 width argument, which lets the
            // menu size its view from its entries.
            listMenu.paint(this, g, 2, -1);
        }
        Util.fillPanel(g, 119, 5, 54, 18, Util.panelColor);
        Util.drawNumber(g, "system_11", 157, 9, canvas.script.coins, false, false);
        goldIcon.drawFrame(g, 0, 159, 7);
        if (ScriptScene.tceImage != null) {
            g.setClip(0, 0, 176, 208);
            g.drawImage(ScriptScene.tceImage, 176 - ScriptScene.tceImage.getWidth(), 208 - ScriptScene.tceImage.getHeight(), 20);
        }
        if (ScriptScene.tokenImage != null) {
            g.drawImage(ScriptScene.tokenImage, 0, 208 - ScriptScene.tokenImage.getHeight(), 20);
        }
    }

    /**
     * The menu pages are {null, shopItems, confirmOptions}, so mode 1 is the item list and mode 2
     * is the two confirm options.
     */
    public final void initScene() {
        try {
            confirmOptions = new Vector();
            listMenu = new CommandMenu(new Vector[]{null, shopItems, confirmOptions});
            listMenu.animateOpen = true;
            Util.addItems(confirmOptions, new String[]{Util.messages[14], Util.messages[15]}, null, null);
            goldIcon = Resources.get("system_12");
            listMenu.show();
            // In sell mode, entries that are already used up are pruned before the list is first
            // shown.
            if (!buyMode) {
                removeSoldOut();
            }
        } catch (Exception e) {
            GameCanvas.ignoreException(e);
            Util.log("S_Shop err:" + e);
        }
    }

    public final void releaseResources() {
        confirmOptions = null;
        listMenu = null;
        goldIcon = null;
    }

    /**
     * Input is ignored while a text window is open. Back (result 3) on the item list leaves to
     * scene 4. Select (result 2) on the confirm page with option 0 buys or sells the chosen item.
     */
    public final void update() {
        if (!canvas.script.textWindow.isDone()) {
            return;
        }
        int result = listMenu.handleKeys();
        if (listMenu.state == 1 && result == 3) {
            canvas.script.switchScene(4, 0);
            return;
        }
        if (listMenu.state == 2 && result == 2) {
            if (listMenu.selectedIndex == 0) {
                UnitData item = (UnitData) listMenu.getEntry(1);
                if (buyMode) {
                    // A bound trigger replaces the purchase, so no coins are spent when it fires.
                    // Coins are deducted only when addItem returns false; when it returns
                    // true, message 16 is shown instead.
                    if (canvas.script.coins >= item.price) {
                        if (applyTrigger(item, true)) {
                            listMenu.page = 1;
                            return;
                        } else if (!Resources.addItem(item.id, 1)) {
                            canvas.script.coins -= item.price;
                        } else {
                            canvas.script.showText(-1, Util.messages[16], null, true);
                        }
                    } else {
                        canvas.script.showText(-1, Util.messages[17], null, true);
                    }
                } else if (applyTrigger(item, false)) {
                    listMenu.page = 1;
                    return;
                } else {
                    canvas.script.coins += item.price / 2;
                    Resources.addItem(item.id, -1);
                    // Runs after the stock change so an item sold down to zero leaves the list.
                    removeSoldOut();
                }
            }
            listMenu.page = 1;
        }
    }

    public final boolean isOpaque(Graphics g) {
        return true;
    }

    public final boolean drawHeader(Graphics g, Vector items) {
        return false;
    }

    public final boolean drawTitle(Graphics g, String text) {
        return false;
    }

    /**
     * Triggers are stored as (kind, id) pairs, read two values at a time. Kind 65 fires on buy and
     * kind 66 on sell, and only the first matching pair runs.
     */
    private boolean applyTrigger(UnitData item, boolean buyMode) {
        if (item.triggers != null) {
            for (int i = 0; i < item.triggers.length; i += 2) {
                if (((item.triggers[i] == 65) && buyMode) || ((item.triggers[i] == 66) && !buyMode)) {
                    canvas.script.enqueueCommands(new String[]{"trigger", "" + item.triggers[i + 1]}, true);
                    return true;
                }
            }
        }
        return false;
    }
}
