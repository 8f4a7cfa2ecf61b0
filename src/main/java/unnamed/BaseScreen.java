package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the canvas or one scene of the script: the canvas and ScriptScene call this
 * lifecycle; every step does nothing unless a screen overrides it.
 */
public class BaseScreen {
    public byte slotIndex;
    public GameCanvas canvas;
    public boolean enabled = true;

    public void initScene() {
    }

    public void releaseResources() {
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }

    /** Returns true when the screen drew its own loading page. */
    public boolean paintLoading(Graphics g) {
        return false;
    }

    /** The game action of a key; the soft keys -6 and -7 and unknown codes come back as they are. */
    public int mapKey(int keyCode) {
        // getGameAction throws IllegalArgumentException for a code that is not a key. Such a code,
        // like a soft key on some devices, comes back unchanged.
        try {
            return this.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return keyCode;
        }
    }
}
