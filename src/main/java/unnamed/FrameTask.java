package unnamed;

import java.util.TimerTask;

/** The timer's per-frame tick: updates the canvas's current screen. */
final class FrameTask extends TimerTask {
    private final GameCanvas owner;

    FrameTask(GameCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        // Runs on the timer's thread, apart from RenderThread's painting.
        GameCanvas.updateFrame(owner);
    }
}
