package unnamed;

/**
 * Walks the actor's path, one step {dir, count} at a time: dir 0..3 walks count tiles (a blocked
 * step waits and retries), dir 4 rests count tile-times. At the end of the path the actor stands
 * and has arrived.
 */
public final class SerialBehavior extends Behavior {
    public SerialBehavior(ScriptScene owner) {
        super(owner);
    }

    public void moveStep(Creature c) {
        // A step still running keeps the actor moving; the next step is read only when runLeft is
        // 0.
        if (c.runLeft > 0) {
            c.moving = true;
            return;
        }
        String[] step = c.path == null ? null : (String[]) c.path.poll();
        if (step == null) {
            c.arrived = true;
            c.setState((byte) 0);
            return;
        }
        byte d = (byte) Util.parseInt(step[0]);
        c.setDirection(d);
        c.runLeft = (byte) Util.parseInt(step[1]);
        c.moving = true;
        // Only dirs 0..3 take the walking state; a rest keeps state 0 while moving is set.
        c.setState((byte) (d < 4 ? 1 : 0));
    }
}
