package unnamed;

import Engine.Midlet;

/** Rebuilds the game on its own thread, so the screen that asked for it can return first. */
final class RestartThread extends Thread {
    public final void run() {
        // Runs on its own thread so the screen that asked for the restart returns before the reset
        // runs.
        Midlet.gameCanvas.reset();
    }
}
