/*
 * Builds a CommandMenu whose page vectors are indexed by page number: the four commands, the
 * script's party members and the owned items. update turns menu results into page changes, a save
 * or a restart. paint draws either the menu or, once a member is picked, that member's stats
 * panel. Both update and paint return early while the script's text window is open.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 1, the status menu of the map. Page 1: status, items, save, back to the title; page 2 the
 * party, page 3 the owned items, page 4 the stats of the member picked on page 2.
 */
public final class StatusScreen extends BaseScreen implements Renderable {
    /**
     * Resources.fillAll gathers page 3's items by these codes; 8 and 9 are not among them.
     */
    private static final short[] itemKinds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
    private CommandMenu menu;

    public final void initScene() {
        Vector entries = new Vector();
        Vector items = new Vector();
        // Status opens page 2 and items opens page 3. Save and title open no page, so update
        // handles them by selectedIndex.
        Util.addItems(entries, new String[]{"状态", "物品", "存档", "返回标题"}, null, new int[]{2, 3, 0, 0});
        Resources.fillAll(itemKinds, items, 0);
        // Slot 0 is null. Page 4 gets an empty vector because paint draws the stats itself.
        menu = new CommandMenu(new Vector[]{null, entries, canvas.script.partyMembers, items, new Vector()});
    }

    public final void releaseResources() {
        menu = null;
    }

    /**
     * Back on page 1 returns to the map. A picked member opens its stats; saving and a picked item
     * keep the page.
     */
    public final void update() {
        ScriptScene script = canvas.script;
        // The save result message blocks keys, so the key that closes it is not also taken by the
        // menu.
        if (!script.textWindow.isDone()) {
            return;
        }
        int result = menu.handleKeys();
        if (result == 3 && menu.state == 1) {
            script.switchScene(4, 0);
        } else if (result == 2) {
            // A pick on the party page shows page 4. paint then reads the member through
            // menu.getEntry(1).
            if (menu.state == 2) {
                menu.page = 4;
            } else if (menu.state == 3) {
                menu.page = 0;
            } else if (menu.selectedIndex == 2) {
                menu.page = 0;
                // Slot 1 is the one TitleScreen's continue loads with loadGame(1).
                script.showText(-1, script.saveGame(1, false) ? "存档成功" : "不能存档", null, true);
            } else if (menu.selectedIndex == 3) {
                // The music is stopped before the game is rebuilt.
                canvas.music.stop();
                ScriptScene.restartGame();
            }
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        Util.fillPanel(g, 0, 0, 176, 208, Util.colors);
        // While a text window is open, only the background panel is drawn.
        if (!canvas.script.textWindow.isDone()) {
            return;
        }
        if (menu.state != 4) {
            // The items page is drawn 10 px in.
            menu.paint(this, g, menu.state == 3 ? 10 : 0, -1);
            return;
        }
        Combatant c = (Combatant) menu.getEntry(1);
        // HP and MP show current over maximum: stat 3 over stat(2, 3) and stat 5 over stat(4, 3).
        String[] cells = {"等级 " + c.stat(0, 0), "经验 " + c.stat(1, 0), "HP " + c.stat(3, 0) + "/" + c.stat(2, 3),
                "MP " + c.stat(5, 0) + "/" + c.stat(4, 3), "攻击 " + c.stat(6, 0), "防御 " + c.stat(7, 0),
                "魔法 " + c.stat(8, 0), "速度 " + c.stat(9, 0)};
        Util.fillPanel(g, 8, 56, 160, 83, Util.panelColor);
        g.setColor(Util.textColor);
        Util.drawText(g, c.displayName, 14, 60);
        // The cells form two columns 76 px apart in 15-px rows; cell 5, for example, lands at (90,
        // 105).
        for (int i = 0; i < 8; i++) {
            Util.drawText(g, cells[i], 14 + i % 2 * 76, 75 + i / 2 * 15);
        }
    }

    /**
     * None of the three Renderable hooks draws anything; each returns false.
     */
    public final boolean drawEntry(Graphics g, int index, Object item, int x, int y) {
        return false;
    }

    public final boolean drawTitle(Graphics g, String description) {
        return false;
    }

    public final boolean drawHeader(Graphics g, Vector items) {
        return false;
    }
}
