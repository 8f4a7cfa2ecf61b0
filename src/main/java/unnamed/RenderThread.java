package unnamed;

/** Repaints the canvas about every 50 ms while it runs, is visible and is not already painting. */
final class RenderThread extends Thread {
    private final GameCanvas owner;

    RenderThread(GameCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        while (GameCanvas.isRunning(owner)) {
            if (GameCanvas.isVisible(owner) && !GameCanvas.isPainting(owner)) {
                owner.repaint();
                // serviceRepaints waits until the paint is done, so repaints do not pile up.
                owner.serviceRepaints();
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
    }
}
