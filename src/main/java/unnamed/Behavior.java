package unnamed;

/**
 * How an actor moves; one shared instance serves every actor that uses it ("still" is this class
 * itself). update runs the actor's current run, a tile (16 px, 4 px a frame) or a rest unit (as
 * long) at a time, and asks moveStep for the next run when the actor is idle.
 */
public class Behavior {
    ScriptScene owner;

    public Behavior(ScriptScene owner) {
        this.owner = owner;
    }

    public void update(Creature c) {
        if (c.hidden) {
            if (c.active) {
                c.active = false;
                c.detach();
            }
            return;
        }
        int d = c.direction;
        if (c.stepLeft == 0) {
            if (c.runLeft <= 0) {
                c.moving = false;
            }
            if (!c.moving) {
                moveStep(c);
            }
            d = c.direction;
            // A run cut to no tiles (moveStep's range limit) only turns the actor.
            if (!c.moving || c.runLeft <= 0) {
                return;
            }
            if (d < 4) {
                // A blocked run waits: moveStep may retry it or pick another.
                if (!c.canMove(d)) {
                    c.moving = false;
                    return;
                }
                // The old cell is unmarked and the new one marked before the pixels move, so
                // others see the tile taken at once.
                c.detach();
                // (2 - d) % 2 and (d - 1) % 2 give up (0,-1), right (1,0), down (0,1) and left
                // (-1,0).
                c.moveTo(c.tileX + (2 - d) % 2, c.tileY + (d - 1) % 2);
            }
            // A rest (d 4) also counts 16 pixels, so it lasts as long as a tile.
            c.stepLeft = 16;
        }
        // Four frames of 4 px finish a tile; runLeft drops only then.
        c.stepLeft -= 4;
        if (d < 4) {
            c.x += (2 - d) % 2 * 4;
            c.y += (d - 1) % 2 * 4;
        }
        if (c.stepLeft == 0) {
            c.runLeft--;
        }
    }

    /** Sets the next run (direction, runLeft, moving); the plain behaviour stands still. */
    public void moveStep(Creature c) {
        c.setState((byte) 0);
    }
}
