package unnamed;

import static org.junit.Assert.assertTrue;

import Engine.Midlet;

/**
 * Runs the game in MicroEmulator's headless device, in this JVM, and plays it through the
 * canvas's key events the way a player does.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Check {
        boolean ok();
    }

    private GameDriver() {
    }

    /** Starts the MIDlet once, after MicroEmulator's options, and waits for the title scene. */
    static synchronized void start(String... options) {
        if (Midlet.gameCanvas == null) {
            String[] args = {"--usesystemclassloader", "--resizableDevice", "176", "208"};
            String[] all = java.util.Arrays.copyOf(args, args.length + options.length + 1);
            System.arraycopy(options, 0, all, args.length, options.length);
            all[all.length - 1] = "Engine.Midlet";
            org.microemu.app.Headless.main(all);
            waitFor("the title", () -> script() != null && script().activeSceneId == 0);
        }
    }

    /** Has the host end the running MIDlet and start it afresh, on the same record store. */
    static void restart() {
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    static GameCanvas canvas() {
        return Midlet.gameCanvas;
    }

    static ScriptScene script() {
        return Midlet.gameCanvas == null ? null : ((BaseCanvas) Midlet.gameCanvas).script;
    }

    static MapScreen map() {
        return ((BaseCanvas) Midlet.gameCanvas).mapScreen;
    }

    static Creature player() {
        return map().findActor(0);
    }

    static void frames(int n) {
        try {
            Thread.sleep(50L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, Check check) {
        for (int i = 0; i < 200; i++) {
            if (check.ok()) {
                return;
            }
            frames(1);
        }
        assertTrue("timed out waiting for " + what, check.ok());
    }

    /** Holds a key for a few frames, as a thumb does, once the canvas takes keys. */
    static void press(int key) {
        GameCanvas canvas = canvas();
        waitFor("the canvas to take keys", () -> !GameCanvas.isLoading(canvas) && !GameCanvas.isTransitioning(canvas));
        canvas.keyPressed(key);
        frames(3);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Presses a key until it takes effect: a menu that is still opening lets presses go by. */
    static void pressUntil(String what, int key, Check check) {
        for (int i = 0; i < 20 && !check.ok(); i++) {
            press(key);
        }
        waitFor(what, check);
    }

    /** Waits until the script has nothing running or queued. */
    static void idle() {
        waitFor("the script to settle", () -> script().busyCount == 0 && script().textWindow.isDone() && script().delayFrames == 0);
        frames(2);
    }

    /** Closes every text window the script opens until it settles. */
    static void skipTexts() {
        for (int i = 0; i < 40 && !(script().busyCount == 0 && script().textWindow.isDone()); i++) {
            if (!script().textWindow.isDone()) {
                press(FIRE);
            } else {
                frames(2);
            }
        }
        idle();
    }

    /** Restarts the game through its own reset and picks the first title entry. */
    static void newGame() {
        start();
        // A paused canvas skips its frame tick, so no update of the old game runs into the reset.
        byte phase = GameCanvas.getPhase(canvas());
        GameCanvas.setPhase(canvas(), (byte) 3);
        frames(4);
        canvas().reset();
        GameCanvas.setPhase(canvas(), phase);
        waitFor("the title", () -> script() != null && script().activeSceneId == 0 && script().textWindow != null);
        frames(4);
        press(FIRE);
        waitFor("the village", () -> script().activeSceneId == 4 && player() != null);
        skipTexts();
    }

    /** Puts the player on a tile the way the script's move command does. */
    static void placePlayer(int tileX, int tileY, int dir) {
        Creature p = player();
        p.detach();
        p.x = tileX << 4;
        p.y = tileY << 4;
        p.placeActor(p);
        p.setDirection((byte) dir);
        frames(2);
    }

    static Combatant hero() {
        return (Combatant) script().partyMembers.elementAt(0);
    }

    /** Starts a battle that no side can run from and waits for the hero's turn. */
    static void fight(String monsters) {
        run("fight,0,1,2," + monsters);
        waitFor("the hero's turn", () -> script().activeSceneId == 3 && hero().acting);
        frames(2);
    }

    /** Picks the first entry of every menu (attack the first monster) until the battle ends. */
    static void fightToTheEnd() {
        for (int i = 0; i < 60 && script().activeSceneId != 4; i++) {
            press(FIRE);
        }
    }

    /** Talks to the village's shopkeeper and buys his first item for 10 coins. */
    static void buyFromTheShopkeeper() {
        placePlayer(3, 4, 0);
        press(FIRE);
        waitFor("the shopkeeper", () -> script().textWindow.visible);
        press(FIRE);
        waitFor("buy or sell", () -> script().textWindow.choices != null);
        pressUntil("the shop", FIRE, () -> script().activeSceneId == 2);
        pressUntil("the purchase", FIRE, () -> script().coins == 90);
        pressUntil("the map", SOFT_RIGHT, () -> script().activeSceneId == 4);
    }

    /** Queues script commands as the game's scripts do. */
    static void run(String script) {
        script().enqueueCommands(Util.split(script, '/', ','), false);
    }
}
