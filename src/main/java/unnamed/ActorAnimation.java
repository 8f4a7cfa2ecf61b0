package unnamed;

import java.util.Hashtable;

/**
 * An actor animation pattern "a*b*c" over a sprite sheet of one row of frames. With a >= 1,
 * direction d (0 up, 1 right, 2 down, 3 left) uses frames d*c .. d*c+c-1 (every direction the
 * first c frames when a is 1); standing shows the direction's first frame, walking (b > 1)
 * cycles its c frames. With a = 0 the whole sheet plays (mode c: 1 loops, 0 draws nothing).
 */
public final class ActorAnimation {
    /** The very string given, as MapScreen compares it with ==. */
    public String pattern;
    public int mode;
    /** Creature.animKey -> {dir, state, frame count, first sheet frame, ping-pong, dx, dy}. */
    public Hashtable frameMap = new Hashtable();

    public ActorAnimation(String pattern) {
        this.pattern = pattern;
        // Each field is one digit at index 0, 2 or 4: "2*3*4" gives a = 2, b = 3, c = 4.
        int a = pattern.charAt(0) - '0';
        int b = pattern.charAt(2) - '0';
        int c = pattern.charAt(4) - '0';
        if (a == 0) {
            this.mode = c;
            return;
        }
        for (int d = 0; d < 4; d++) {
            for (int s = 0; s < 2; s++) {
                // Keyed d << 1 | s, as Creature.setState builds it. With a = 2 and c = 4,
                // direction 2 walking is key 5 and plays frames 8..11.
                this.frameMap.put(new Integer(d << 1 | s),
                        new short[]{(short) d, (short) s, (short) (s == 1 && b > 1 ? c : 1), (short) (a == 1 ? 0 : d * c), 0, 0, 0});
            }
        }
    }
}
