package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A full-screen text page GameCanvas draws over the current screen, with a back button in the
 * lower right corner; the right soft key closes it.
 */
public final class MenuOverlay {
    public TextBox textBox = new TextBox();
    public Image backImage;
    /**
     * The text width plus 4 px; the height is the small font's plus 2.
     */
    public int buttonWidth = Util.textWidth("返回") + 4;
    public int buttonHeight = GameCanvas.smallFont.getHeight() + 2;
    public boolean closeRequested;

    public MenuOverlay(GameCanvas canvas, boolean ready) {
    }
}
