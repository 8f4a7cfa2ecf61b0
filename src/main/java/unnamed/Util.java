package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The engine's static helpers and settings: text and widget drawing, colours and layout, script
 * text parsing, the data readers, the game database and its rules, saved settings and SMS billing.
 */
public final class Util {
    /** Text colour; the dialog's text and shadow colours. */
    public static int textColor = 0xFFFFFF;
    public static int[] textColors = {0xFFFFFF, 0x000000};
    /** The panel scheme: [0] border, [1] fill. Script op 45 sets entries; saves keep them. */
    public static int[] colors = {0xFFFFFF, 0x102060};
    /** List and shop panels use the same scheme. */
    public static int[] panelColor = colors;
    public static int highlightColor = 0x4060B0;
    public static int trackColor = 0x202040;
    public static int thumbColor = 0xA0B0FF;
    public static int scrollBorderColor = 0xFFFFFF;

    /** Dialog box: text margins left, right, top, bottom; height (of system_25). */
    public static int[] dialogMargins = {8, 8, 6, 6};
    public static int dialogHeight;
    /** Fixed-layout dialog: lines and position. */
    public static int dialogLines = 3;
    public static int dialogX = 2;
    public static int dialogY = 4;
    public static boolean dialogAtTop;
    public static byte textMode;
    public static Sprite dialogFrame;
    /** Frames a timed text stays when it names no duration. */
    public static int defaultDuration = 40;

    /** Battle layout: top of the unit columns, column x (-1 = default), middle-unit shift. */
    public static int battleLeft = 16;
    public static int enemyX = -1;
    public static int playerX = -1;
    public static int rowShift = 8;
    /** Chances in % of the party's and an enemy's escape. */
    public static int escapeChance = 50;
    public static int enemyFleeChance = 5;
    /** Above 0: a unit gets exp only of enemies within this many levels. */
    public static int expShareRange = 0;
    /** Battle portraits are /system/7_<id>.png. */
    public static boolean separatePortraits = true;
    public static boolean showHud = true;
    public static int iconWidth;
    /** The skill command's label. */
    public static String skillLabel = "技能";
    /** Title pointer position; 0 = the menu's own. */
    public static int cursorOffsetX;
    public static int cursorOffsetY;

    /** Loading spinner (system_18) frames, 0 = none, negative = spinner only. */
    public static int loadingFrames;
    public static Sprite loadingSprite;
    public static int digitFrames;
    public static Sprite digitSprite;
    /** The icons drawn above actors (system_10). */
    public static Sprite actorIcons;

    /** Map tint colour, alpha (0..16) and its step. */
    public static int[] tintColor = new int[3];
    public static int tintLevel;
    public static int tintStep;
    public static boolean tintDisabled;
    /** Random encounter countdown: random(encounterRandomSteps) + encounterMinSteps steps. */
    public static int encounterRandomSteps = 10;
    public static int encounterMinSteps = 5;
    /** Steps before encounters may start. */
    public static int encounterDelay;
    public static String playerAnim = "4*2*3";
    public static String previousAnim;
    public static int playerHeight = 24;
    /** Effect 6 instead of 0 before a scene change. */
    public static boolean altTransition;
    /** Music volume 0..10. */
    public static int volumeLevel = 5;

    /** Shop and list texts; only 14..18 are used. */
    public static String[] messages = {null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, "确定", "取消", "背包已满", "金钱不足", "空"};
    /** Battle texts; 0, 4 and 5 are unused. */
    public static String[] battleTexts = {null, "成功逃跑", "获得物品", "获得金钱", null, null, "升级了",
        "获得经验", "全军覆没", "技能被封", "没有", "没有可用目标", "逃跑失败"};

    /** The game database: per class {HP, MP} growth, 4 growths per class from class 1. */
    public static int[][] classStats;
    public static short[] growthTable;
    public static int maxLevel;
    /** Level rewards {id, 0 skill / 1 item, level, member}. */
    public static Vector levelRewards = new Vector();
    private static int[] expTable;

    /** SMS billing: on only when the descriptor names SMS-Billing-Code0. */
    public static boolean smsEnabled;
    /**
     * Stored raw after three ints in the settings record; loading reads exactly this many bytes
     * back.
     */
    public static byte[] smsPaid = new byte[10];
    public static int smsSent;
    public static int smsMax = 99;
    public static String smsMaxText;
    public static boolean showSmsMax;
    public static String smsNumber;
    public static String smsContent;
    public static int smsIntroIndex = -1;
    public static int smsTipIndex = -1;
    public static Image smsIcon;

    /** The stream the last openResource opened. */
    public static DataInputStream stream;
    private static final Random rnd = new Random();

    public static int textWidth(String s) {
        // Measured in smallFont, the font drawText uses, so widths match the drawn text.
        return GameCanvas.smallFont.stringWidth(s);
    }

    /** Draws s with its top-left at (x, y) in the small font and the current colour. */
    public static void drawText(Graphics g, String s, int x, int y) {
        g.setFont(GameCanvas.smallFont);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A panel filled with rgb (the top byte is ignored), bordered in colors[0]. */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int rgb) {
        panel(g, x, y, w, h, rgb, colors[0]);
    }

    /** A panel in a scheme: [0] border, [1] fill. */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int[] scheme) {
        panel(g, x, y, w, h, scheme[1], scheme[0]);
    }

    private static void panel(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // Width and height minus 1 keep the border inside the filled w x h area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** drawNumberAligned with no gap between digits. */
    public static void drawNumber(Graphics g, String key, int x, int y, int value, boolean qty, boolean leftAlign) {
        drawNumberAligned(g, key, x, y, value, qty, leftAlign, 0, false);
    }

    /**
     * Draws value with the digit frames 0-9 of sheet key, gap pixels apart; x is the right edge,
     * or the left edge when leftAlign. qty puts frame 10 (an 'x') first when the sheet has it.
     * The last argument is not used.
     */
    public static void drawNumberAligned(Graphics g, String key, int x, int y, int value, boolean qty,
            boolean leftAlign, int gap, boolean unused) {
        Sprite s = Resources.get(key);
        String digits = String.valueOf(value);
        // The mark is used only when the sheet has more than 10 frames.
        boolean mark = qty && s.columns * s.frameCount > 10;
        int step = s.width() + gap;
        if (!leftAlign) {
            // Total width is count * step - gap: 250 with 6-px digits and gap 1 is 3 * 7 - 1 = 20,
            // so drawing starts at x - 20.
            x -= (digits.length() + (mark ? 1 : 0)) * step - gap;
        }
        if (mark) {
            s.drawFrame(g, 10, x, y);
            x += step;
        }
        for (int i = 0; i < digits.length(); i++, x += step) {
            // A negative value's '-' gives frame -3, which draws nothing but keeps its slot.
            s.drawFrame(g, digits.charAt(i) - '0', x, y);
        }
    }

    /** Draws the item's icon (system_6); returns {width, height, width used by the icon}. */
    public static int[] drawItemIcon(Graphics g, int x, int y, UnitData item) {
        Sprite s = Resources.get("system_6");
        if (item.icon < 0 || s == null) {
            // Zeros, so callers leave no room for a missing icon.
            return new int[3];
        }
        s.drawFrame(g, item.icon, x, y);
        // The third value adds a 2-px gap after the icon.
        return new int[] {s.width(), s.height(), s.width() + 2};
    }

    /** Shows the selected entry's description in a panel at the screen bottom. */
    public static void drawHint(Graphics g, String text) {
        // A 20-px panel on the bottom edge of the 176 x 208 screen, with the text 3 px below its
        // top.
        fillPanel(g, 0, 208 - 20, 176, 20, colors);
        g.setColor(textColor);
        drawText(g, text, 4, 208 - 17);
    }

    /** Draws cursor frame (modulo the sheet's frames) with its bottom-left at (x, y). */
    public static void drawCursor(Graphics g, Sprite s, int frame, int x, int y) {
        // The frame wraps: 13 on a sheet of 12 frames draws frame 1.
        s.drawFrame(g, frame % (s.columns * s.frameCount), x, y - s.height());
    }

    /** A bar's length: full scaled by cur / max. */
    public static int barWidth(int cur, int max, int full) {
        // Integer division: 37 of 120 on a 50-px bar gives 15. A max of 0 or below gives 0.
        return max > 0 ? cur * full / max : 0;
    }

    /** Adds a menu entry per label; nextPages[i] (0 when null) is the page its pick opens. */
    public static void addItems(Vector menu, String[] labels, Object unused, int[] nextPages) {
        for (int i = 0; i < labels.length; i++) {
            UnitData d = new UnitData();
            d.name = labels[i];
            d.nextPage = nextPages == null ? 0 : nextPages[i];
            // -1 makes drawItemIcon draw nothing for plain entries.
            d.icon = -1;
            menu.addElement(d);
        }
    }

    public static int sign(int x) {
        return x < 0 ? -1 : x > 0 ? 1 : 0;
    }

    /** 0..n-1; 0 when n <= 0. */
    public static int random(int n) {
        return n > 0 ? rnd.nextInt(n) : 0;
    }

    /** -n..n. */
    public static int randomSigned(int n) {
        // For n 3 this is random(7) - 3, in -3..3. For n <= 0 it returns -n.
        return random(2 * n + 1) - n;
    }

    public static void log(String s) {
        System.out.println(s);
    }

    /** A decimal integer, maybe negative; throws NumberFormatException on anything else. */
    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    /** Splits s into commands at cmd and each command into words at arg: Object[] of String[]. */
    public static Object[] split(String s, char cmd, char arg) {
        // "a,b/c" with '/' and ',' gives {{"a", "b"}, {"c"}}.
        String[] parts = cut(s, cmd);
        Object[] out = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = cut(parts[i], arg);
        }
        return out;
    }

    private static String[] cut(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        // Empty fields are kept: "a,,b" gives "a", "" and "b". An empty string gives one empty
        // field, and the result is never empty.
        for (int i; (i = s.indexOf(sep, start)) >= 0; start = i + 1) {
            v.addElement(s.substring(start, i));
        }
        v.addElement(s.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** The text as a buffer to edit; null gives an empty one. */
    public static StringBuffer format(String s) {
        return new StringBuffer(s == null ? "" : s);
    }

    /** The integer (optional '-') that starts at pos; "" when no digits follow. */
    public static String readToken(String s, int pos) {
        // Results: "-" alone gives "", "x-12y" at 1 gives "-12", and a pos at or past the end
        // gives "".
        int end = pos < s.length() && s.charAt(pos) == '-' ? pos + 1 : pos;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end > pos && s.charAt(end - 1) != '-' ? s.substring(pos, end) : "";
    }

    /** Opens a whole resource file into stream. */
    public static void openResource(String name) {
        stream = new DataInputStream(Util.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name));
    }

    /**
     * Opens record index of a record file (an int count, count int offsets from the file start,
     * the records) and leaves stream at its start; a read failure is logged.
     */
    public static void openResource(String name, int index) {
        openResource(name);
        try {
            // This skips the count and the earlier offsets, then reads offset[index], which ends
            // at 8 + index * 4. The second skip lands on the record: index 2 with offset 100 skips
            // 12, reads, then skips 84.
            stream.skipBytes(4 + index * 4);
            stream.skipBytes(stream.readInt() - 8 - index * 4);
        } catch (IOException e) {
            log("openResource " + name + " " + e);
        }
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    /** A script string, split; null when empty. */
    public static Object[] readScript(DataInputStream in) throws IOException {
        String s = in.readUTF();
        // Commands split at '/', words at ','.
        return s.length() == 0 ? null : split(s, '/', ',');
    }

    /** A short count and the shorts; null when the count is 0. */
    public static short[] readShorts(DataInputStream in) throws IOException {
        // A negative count throws NegativeArraySizeException, which init's catch also takes.
        short[] a = new short[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readShort();
        }
        // A zero count gives null, not an empty array, so callers test for null.
        return a.length == 0 ? null : a;
    }

    /** An actor path: a script as a queue of steps; null when empty. */
    public static ByteTable readPath(DataInputStream in) throws IOException {
        Object[] steps = readScript(in);
        return steps == null ? null : new ByteTable(steps);
    }

    /** Adds a TriggerEntry per line "x:y;x:y=script" of s. */
    public static void parseTriggers(String s, Vector out) {
        String[] lines = cut(s, '\n');
        for (int i = 0; i < lines.length; i++) {
            // Lines without '=' are skipped. A tile without ':' or with a non-number throws here,
            // to the caller.
            int eq = lines[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String[] tiles = cut(lines[i].substring(0, eq), ';');
            Object[] points = new Object[tiles.length];
            for (int j = 0; j < tiles.length; j++) {
                String[] xy = cut(tiles[j], ':');
                // "3:7" becomes {3, 7}.
                points[j] = new short[] {(short) parseInt(xy[0]), (short) parseInt(xy[1])};
            }
            // "3:7;4:7=a,1/b" gives two points and the script {{"a", "1"}, {"b"}}.
            out.addElement(new TriggerEntry(points, split(lines[i].substring(eq + 1), '/', ',')));
        }
    }

    /**
     * Loads the game database /data.bin at each start of the script scene, so a new game begins
     * with the shipped definitions: items, unit templates, class stats, growth,
     * max level, the experience table and level rewards. Turns SMS billing on when the
     * descriptor names a billing code.
     */
    public static void init(boolean unused, GameCanvas canvas, int unused2) {
        // Read before the data, so billing is set even when loading fails.
        smsEnabled = Midlet.getProperty("SMS-Billing-Code0") != null;
        try {
            // The reads must keep the file's order: items, templates, classes, growth, max level,
            // exp table, rewards.
            DataInputStream in = new DataInputStream(Util.class.getResourceAsStream("/data.bin"));
            for (int n = in.readShort(); n > 0; n--) {
                UnitData d = new UnitData();
                d.id = in.readShort();
                d.name = in.readUTF();
                d.description = in.readUTF();
                d.type = in.readByte();
                d.price = in.readInt();
                d.icon = in.readShort();
                d.altIconId = in.readShort();
                d.cost = in.readByte();
                d.stats = readShorts(in);
                d.requirements = readShorts(in);
                d.triggers = readShorts(in);
                Resources.items.put(new Integer(d.id), d);
            }
            for (int n = in.readShort(); n > 0; n--) {
                UnitTemplate t = new UnitTemplate();
                t.id = in.readShort();
                t.name = in.readUTF();
                t.sprite = in.readUTF();
                t.classId = in.readByte();
                t.stats = readShorts(in);
                t.values = readShorts(in);
                t.skills = readShorts(in);
                t.drops = readShorts(in);
                Resources.templates.put(new Integer(t.id), t);
            }
            int[][] classes = new int[in.readByte()][2];
            for (int i = 0; i < classes.length; i++) {
                classes[i][0] = in.readShort();
                classes[i][1] = in.readShort();
            }
            growthTable = readShorts(in);
            maxLevel = in.readShort();
            expTable = new int[in.readShort()];
            for (int i = 0; i < expTable.length; i++) {
                expTable[i] = in.readInt();
            }
            // Cleared first, so a repeated init does not add the rewards twice.
            levelRewards.removeAllElements();
            for (int n = in.readShort(); n > 0; n--) {
                levelRewards.addElement(new int[] {in.readShort(), in.readShort(), in.readShort(), in.readShort()});
            }
            in.close();
            // Set only after the whole file is read, so a failure keeps the old class table while
            // the fields read before the failure are already replaced.
            classStats = classes;
        } catch (Exception e) {
            log("init " + e);
        }
    }

    /** The experience needed to reach level n (the table clamped at its ends). */
    public static int expForLevel(int n) {
        // n below 0 reads entry 0, n past the end reads the last entry. An empty table throws
        // ArrayIndexOutOfBoundsException.
        return expTable[Math.max(0, Math.min(n, expTable.length - 1))];
    }

    /** Exp c still needs for the next level; <= 0 means a level-up is due. */
    public static int expToNextLevel(Combatant c) {
        int level = c.stat(0, 0);
        // Stat 1 counts exp from the start of the level. With table 0, 100, 250, level 1 and 40
        // exp, the result is 250 - 100 - 40 = 110.
        return expForLevel(level + 1) - expForLevel(level) - c.stat(1, 0);
    }

    /** Loads (false) or saves (true) volume and SMS counts in the record store "settings". */
    public static void syncSettings(boolean save) {
        try {
            // The store is created when absent. The first save adds record 1; later saves
            // overwrite it.
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Layout: volume, smsMax, smsSent as ints, then the smsPaid bytes, 22 in all.
                // Loading reads them in this order.
                out.writeInt(volumeLevel);
                out.writeInt(smsMax);
                out.writeInt(smsSent);
                out.write(smsPaid);
                byte[] b = bytes.toByteArray();
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(b, 0, b.length);
                } else {
                    rs.setRecord(1, b, 0, b.length);
                }
            } else if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                volumeLevel = in.readInt();
                smsMax = in.readInt();
                smsSent = in.readInt();
                // A shorter record throws EOFException, which is logged; the fields read before it
                // keep their new values.
                in.readFully(smsPaid);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            log("settings " + e);
        }
    }

    /** Saves the SMS state (with the other settings) when save. */
    public static void saveSms(boolean save) {
        syncSettings(save);
    }

    /** Script op 86: sets the music volume (0..10, used from the next start); save saves it. */
    public static void setVolume(boolean save, int volume, int unused) {
        // Clamped: 15 gives 10, -3 gives 0.
        volumeLevel = Math.max(0, Math.min(10, volume));
        if (save) {
            syncSettings(true);
        }
    }

    /** Stores field index (or the last) of a comma-separated config in smsNumber. */
    public static void parseSmsConfig(String s, int index) {
        String[] f = cut(s, ',');
        // An index past the end takes the last field: index 5 of "a,b" gives "b".
        smsNumber = f[Math.min(index, f.length - 1)];
    }

    /** A billing code "number,content" into smsNumber and smsContent. */
    public static void parseBillingCode(String code) {
        int comma = code.indexOf(',');
        // The code must hold a comma; without one substring throws
        // StringIndexOutOfBoundsException.
        smsNumber = code.substring(0, comma);
        smsContent = code.substring(comma + 1);
    }

    /**
     * Sends a text SMS through the Wireless Messaging API; counts and saves a sent one. Any
     * failure (here: no sms protocol exists) returns false.
     */
    public static boolean sendSms(String content, String number) {
        try {
            // The number is the address of a Wireless Messaging API sms connection.
            MessageConnection c = (MessageConnection) Connector.open("sms://" + number);
            TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(content);
            c.send(m);
            c.close();
            // Counted and saved only after send returns.
            smsSent++;
            // Turns on once the sent count reaches smsMax, 99 unless the settings record holds
            // another value.
            showSmsMax = smsSent >= smsMax;
            saveSms(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends the paid SMS of cheat n (SMS-Cheat-Code<n>); true only when it was sent. */
    public static boolean canActThisTurn(int n) {
        // For n 2 the property is "SMS-Cheat-Code2".
        String code = Midlet.getProperty("SMS-Cheat-Code" + n);
        if (code == null) {
            return false;
        }
        parseBillingCode(code);
        // format maps a null to an empty string.
        return sendSms(format(smsContent).toString(), format(smsNumber).toString());
    }
}
