package unnamed;

public final class MoveRandomly extends Behavior {
    public MoveRandomly(ScriptScene scene) {
        super(scene);
    }

    /**
     * Alternates between moving in a random direction 0..3 and resting (direction 4), with a
     * random speed of 1..4 that is doubled while resting.
     */
    public final void moveStep(Creature c) {
        c.direction = (byte) (c.direction == 4 ? Util.random(4) : 4);
        c.moving = true;
        c.speed = (byte) (Util.random(4) + 1);
        if (c.direction == 4) {
            c.speed <<= 1;
            c.setState((byte) 0);
            return;
        }
        c.setDirection(c.direction);
        int d;
        if (c.direction != 1 && c.direction != 3) {
            int sign = c.direction == 0 ? -1 : 1;
            d = c.range - Math.abs(c.tileY + sign * c.speed - c.targetY);
        } else {
            int sign = c.direction == 1 ? 1 : -1;
            d = c.range - Math.abs(c.tileX + sign * c.speed - c.targetX);
        }
        // Cuts the speed so the step ends no further than range from the target on that axis.
        if (d < 0) {
            c.speed += d;
        }
        c.setState((byte) 1);
    }
}
