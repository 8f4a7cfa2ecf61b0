package unnamed;

import java.util.Vector;

/**
 * The battle units in turn order. next() walks them round and round: after the last unit it
 * returns get(0) again, which starts a new round.
 */
public final class SpriteList {
    int count;
    private final Vector units = new Vector();
    private int cursor = -1;

    public Object get(int index) {
        return units.elementAt(index);
    }

    public void add(Object unit) {
        units.addElement(unit);
        // count is kept beside the vector; only add and clear change it. Adding does not move the
        // cursor.
        count++;
    }

    public void clear() {
        units.removeAllElements();
        count = 0;
        cursor = -1;
    }

    /** The unit after the last one returned; the first call returns get(0). */
    public Object next() {
        // The modulo wraps after the last unit. With count 0 it throws ArithmeticException.
        cursor = (cursor + 1) % count;
        return get(cursor);
    }
}
