/*
 * A growable array used as a queue: add appends at index size, doubling the array when full, and
 * poll takes index 0 and shifts the rest down one, so entries stay in insertion order.
 */
package unnamed;

/** A first-in first-out list of objects: command queues and actor paths. */
public final class ByteTable {
    int size;
    private Object[] data;

    public ByteTable() {
        this(8);
    }

    public ByteTable(int capacity) {
        // A capacity of 0 or less becomes 1, so add's doubling never leaves a zero-length array.
        this.data = new Object[capacity > 0 ? capacity : 1];
    }

    public ByteTable(Object[] values) {
        this(values == null ? 1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            add(values[i]);
        }
    }

    public void add(Object value) {
        if (this.size == this.data.length) {
            Object[] grown = new Object[this.size * 2];
            System.arraycopy(this.data, 0, grown, 0, this.size);
            this.data = grown;
        }
        this.data[this.size++] = value;
    }

    /** Removes and returns the head, or null when empty. */
    public Object poll() {
        if (this.size == 0) {
            return null;
        }
        Object head = this.data[0];
        // With size 3, entries 1 and 2 move to slots 0 and 1, and the freed last slot is nulled.
        System.arraycopy(this.data, 1, this.data, 0, --this.size);
        this.data[this.size] = null;
        return head;
    }

    public Object peek() {
        return this.size == 0 ? null : this.data[0];
    }

    public Object get(int index) {
        return this.data[index];
    }

    public void clear() {
        for (int i = 0; i < this.size; i++) {
            this.data[i] = null;
        }
        this.size = 0;
    }
}
