/*
 * Builds a three-entry CommandMenu and hands it, together with /title.png, to a TitleBackground
 * that paints the screen. update acts only on a pick: the first entry queues the script command
 * "trigger 0", the second loads slot 1 (the slot StatusScreen saves to) and shows a message when
 * that fails, and any other entry exits the game. releaseResources drops the menu and the
 * background.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Scene 0: the title picture with new game, continue and exit. */
public final class TitleScreen extends BaseScreen implements Renderable {
    private CommandMenu menu;
    private TitleBackground background;

    public final void initScene() {
        Vector entries = new Vector();
        Util.addItems(entries, new String[]{"新游戏", "继续游戏", "退出游戏"}, null, null);
        menu = new CommandMenu(new Vector[]{null, entries});
        background = new TitleBackground(canvas, this);
        background.setup(GameCanvas.loadImage("/title.png"), null, menu, false);
    }

    public final void releaseResources() {
        menu = null;
        background = null;
    }

    /** Keys wait while a text window is open, so the key that closes it does not pick again. */
    public final void update() {
        ScriptScene script = canvas.script;
        if (!script.textWindow.isDone() || menu.handleKeys() != 2) {
            return;
        }
        switch (menu.selectedIndex) {
            case 0:
                // Starting a new game is left to the script, through trigger 0.
                script.enqueueCommands(new String[]{"trigger", "0"}, false);
                break;
            case 1:
                // loadGame returns false when slot 1 cannot be loaded, and the message window then
                // blocks further picks until it closes.
                if (!script.loadGame(1)) {
                    script.showText(-1, "没有存档", null, true);
                }
                break;
            default:
                script.exitGame();
        }
    }

    public final void paint(Graphics g) {
        background.paint(g);
    }

    /**
     * All three hooks return false and draw nothing.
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
