/*
 * Game canvas that holds up to ten registered screens and shows one at a time. It routes painting,
 * keys and per-frame updates to that screen or to a menu overlay. The constructor creates a 50 ms
 * timer task and a render thread, and startFrameLoop starts them once the canvas is on the
 * display; stop cancels the timer and closes music. A screen switch sets transitioning, releases
 * the old screen and starts a LoaderThread. While a switch is pending or under way, the canvas is
 * busy or no screen is set, paint shows a loading view and key and update handling do nothing.
 * Package-level static accessors expose the private flags and counters to other classes.
 */
package unnamed;

import Engine.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas {
    public SessionManager music;
    /**
     * Non-zero while a key is held. keyPressed ignores new presses until keyReleased clears it, so
     * only one key is handled at a time.
     */
    private int lastKey;
    private byte frameCounter;
    /**
     * Slot index of a switch asked for while clearing was set. -1 means none.
     */
    private byte pendingTransition;
    private long timeStamp;
    private long tickCount;
    private long elapsedTime;
    /**
     * Ten slots. addScreen makes each screen's slotIndex equal to its array index.
     */
    private BaseScreen[] screenSlots;
    private BaseScreen currentScreen;
    private BaseScreen pendingScreen;
    private boolean visible;
    private boolean clearing;
    private boolean transitioning;
    /**
     * Guards paint against re-entry.
     */
    private boolean painting;
    private boolean keepRunningWhenHidden;
    private Timer frameTimer;
    // 3: paused, waiting for any key
    private byte phase;
    private boolean busy;
    private MenuOverlay overlay;
    private boolean running;
    private boolean loading;
    private Thread renderThread;
    private TimerTask frameTask;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public GameCanvas(Midlet midlet) {
        this.lastKey = 0;
        this.frameCounter = 0;
        this.pendingTransition = -1;
        this.timeStamp = 0L;
        this.tickCount = 0L;
        this.elapsedTime = 0L;
        this.screenSlots = new BaseScreen[10];
        this.currentScreen = null;
        this.pendingScreen = null;
        this.visible = true;
        this.clearing = false;
        this.transitioning = false;
        this.painting = false;
        this.keepRunningWhenHidden = false;
        this.phase = 0;
        this.busy = false;
        this.overlay = null;
        this.running = true;
        this.loading = false;
        // The render thread and frame task are made here but only started in startFrameLoop, after
        // the canvas is on display.
        this.renderThread = new RenderThread(this);
        this.frameTask = new FrameTask(this);
        this.music = new SessionManager();
    }

    public final void addScreen(BaseScreen screen) {
        try {
            // Takes the first free slot. When all ten are filled, the screen is not registered and
            // nothing signals it.
            for (byte i = 0; i < 10; i++) {
                if (this.screenSlots[i] == null) {
                    this.screenSlots[i] = screen;
                    this.screenSlots[i].slotIndex = i;
                    this.screenSlots[i].canvas = this;
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void clearScreens() {
        try {
            // Both flags are held during the wipe, so switchScreen returns without acting. A
            // switch is queued into pendingTransition only when clearing is set on its own through
            // setClearing.
            this.clearing = true;
            this.transitioning = true;
            this.currentScreen = null;
            this.pendingTransition = -1;
            this.pendingScreen = null;
            for (int i = 0; i < 10; i++) {
                this.screenSlots[i] = null;
            }
            this.clearing = false;
            this.transitioning = false;
        } catch (Exception ex) {
        }
    }

    public final void showScreen(BaseScreen screen) {
        switchScreen(screen.slotIndex);
    }

    private void switchScreen(byte target) {
        try {
            // A switch already under way wins. transitioning stays true after this method returns
            // and is cleared only through resetTransitioning.
            if (this.transitioning) {
                return;
            }
            if (this.clearing) {
                this.pendingTransition = target;
                return;
            }
            this.transitioning = true;
            int targetIdx = 0;
            // Finds the slot by slotIndex. If none matches, targetIdx stays 0 and slot 0 becomes
            // current.
            for (int i = 0; i < 10; i++) {
                if (this.screenSlots[i] != null && this.screenSlots[i].slotIndex == target) {
                    targetIdx = i;
                    this.pendingScreen = this.screenSlots[i];
                    this.loading = true;
                    Thread.sleep(30L);
                    break;
                }
            }
            // The old screen's resources are released before the new screen is installed and
            // handed to LoaderThread.
            if (this.currentScreen != null) {
                this.currentScreen.releaseResources();
                this.currentScreen = null;
                System.gc();
            }
            if (this.screenSlots[targetIdx] != null) {
                this.currentScreen = null;
                this.currentScreen = this.screenSlots[targetIdx];
            }
            new LoaderThread(this).start();
            // Clearing lastKey lets the first press on the new screen through even if a key was
            // still held.
            this.lastKey = 0;
        } catch (Exception ex) {
        }
        System.gc();
    }

    public static void ignoreException(Exception ex) {
    }

    public final void setBusy(boolean busy) {
        if (busy) {
            // Setting busy makes paint show the loading view. The repaint request and yield let
            // that paint run before the caller continues.
            this.loading = true;
            this.busy = true;
            repaint();
            Thread.yield();
        } else {
            this.loading = false;
            this.busy = false;
        }
    }

    public final void startFrameLoop() {
        this.frameTimer = new Timer();
        // Ticks every 50 ms after a 1 ms delay.
        this.frameTimer.schedule(this.frameTask, 1L, 50L);
        this.renderThread.start();
    }

    public final void stop() {
        this.visible = false;
        // Timer and task are null-checked, so stop also works before startFrameLoop has run.
        if (this.frameTimer != null) {
            this.frameTimer.cancel();
        }
        this.frameTimer = null;
        if (this.frameTask != null) {
            this.frameTask.cancel();
        }
        this.frameTask = null;
        this.running = false;
        this.renderThread = null;
        if (this.music != null) {
            this.music.close();
        }
        this.music = null;
    }

    public final void paint(Graphics g) {
        if (this.painting) {
            return;
        }
        this.painting = true;
        try {
            g.setFont(smallFont);
            // In any of these states a loading view is drawn instead of the screen. When busy, the
            // current screen may draw it; otherwise the pending screen may. If no paintLoading
            // call returns true, the built-in black screen with centered text is used.
            if (this.pendingTransition != -1 || this.transitioning || this.currentScreen == null || this.busy) {
                if ((!this.busy || this.currentScreen == null || !this.currentScreen.paintLoading(g))
                        && (this.pendingScreen == null || !this.pendingScreen.paintLoading(g))) {
                    // The screen is a fixed 176x208. Anchor 17 is TOP|HCENTER, so x 88 centers the
                    // text.
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(255, 255, 255);
                    g.drawString("读取中...", 88, 98, 17);
                }
                return;
            }
            // Phase 3 is the pause set by hideNotify, and only a prompt is drawn until a key is
            // pressed.
            if (this.phase == 3) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(255, 255, 255);
                g.drawString("按任意键继续", 88, 98, 17);
            } else if (this.overlay != null) {
                MenuOverlay ov = this.overlay;
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(16777215);
                g.drawRect(0, 0, 175, 207);
                ov.textBox.paint(g);
                g.setClip(0, 0, 176, 208);
                // The back control sits in the bottom-right corner. It is the overlay's image if
                // it has one; otherwise it is an outlined box of buttonWidth by buttonHeight with
                // text.
                if (ov.backImage != null) {
                    g.drawImage(ov.backImage, 176 - ov.backImage.getWidth() - 1, 208 - ov.backImage.getHeight(), 20);
                } else {
                    // text back button in the lower right corner
                    g.setColor(255, 255, 255);
                    g.drawRect(176 - ov.buttonWidth - 1, 208 - ov.buttonHeight - 2, ov.buttonWidth, ov.buttonHeight);
                    g.setColor(0);
                    g.fillRect(176 - ov.buttonWidth, 208 - ov.buttonHeight - 1, ov.buttonWidth - 2, ov.buttonHeight - 2);
                    g.setColor(255, 255, 255);
                    Util.drawText(g, "返回", 176 - ov.buttonWidth + 1, 208 - ov.buttonHeight);
                }
            } else {
                this.currentScreen.paint(g);
            }
        } catch (Exception ex) {
        } finally {
            this.painting = false;
        }
    }

    public final int getGameAction(int keyCode) {
        int result;
        // Soft keys -6 and -7 are returned unchanged, and keyPressed treats -7 as closing the
        // overlay.
        if (keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        // Codes 1, 2, 5, 6 and 8 equal the Canvas UP, LEFT, RIGHT, DOWN and FIRE game-action
        // constants, so they are returned as they are instead of being mapped by the superclass.
        if (keyCode != 1 && keyCode != 6 && keyCode != 2 && keyCode != 5 && keyCode != 8) {
            result = super.getGameAction(keyCode);
        } else {
            result = keyCode;
        }
        return result;
    }

    public final void keyPressed(int keyCode) {
        try {
            if (this.lastKey != 0) {
                return;
            }
            // lastKey is recorded before the gating checks, so a press during loading still blocks
            // further presses until it is released.
            this.lastKey = keyCode;
            if (this.currentScreen == null || this.transitioning || this.pendingTransition != -1 || this.busy) {
                return;
            }
            // In the pause phase any key resumes music and moves to phase 4, and the key goes
            // nowhere else.
            if (this.phase == 3) {
                this.music.resume();
                this.phase = 4;
                return;
            }
            if (this.overlay != null) {
                MenuOverlay ov = this.overlay;
                int action = this.getGameAction(keyCode);
                if (action == -7) {
                    ov.closeRequested = true;
                } else {
                    ov.textBox.handleKey(action);
                }
            } else {
                this.currentScreen.keyPressed(keyCode);
            }
        } catch (Exception ex) {
        }
    }

    public static final Image loadImage(String path) {
        // Returns null when the image cannot be created.
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception ex) {
        }
        return img;
    }

    public final void keyReleased(int keyCode) {
        try {
            // Cleared before the gating checks, so a release always unblocks keyPressed.
            this.lastKey = 0;
            if (this.currentScreen == null || this.transitioning || this.pendingTransition != -1 || this.busy) {
                return;
            }
            if (this.phase != 3) {
                this.currentScreen.keyReleased(keyCode);
            }
        } catch (Exception ex) {
        }
    }

    public final void showOverlay(boolean ready) {
        // Replaces any current overlay. While one exists, paint and keys go to it and screen
        // updates stop.
        this.overlay = null;
        this.overlay = new MenuOverlay(this, ready);
    }

    /**
     * Releases a held key so a screen does not stay in a pressed state while hidden, then pauses
     * unless keepRunningWhenHidden is set.
     */
    public final void hideNotify() {
        // Repeated calls do nothing until showNotify. During a transition only the visible flag
        // changes.
        if (!this.visible) {
            return;
        }
        this.visible = false;
        if (this.transitioning) {
            return;
        }
        if (this.lastKey != 0) {
            keyReleased(this.lastKey);
        }
        if (this.currentScreen != null) {
            this.currentScreen.hideNotify();
        }
        if (!this.keepRunningWhenHidden) {
            this.phase = 3;
            if (this.music != null) {
                this.music.pause();
            }
        }
    }

    public final void showNotify() {
        if (this.visible) {
            return;
        }
        this.visible = true;
        // phase is left as it is, so after a pause the prompt stays until a key press.
        this.lastKey = 0;
        if (this.transitioning) {
            return;
        }
        if (this.currentScreen != null) {
            this.currentScreen.showNotify();
        }
    }

    public final void setKeepRunningWhenHidden(boolean keepRunning) {
        if (this.keepRunningWhenHidden == keepRunning) {
            return;
        }
        this.keepRunningWhenHidden = keepRunning;
    }

    static BaseScreen setPendingScreen(GameCanvas canvas, BaseScreen screen) {
        canvas.pendingScreen = screen;
        return screen;
    }

    static BaseScreen getCurrentScreen(GameCanvas canvas) {
        return canvas.currentScreen;
    }

    /**
     * The value argument is ignored. This and the reset helpers for pendingTransition, loading and
     * tickCount always store and return the cleared value.
     */
    static boolean resetTransitioning(GameCanvas canvas, boolean value) {
        canvas.transitioning = false;
        return false;
    }

    static byte resetPendingTransition(GameCanvas canvas, byte value) {
        canvas.pendingTransition = -1;
        return -1;
    }

    static boolean resetLoading(GameCanvas canvas, boolean value) {
        canvas.loading = false;
        return false;
    }

    static boolean isRunning(GameCanvas canvas) {
        return canvas.running;
    }

    static boolean isLoading(GameCanvas canvas) {
        return canvas.loading;
    }

    static byte getPhase(GameCanvas canvas) {
        return canvas.phase;
    }

    static byte setPhase(GameCanvas canvas, byte phase) {
        canvas.phase = phase;
        return phase;
    }

    static boolean isVisible(GameCanvas canvas) {
        return canvas.visible;
    }

    static boolean isPainting(GameCanvas canvas) {
        return canvas.painting;
    }

    static boolean isTransitioning(GameCanvas canvas) {
        return canvas.transitioning;
    }

    static byte getPendingTransition(GameCanvas canvas) {
        return canvas.pendingTransition;
    }

    static void requestSwitch(GameCanvas canvas, byte target) {
        canvas.switchScreen(target);
    }

    static boolean setClearing(GameCanvas canvas, boolean clearing) {
        canvas.clearing = clearing;
        return clearing;
    }

    static long setTimeStamp(GameCanvas canvas, long timeStamp) {
        canvas.timeStamp = timeStamp;
        return timeStamp;
    }

    // per-frame update of the current screen or the overlay
    static void updateFrame(GameCanvas canvas) {
        try {
            if (canvas.currentScreen == null) {
                return;
            }
            if (canvas.phase == 3) {
                return;
            }
            if (canvas.transitioning) {
                return;
            }
            // An overlay close request from keyPressed takes effect here, on the next frame. The
            // screen is not updated while an overlay is open.
            if (canvas.overlay != null) {
                if (canvas.overlay.closeRequested) {
                    canvas.overlay = null;
                    return;
                }
            } else {
                canvas.currentScreen.update();
            }
        } catch (Exception ex) {
        }
    }

    static long nextTick(GameCanvas canvas) {
        // Returns the count from before the increment.
        return canvas.tickCount++;
    }

    static long getTimeStamp(GameCanvas canvas) {
        return canvas.timeStamp;
    }

    static long getElapsedTime(GameCanvas canvas) {
        return canvas.elapsedTime;
    }

    static long resetTickCount(GameCanvas canvas, long value) {
        canvas.tickCount = 0L;
        return 0L;
    }

    static long setElapsedTime(GameCanvas canvas, long elapsedTime) {
        canvas.elapsedTime = elapsedTime;
        return elapsedTime;
    }

    static byte nextFrameCounter(GameCanvas canvas) {
        // Post-increment on a byte, so the counter wraps from 127 to -128.
        return canvas.frameCounter++;
    }
}
