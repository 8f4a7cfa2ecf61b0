/*
 * Builds and holds a list of Cell entries made from script arguments, each tagged with a kind and
 * an id. addEntry fills a Cell's values array according to the entry type and appends it to the
 * list. removeEntry and writeState scan the list in order, so when ids repeat the earliest entry
 * wins. writeState and readState move one Cell's values through data streams as a flag int
 * followed by every value. The current field is scratch space shared by all methods, and addEntry
 * and removeEntry leave it null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class EffectList {
    public GameCanvas host;
    Vector entries = new Vector();
    /**
     * Scratch reference reused by every method and cleared before and after each use, except that
     * writeState leaves it on the matching entry.
     */
    Cell current;
    /**
     * True only while removeEntry is running.
     */
    boolean busy = false;

    public EffectList(GameCanvas gc) {
        host = gc;
    }

    /**
     * Type 1 adds a still sprite, type 2 a sprite seen through a window, and type 3 an entry with
     * no sprite. Any other type, or a sprite that fails to load, adds nothing. For types 1 and 2
     * args[4] names the sprite and index becomes the id; for type 3 the id comes from x.
     */
    public final void addEntry(int type, int x, int y, int index, String[] args) {
        current = null;
        switch (type) {
            case 1: {
                Sprite sprite;
                if ((sprite = Resources.get("/s" + Util.parseInt(args[4]) + ".png")) == null) {
                    return;
                }
                // An x or y of -1 centers the sprite in the 176 by 208 area; a sprite 76 pixels
                // wide gets x = (176 - 76) / 2 = 50.
                if (x == -1) {
                    x = (176 - sprite.width()) / 2;
                }
                if (y == -1) {
                    y = (208 - sprite.height()) / 2;
                }
                current = null;
                current = new Cell(this);
                current.values[0] = x;
                current.values[1] = y;
                current.kind = 1;
                current.tile = sprite;
                current.id = index;
                break;
            }
            case 2: {
                Sprite sprite;
                if ((sprite = Resources.get("/s" + Util.parseInt(args[4]) + ".png")) == null) {
                    return;
                }
                int stepDelay = 0;
                int stepSize = 1;
                int windowW = Util.parseInt(args[6]);
                int windowH = Util.parseInt(args[7]);
                if (args.length >= 9) {
                    stepDelay = Util.parseInt(args[8]);
                }
                if (args.length >= 10) {
                    stepSize = Util.parseInt(args[9]);
                }
                if (args.length >= 11) {
                    Util.parseInt(args[10]);
                }
                // A window size of -1 means the sprite's full size, and the window is then clamped
                // to at most 176 by 208 further down.
                if (windowW == -1) {
                    windowW = sprite.width();
                }
                if (windowH == -1) {
                    windowH = sprite.height();
                }
                if (stepDelay == -1) {
                    stepDelay = 1;
                }
                if (stepSize == -1) {
                    stepSize = 1;
                }
                current = null;
                current = new Cell(this);
                current.values[0] = x;
                current.values[1] = y;
                current.values[2] = Util.parseInt(args[5]);
                current.values[3] = windowW > 176 ? 176 : windowW;
                current.values[4] = windowH > 208 ? 208 : windowH;
                // Modes 0 and 1 measure along the sprite's height, modes 2 and 3 along its width.
                // Modes 0 and 2 start at offset 0 and modes 1 and 3 start at the far end: a sprite
                // 300 pixels high with a 208 window starts mode 1 at 300 - 208 = 92. Other modes
                // leave values[5] and values[7] unset here.
                switch (current.values[2]) {
                    case 0:
                        current.values[5] = 0;
                        current.values[7] = sprite.height();
                        break;
                    case 1:
                        current.values[5] = sprite.height() - current.values[4];
                        current.values[7] = sprite.height();
                        break;
                    case 2:
                        current.values[5] = 0;
                        current.values[7] = sprite.width();
                        break;
                    case 3:
                        current.values[5] = sprite.width() - current.values[3];
                        current.values[7] = sprite.width();
                }
                current.values[6] = stepDelay;
                current.values[8] = stepSize;
                current.kind = 2;
                current.tile = sprite;
                current.id = index;
                // Centering uses the clamped window size rather than the sprite size, so it must
                // come after values[3] and values[4] are set.
                if (x == -1) {
                    current.values[0] = (176 - current.values[3]) / 2;
                }
                if (y == -1) {
                    current.values[1] = (208 - current.values[4]) / 2;
                }
                // Only type 2 entries raise these script counters, and removeEntry does not lower
                // them.
                host.script.busyCount++;
                host.script.blockCount++;
                break;
            }
            case 3: {
                current = null;
                current = new Cell(this);
                current.kind = 3;
                current.id = x;
                current.values[2] = y;
                current.values[4] = index;
                // values[0] starts 20 above the result of Util.random(index).
                current.values[0] = Util.random(current.values[4]) + 20;
            }
        }
        // Only reached when no early return happened; current is still null here for an
        // unrecognized type.
        if (current != null) {
            entries.addElement(current);
            current = null;
        }
    }

    /**
     * id -1 clears every entry. Any other id removes only the first entry whose id matches it.
     */
    public final void removeEntry(int id) {
        busy = true;
        if (id == -1) {
            entries.removeAllElements();
            current = null;
            busy = false;
        } else {
            // The loop stops at the first match, so removing several entries that share an id
            // takes one call per entry.
            int i = 0;
            while (i < entries.size()) {
                current = null;
                current = (Cell) entries.elementAt(i);
                if (current.id == id) {
                    entries.removeElementAt(i);
                    break;
                } else {
                    current = null;
                    i++;
                }
            }
            current = null;
            busy = false;
        }
    }

    /**
     * Clears every entry before reading, including when the flag is 0 or the read fails. On any
     * nonzero flag it reads one int per slot of a fresh Cell's values array and returns that array
     * without adding the Cell to entries. Any read error returns null.
     */
    public final int[] readState(DataInputStream ds) {
        try {
            entries.removeAllElements();
            if (ds.readInt() == 0) {
                return null;
            }
            current = null;
            current = new Cell(this);
            int i = 0;
            while (i < current.values.length) {
                current.values[i] = ds.readInt();
                i++;
            }
            return current.values;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves only the first entry whose id is 2147483646, in the same flag-then-values format
     * that readState reads. If no entry matches, only 0 is written.
     */
    public final void writeState(DataOutputStream ds) {
        try {
            current = null;
            int i = 0;
            while (i < entries.size()) {
                current = null;
                current = (Cell) entries.elementAt(i);
                if (current.id != 2147483646) {
                    current = null;
                    i++;
                } else {
                    break;
                }
            }
            // current is non-null here only when the loop broke on a match. Write errors are
            // ignored, so an exception partway through leaves a partial record in the stream.
            if (current != null) {
                ds.writeInt(1);
                i = 0;
                while (i < current.values.length) {
                    ds.writeInt(current.values[i]);
                    i++;
                }
            } else {
                ds.writeInt(0);
            }
        } catch (Exception exception) {
        }
    }
}
