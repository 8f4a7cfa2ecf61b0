package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or a monster, built from its template, and its state as a battle unit.
 * stat(a, b): 0 level, 1 exp (a monster's: the exp it yields), 2 max HP, 3 HP, 4 max MP, 5 MP,
 * 6 attack, 7 defence, 8 magic, 9 speed, 11 gold yield; b is 3 with the maxima and else 0.
 * Battle poses: 0 idle, 4 hit, 6 down. Action types: 1 attack, 2 skill, 3 item, 4 wait,
 * 5/6 step, 7 knock-back, 8 hop, 9 flee.
 */
public final class Combatant {
    /** Knock-back offsets of action 7 by frame. */
    static final int[] frameSteps = {0, 3, 2, -1, -2, -2};

    public int id;
    int templateId;
    int classId;
    /** The battle sprite key: a player's has 7 frames, a monster's 1. */
    String name;
    String displayName;
    String portraitName;
    private short[] values;
    short[] skills;
    /** Drops: item id, chance % pairs. */
    short[] drops;
    /** Status: [11] < 0 skips turns, [12] < 0 seals skills, [50]/[51] the exp/gold rate flags. */
    short[] stats = new short[52];
    public int state;
    public boolean dead;

    boolean isEnemy;
    boolean active;
    boolean removed;
    boolean counted;
    boolean acting;
    boolean highlighted;
    boolean hidden;
    boolean visibleFlag;
    boolean leveledUp;
    boolean actionDone;
    private boolean turnFlag;
    int unitIndex;
    /** Centre x and bottom edge y. */
    int posX;
    int posY;
    int pose;
    int mode;
    int skillCursor;
    Sprite sprite;

    boolean hasAction;
    int actionType;
    int actionParam;
    Vector actionTargets = new Vector();
    int frameCounter;
    private int nextType;
    private int nextParam;
    int[] pathXs = new int[8];
    int[] pathYs = new int[8];
    int pathLength;

    public Combatant(int id, boolean isEnemy) {
        UnitTemplate t = Resources.getTemplate(id);
        this.id = templateId = id;
        this.isEnemy = isEnemy;
        displayName = t.name;
        name = t.sprite;
        classId = t.classId;
        // Copies keep changes off the shared template. values has at least the 12 stat slots;
        // skills has at least 8 slots for a player and 1 for a monster.
        values = copy(t.values, 12);
        skills = copy(t.skills, isEnemy ? 1 : 8);
        drops = t.drops;
    }

    /**
     * Zero-padded up to min; a null source gives min zeros.
     */
    private static short[] copy(short[] source, int min) {
        int n = source == null ? 0 : source.length;
        short[] result = new short[Math.max(n, min)];
        if (n > 0) {
            System.arraycopy(source, 0, result, 0, n);
        }
        return result;
    }

    public short stat(int index, int b) {
        return values[index];
    }

    /** Sets (absolute) or adds value; HP and MP stay within 0..max, and HP 0 is death. */
    public void setStat(int index, int b, int value, boolean absolute) {
        if (!absolute) {
            value += values[index];
        }
        if (index == 3 || index == 5) {
            // Clamps against the maximum one index below: HP 3 against 2, MP 5 against 4. HP 40 of
            // max 50 plus 30 gives 50.
            value = Math.max(0, Math.min(value, values[index - 1]));
        }
        values[index] = (short) value;
        if (index == 3) {
            // Only HP sets dead, and any HP above 0 clears it.
            dead = value == 0;
        }
    }

    /** The caller writes the id first. */
    public void save(DataOutputStream out) throws IOException {
        // The order must match load: values, skills, dead, state.
        Resources.writeShorts(out, values);
        Resources.writeShorts(out, skills);
        out.writeBoolean(dead);
        out.writeInt(state);
    }

    public void load(DataInputStream in) throws IOException {
        // The saved lengths replace those copied from the template.
        values = Util.readShorts(in);
        skills = Util.readShorts(in);
        dead = in.readBoolean();
        state = in.readInt();
    }

    /** Marks one of the item in use (or no longer in use). */
    public void equip(UnitData item, boolean on) {
        // A count, not a flag, so one item may be in use by several units.
        item.inUse += on ? 1 : -1;
    }

    void setActive(boolean on) {
        turnFlag = on;
    }

    /** Queues an action; finish() starts it. */
    void setAction(int type, int param, int unused, int unused2) {
        nextType = type;
        nextParam = param;
    }

    /** Starts the queued action and returns true, or ends the current one and returns false. */
    boolean finish() {
        // Any nonzero type is an action; 0 means nothing queued.
        hasAction = nextType != 0;
        if (hasAction) {
            actionType = nextType;
            actionParam = nextParam;
            nextType = 0;
            // Each action counts frames from 0; strike hits on frame 4.
            frameCounter = 0;
        }
        return hasAction;
    }

    /**
     * Queues action type with param on the targets: -1 all players, -2 all enemies (those whose
     * dead flag is deadTargets), else the unit of that index.
     */
    void startAction(int type, SpriteList list, int target, boolean deadTargets, int param) {
        // The list is rebuilt on each call, so the previous action's targets are dropped.
        actionTargets.removeAllElements();
        for (int i = 0; i < list.count; i++) {
            Combatant c = (Combatant) list.get(i);
            // An index matches unitIndex whatever the side or state; only -1 and -2 check dead and
            // removed.
            if (target >= 0 ? c.unitIndex == target : c.isEnemy == (target == -2) && c.dead == deadTargets && !c.removed) {
                actionTargets.addElement(c);
            }
        }
        setAction(type, param, 0, 0);
    }

    /** A frame of an attack; true when done. */
    boolean attackFrame(Vector targets) {
        return strike(targets, -1);
    }

    /** A frame of a skill: it costs stats[2] MP, its power is stats[0] + magic; true when done. */
    boolean skillFrame(Vector targets, UnitData skill) {
        if (frameCounter == 4) {
            // The cost is paid once, on the hit frame.
            setStat(5, 0, -skill.stats[2], false);
        }
        return strike(targets, skill.stats[0] + stat(8, 0));
    }

    /** A frame of an item use: one is used up, its power is stats[0]; true when done. */
    boolean itemFrame(Vector targets, UnitData item) {
        if (frameCounter == 4) {
            Resources.addItem(item.id, -1);
        }
        return strike(targets, item.stats[0]);
    }

    /**
     * Steps forward on frames 1-3 and back on 5-7; on frame 4 it heals the own side by power and
     * hurts the other (an attack, power < 0: attack - defence / 2, at least 1), whose units get
     * knocked back.
     */
    private boolean strike(Vector targets, int power) {
        int f = frameCounter;
        pose = 0;
        if (f > 0 && f < 8 && f != 4) {
            // A player moves left on frames 1-3 and right on 5-7, a monster the other way. 12 px
            // out and 12 back returns it to the start.
            posX += (f < 4) == isEnemy ? 4 : -4;
        }
        for (int i = 0; f == 4 && i < targets.size(); i++) {
            Combatant c = (Combatant) targets.elementAt(i);
            // Power >= 0 heals the own side; an attack (power < 0) hurts whoever it targets.
            if (power >= 0 && c.isEnemy == isEnemy) {
                c.setStat(3, 0, power, false);
            } else {
                // Attack 20 against defence 10 deals 20 - 5 = 15; even a high defence takes 1.
                c.setStat(3, 0, power < 0 ? -Math.max(1, stat(6, 0) - c.stat(7, 0) / 2) : -power, false);
                // Each damaged unit queues a knock-back for its own finish() to start.
                c.setAction(7, 0, 0, 0);
            }
        }
        // Frames 0-7 play; true from frame 8 on.
        return f > 7;
    }

    /** Fills pathXs/pathYs with an 8-point straight path from (x0, y0) to (x1, y1). */
    void buildPath(int x0, int y0, int x1, int y1) {
        for (pathLength = 0; pathLength < 8; pathLength++) {
            // Point 0 is the start and point 7 the end: from x 0 to 70 the xs are 0, 10, ..., 70.
            pathXs[pathLength] = x0 + (x1 - x0) * pathLength / 7;
            pathYs[pathLength] = y0 + (y1 - y0) * pathLength / 7;
        }
    }

    /** Draws frame pose (6 when dead) centred on posX above posY; a highlighted unit blinks. */
    void draw(Graphics g) {
        // The sprite is looked up from the cache on each draw, so nothing shows until it is
        // loaded. A highlighted unit shows on frameCounter 0-1 and hides on 2-3.
        if ((sprite = Resources.get(name)) != null && (!highlighted || (frameCounter & 2) == 0)) {
            // A dead unit shows frame 6 whatever its pose.
            sprite.drawFrame(g, dead ? 6 : pose, posX - sprite.width() / 2, posY - sprite.height());
        }
    }
}
