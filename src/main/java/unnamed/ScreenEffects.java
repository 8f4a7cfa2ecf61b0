package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen transitions, flashes, the map tint and the "list" window. A running effect holds one
 * busy count of the script. Kinds: 0 closes an iris on (a, b) and 6 fades out (both leave the
 * screen black until the next effect), 8 fades in, 2 flickers white, 1, 3, 4 and 5 flash white,
 * each over 8 frames; 7 steps Util.tintLevel to a every b frames; 20 shows the list of args.
 */
public final class ScreenEffects {
    /** Written by the "settings" command; nothing reads it. */
    public static int[] settings = {0, 7, -1, -1, -1, -1, -1};
    private GameCanvas canvas;
    private int code = -1;
    private int a;
    private int b;
    private int frame;
    private boolean dark;
    private int listKind;
    private ListMenu list;

    public ScreenEffects(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** For kind 20, args = {"list", kind, title, id, count, id, count...}: the items by id. */
    public void start(int kind, int a, int b, String[] args) {
        this.code = kind;
        this.a = a;
        this.b = b;
        this.frame = 0;
        this.dark = false;
        // Each start takes one busy count and end() returns one, so the script waits until the
        // effect ends.
        this.canvas.script.busyCount++;
        if (kind == 7) {
            this.canvas.mapScreen.tinted = true;
        }
        if (kind == 20) {
            this.listKind = Util.parseInt(args[1]);
            Vector items = new Vector();
            // Id and count pairs start at index 3; an id with no count after it shows 1.
            for (int i = 3; i < args.length; i += 2) {
                UnitData item = Resources.getItem(Util.parseInt(args[i]));
                // The count beside each id is the number the list shows for the item.
                item.iconId = i + 1 < args.length ? Util.parseInt(args[i + 1]) : 1;
                items.addElement(item);
            }
            this.list = new ListMenu();
            this.list.setItems(items);
            this.list.title = args[2];
            this.list.hasHeader = true;
        }
    }

    public void update() {
        if (this.code == 20) {
            // A result of 2 or more closes the list and ends the effect.
            if (this.list.handleKeys() >= 2) {
                this.list = null;
                end();
            }
        } else if (this.code == 7) {
            // Kind 7 moves tintLevel one step toward a every b frames: from 0 to a = 4 with b = 3
            // takes 12 frames.
            if (++this.frame >= this.b) {
                this.frame = 0;
                Util.tintLevel += Util.sign(this.a - Util.tintLevel);
            }
            // This is checked every frame, so a tint already at a ends on the first update.
            if (Util.tintLevel == this.a) {
                end();
            }
        } else if (this.code >= 0 && ++this.frame > 8) {
            // Set at each end, so any later kind clears the black that 0 and 6 leave.
            this.dark = this.code == 0 || this.code == 6;
            end();
        }
    }

    private void end() {
        this.code = -1;
        this.canvas.script.busyCount--;
    }

    public void paint(Graphics g) {
        // The clip is reset to the whole 176 x 208 screen.
        g.setClip(0, 0, 176, 208);
        // Frames 0..8 give levels 0..16. Kind 6 darkens as level rises; kind 8 and the flashes
        // fade as 16 - level falls.
        int level = this.frame * 2;
        g.setColor(0xFFFFFF);
        switch (this.code) {
            case -1:
                if (this.dark) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                }
                break;
            case 0:
                // The iris half-size r falls from 200 at frame 0 to 0 at frame 8. Everything
                // outside the square of half-side r around (a, b) is black, and rectangles with
                // negative size draw nothing.
                int r = (8 - this.frame) * 25;
                g.setColor(0);
                g.fillRect(0, 0, 176, this.b - r);
                g.fillRect(0, this.b + r, 176, 208);
                g.fillRect(0, 0, this.a - r, 208);
                g.fillRect(this.a + r, 0, 176, 208);
                break;
            case 6:
                g.setColor(0);
                DrawUtil.fillQuad(g, 0, 0, 176, 208, level);
                break;
            case 8:
                g.setColor(0);
                DrawUtil.fillQuad(g, 0, 0, 176, 208, 16 - level);
                break;
            case 2:
                // This alternates 0 and 12 every frame, which gives the flicker.
                DrawUtil.fillQuad(g, 0, 0, 176, 208, (this.frame & 1) * 12);
                break;
            case 7:
                break;
            case 20:
                this.list.paint(this.canvas.mapScreen, g, 0, -1, -1, 120, -1);
                break;
            default:
                DrawUtil.fillQuad(g, 0, 0, 176, 208, 16 - level);
        }
    }

    /** The running kind, -1 when none. */
    public int getCode() {
        return this.code;
    }

    /** The kind of the running list. */
    public int getKind() {
        return this.listKind;
    }

    /**
     * Null before any list starts and again once the list closes.
     */
    public Object getList() {
        return this.list;
    }
}
