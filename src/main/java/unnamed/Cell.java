package unnamed;

/**
 * All values start at zero and id at -1; the owner argument is not kept.
 */
final class Cell {
    public int[] values = new int[10];
    public int kind;
    public int id;
    public int frameCounter;
    public Sprite tile;

    public Cell(EffectList owner) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        kind = 0;
        id = -1;
        frameCounter = 0;
        tile = null;
    }
}
