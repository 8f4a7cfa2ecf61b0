package unnamed;

public final class MoveRandomly extends Behavior {
    public MoveRandomly(ScriptScene scene) {
        super(scene);
    }

    /**
     * Alternates between moving in a random direction 0..3 and resting (direction 4), with a
     * random run of 1..4 tiles that is doubled while resting.
     */
    public final void moveStep(Creature c) {
        c.direction = (byte) (c.direction == 4 ? Util.random(4) : 4);
        c.moving = true;
        c.runLeft = (byte) (Util.random(4) + 1);
        if (c.direction == 4) {
            c.runLeft <<= 1;
            c.setState((byte) 0);
            return;
        }
        c.setDirection(c.direction);
        int slack;
        if (c.direction != 1 && c.direction != 3) {
            int sign = c.direction == 0 ? -1 : 1;
            slack = c.range - Math.abs(c.tileY + sign * c.runLeft - c.targetY);
        } else {
            int sign = c.direction == 1 ? 1 : -1;
            slack = c.range - Math.abs(c.tileX + sign * c.runLeft - c.targetX);
        }
        // Cuts the run so it ends no further than range from the target on that axis.
        if (slack < 0) {
            c.runLeft += slack;
        }
        c.setState((byte) 1);
    }
}
