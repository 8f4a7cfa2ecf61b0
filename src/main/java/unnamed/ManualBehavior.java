package unnamed;

/**
 * The player: the arrow keys walk a tile per press or while held, fire talks to the actor on the
 * faced cell, the left soft key opens the status menu. A finished step runs the tile's trigger,
 * or else counts towards a random encounter.
 */
public final class ManualBehavior extends Behavior {
    public ManualBehavior(ScriptScene owner) {
        super(owner);
    }

    public void update(Creature c) {
        // The position before the step tells a finished tile from standing still.
        int x = c.x;
        int y = c.y;
        super.update(c);
        // Only on the frame a tile completes. A tile with a trigger does not count towards an
        // encounter, and a map without a monster table has none.
        if (c.stepLeft == 0 && (x != c.x || y != c.y) && !this.owner.triggerEvent(c.tileX, c.tileY)
                && this.owner.canvas.mapScreen.monsterTable != null) {
            this.owner.checkRandomEncounter();
        }
    }

    public void moveStep(Creature c) {
        byte walk = 0;
        if (this.owner.busyCount == 0 && !this.owner.textWindow.visible) {
            // Directions are tried from 0 up; the first key taken wins.
            for (byte d = 0; d < 4; d++) {
                if (KeyState.consumeKey(d, true)) {
                    // The facing turns even when the way is blocked.
                    c.setDirection(d);
                    if (c.canMove(d)) {
                        c.runLeft = 1;
                        c.moving = true;
                        walk = 1;
                    }
                    break;
                }
            }
            if (KeyState.consumeKey(4, false)) {
                int mark = c.cell(c.facing);
                // Marks from 10 up are actors, and mark - 10 is the actor's kind.
                if (mark >= 10) {
                    this.owner.talkTo(mark - 10, c.facing);
                    // A held fire key must not also page the text it opens.
                    KeyState.clearKeys();
                }
            } else if (KeyState.consumeKey(5, false) && this.owner.canvas.statusScreen.enabled) {
                this.owner.switchScene(1, 0);
            }
        }
        // Walking (1) only when a step started; a turn or a blocked key stands.
        c.setState(walk);
    }
}
