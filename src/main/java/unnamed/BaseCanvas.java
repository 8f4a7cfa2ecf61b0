package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The full-screen canvas under GameCanvas; it holds the script scene and the scenes it builds.
 */
public abstract class BaseCanvas extends Canvas {
    public ScriptScene script;
    public MapScreen mapScreen;
    public StatusScreen statusScreen;
    public BattleScreen battleScreen;
    public ShopScreen shopScreen;
    public TitleScreen titleScreen;
    public ExtraScreen extraScreen;

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    /** Starts the game anew: a fresh script scene in slot 0 and the extra screen in slot 1. */
    public void reset() {
        // Only a GameCanvas can be reset; any other subclass throws ClassCastException here.
        GameCanvas canvas = (GameCanvas) this;
        // Clearing first keeps the two screens added next in slots 0 and 1.
        canvas.clearScreens();
        this.script = new ScriptScene();
        canvas.addScreen(this.script);
        this.extraScreen = new ExtraScreen();
        canvas.addScreen(this.extraScreen);
        canvas.showScreen(this.script);
    }
}
