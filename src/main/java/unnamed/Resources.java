package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The image cache and the game database: item and skill definitions (with the owned counts
 * stock and sold), unit templates, event scripts, actor animations and behaviours.
 * An image key that starts with '/' is a path (".png" added when it has no dot); otherwise the
 * first '_' is a folder: system_7_4 is /system/7_4.png.
 */
public final class Resources {
    /** UnitData by new Integer(id); filled by Util.init. */
    static Hashtable items = new Hashtable();
    /** UnitTemplate by new Integer(id); filled by Util.init. */
    static Hashtable templates = new Hashtable();
    private static Hashtable images = new Hashtable();
    private static Hashtable animations = new Hashtable();
    private static Hashtable behaviors = new Hashtable();
    private static Object[] events;

    /** The cached sprite, or null. */
    public static Sprite get(String key) {
        return (Sprite) images.get(key);
    }

    /** The image of a key not cached yet, or null. */
    private static Image read(String key) {
        // A cached key gives null, so a loaded sprite is never replaced or reread.
        if (get(key) != null) {
            return null;
        }
        int i = key.indexOf('_');
        // A path with a dot keeps it: "/a/b.png" as is, "/a/b" becomes "/a/b.png".
        return GameCanvas.loadImage(key.charAt(0) == '/' ? (key.indexOf('.') < 0 ? key + ".png" : key)
                : '/' + key.substring(0, i) + '/' + key.substring(i + 1) + ".png");
    }

    public static void loadImage(String key) {
        putImage(read(key), key);
    }

    /** frames > 0: a row of frames; frames < 0: |frames| frames stacked vertically. */
    public static void loadSprite(String key, int frames) {
        Image img = read(key);
        if (img != null) {
            // A key already cached keeps its first frame layout.
            images.put(key, new Sprite(img, frames));
        }
    }

    public static void loadSprite(String key, int frameW, int frameH) {
        Image img = read(key);
        if (img != null) {
            images.put(key, new Sprite(img, frameW, frameH));
        }
    }

    /** Caches img as a one-frame sprite; a null image caches nothing. */
    public static void putImage(Image img, String key) {
        if (img != null) {
            images.put(key, new Sprite(img, 1));
        }
    }

    public static void release(String key) {
        if (key != null) {
            images.remove(key);
        }
    }

    public static UnitData getItem(int id) {
        // Hashtable matches Integer keys by equals, so a new Integer finds the stored entry.
        return (UnitData) items.get(new Integer(id));
    }

    public static UnitTemplate getTemplate(int id) {
        return (UnitTemplate) templates.get(new Integer(id));
    }

    /** The template whose name "$$id" in a text stands for. */
    public static UnitTemplate getNameEntry(int id) {
        return getTemplate(id);
    }

    /**
     * Adds n of the item (n < 0 removes, n == 0 removes it entirely); true when it could not add:
     * an unknown id, or more than 99.
     */
    public static boolean addItem(int id, int n) {
        UnitData d = getItem(id);
        // Checked first, even for removal: adding 5 to 97 fails and changes nothing.
        if (d == null || d.stock + n > 99) {
            return true;
        }
        if (n == 0) {
            // Clears the in-use count as well.
            d.stock = d.inUse = 0;
        } else {
            // Removing more than owned leaves 0, never a negative count.
            d.stock = Math.max(0, d.stock + n);
        }
        return false;
    }

    /** Fills out with the definitions of the ids (0 = an empty slot), each opening page. */
    public static void fill(short[] ids, Vector out, int page) {
        out.removeAllElements();
        for (int i = 0; i < ids.length; i++) {
            // Zero ids are skipped, so out may be shorter than ids.
            if (ids[i] != 0) {
                add(out, getItem(ids[i]), page);
            }
        }
    }

    /** Fills out with the owned items whose type is in kinds, in kinds order, each opening page. */
    public static void fillAll(short[] kinds, Vector out, int page) {
        out.removeAllElements();
        for (int k = 0; k < kinds.length; k++) {
            for (Enumeration e = items.elements(); e.hasMoreElements();) {
                UnitData d = (UnitData) e.nextElement();
                // Unowned items are left out; within one kind the order is the Hashtable's.
                if (d.stock > 0 && d.type == kinds[k]) {
                    add(out, d, page);
                }
            }
        }
    }

    private static void add(Vector out, UnitData d, int page) {
        // nextPage lives on the shared definition, so the latest fill decides where picking it
        // leads in every list.
        d.nextPage = page;
        out.addElement(d);
    }

    /** The owned counts of every item. */
    public static void saveItems(DataOutputStream out) throws IOException {
        save(out, false);
    }

    public static void loadItems(DataInputStream in) throws IOException {
        load(in, false);
    }

    /** Each item's type, price and stats (script edits). */
    public static void saveVariables(DataOutputStream out) throws IOException {
        save(out, true);
    }

    public static void loadVariables(DataInputStream in) throws IOException {
        load(in, true);
    }

    private static void save(DataOutputStream out, boolean edits) throws IOException {
        // Tells load how many records follow.
        out.writeInt(items.size());
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            UnitData d = (UnitData) e.nextElement();
            // load finds each definition by this id, so the record order need not match.
            out.writeShort(d.id);
            if (edits) {
                out.writeByte(d.type);
                out.writeInt(d.price);
                writeShorts(out, d.stats);
            } else {
                // Only owned and in-use counts; the definitions come from Util.init.
                out.writeShort(d.stock);
                out.writeShort(d.inUse);
            }
        }
    }

    private static void load(DataInputStream in, boolean edits) throws IOException {
        // edits must match the save that wrote the stream, as the two record layouts differ.
        for (int n = in.readInt(); n > 0; n--) {
            UnitData d = getItem(in.readShort());
            if (edits) {
                d.type = in.readByte();
                d.price = in.readInt();
                d.stats = Util.readShorts(in);
            } else {
                d.stock = in.readShort();
                d.inUse = in.readShort();
            }
        }
    }

    /** Writes a count and the shorts; null is a count of 0 (Util.readShorts reads it back). */
    static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        out.writeShort(a == null ? 0 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    /** Reads /event.bin: int count, count int offsets, then one script string per record. */
    public static void loadEvents(DataInputStream in) throws IOException {
        events = new Object[in.readInt()];
        // The offsets are skipped because the records are read in file order.
        in.skipBytes(events.length * 4);
        for (int i = 0; i < events.length; i++) {
            events[i] = Util.split(in.readUTF(), '/', ',');
        }
    }

    public static Object[] getEvent(int i) {
        return (Object[]) events[i];
    }

    public static void putAnimation(String key, ActorAnimation a) {
        animations.put(key, a);
    }

    public static ActorAnimation getAnimation(String key) {
        return (ActorAnimation) animations.get(key);
    }

    public static void putBehavior(String key, Behavior b) {
        behaviors.put(key, b);
    }

    public static Behavior getBehavior(String key) {
        return (Behavior) behaviors.get(key);
    }
}
