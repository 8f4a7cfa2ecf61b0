package unnamed;

import javax.microedition.lcdui.Graphics;

/** A page of text the script opens (command 90); any key goes back to the script screen. */
public final class ExtraScreen extends BaseScreen {
    private TextBox box;

    public final void open(String text) {
        box = new TextBox();
        // Inset 6 px on a 176x208 screen: 176 - 12 = 164 wide, 208 - 12 = 196 high.
        box.setText(text, 6, 6, 164, 196, 1, Util.textColor, 20, true);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        Util.fillPanel(g, 0, 0, 176, 208, Util.colors);
        box.paint(g);
    }

    public final void keyPressed(int keyCode) {
        canvas.showScreen(canvas.script);
    }
}
