package unnamed;

/**
 * All values start at zero and index at -1; the owner argument is not kept.
 */
final class Cell {
    public int[] values = new int[10];
    public int count;
    public int index;
    public int flags;
    public Sprite tile;

    public Cell(EffectList owner) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        count = 0;
        index = -1;
        flags = 0;
        tile = null;
    }
}
