package unnamed;

/**
 * An actor on the map: the player (id 0) or an NPC. x and y are pixels (the top-left of its
 * 16-pixel cell); tileX and tileY the cell it stands on or is stepping into, which holds its mark
 * (byte) (kind + 10) in the collision layer.
 */
public final class Creature {
    public int id;
    public String name;
    public int x;
    public int y;
    public int tileX;
    public int tileY;
    public short prevX;
    public short prevY;
    public int startX;
    public int startY;
    /** 0 up, 1 right, 2 down, 3 left, 4 rest. */
    public byte direction;
    /** The last direction 0..3, which the sprite shows. */
    byte facing;
    private byte state;
    public boolean moving;
    /** Tiles (or rest units of one tile's time) left in the current run. */
    public byte runLeft;
    /** Pixels left in the current tile. */
    int stepLeft;
    public int range = 3;
    public int targetX;
    public int targetY;
    public byte moveSpeed;
    public byte moveDelay;
    public boolean ghost;
    public boolean solid;
    public boolean hidden;
    public boolean visible = true;
    public boolean active = true;
    public boolean arrived;
    public boolean finished;
    public int width;
    public int height;
    public String spriteName;
    public ActorAnimation animation;
    public Object animKey;
    public byte frameIndex;
    public byte frameStep = 1;
    public int animTimer;
    public int frameDelay;
    public int iconId = -1;
    public int iconDelay;
    public Behavior behavior;
    public ByteTable path;
    public byte talkMode;
    public Object[] script;
    public int kind;
    public int occupiedMark;
    public byte[] collisionMap;
    public int mapColumns;

    /**
     * x and y are tiles. dir is the facing; frameDelay the ticks per animation frame (0 gives 1;
     * for "1*1*1" it is the sheet frame plus 1). p6, p7 and talkMode are kept unread.
     */
    public Creature(int id, String name, int x, int y, byte dir, byte p6, byte p7, byte frameDelay, ActorAnimation anim,
            String spriteName, Behavior behavior, ByteTable path, byte talkMode, Object[] script, int width, int height) {
        this.id = this.kind = id;
        this.name = name;
        // Spawn, target and previous tile all start at the given tile.
        this.tileX = this.startX = this.targetX = this.prevX = (short) x;
        this.tileY = this.startY = this.targetY = this.prevY = (short) y;
        // Tiles are 16 px: tile 3 is pixel 48.
        this.x = x << 4;
        this.y = y << 4;
        this.frameDelay = frameDelay > 0 ? frameDelay : 1;
        this.animation = anim;
        this.spriteName = spriteName;
        this.behavior = behavior;
        this.path = path;
        this.talkMode = talkMode;
        this.script = script;
        this.width = width;
        this.height = height;
        setDirection(dir);
    }

    public void setDirection(byte d) {
        this.direction = d;
        // A rest (4) keeps the last facing, so the sprite still looks one way.
        if (d < 4) {
            this.facing = d;
        }
        setState(this.state);
    }

    /** 0 stand, 1 walk; a new key restarts the animation. */
    public void setState(byte s) {
        this.state = s;
        // The same key as ActorAnimation.frameMap: facing 3 walking is 7.
        Integer key = new Integer(this.facing << 1 | s);
        // An unchanged key keeps the running frame, so repeated calls do not restart the cycle.
        if (!key.equals(this.animKey)) {
            this.animKey = key;
            this.frameIndex = 0;
            this.frameStep = 1;
            this.animTimer = 0;
        }
    }

    public void setBehavior(Behavior b) {
        this.behavior = b;
    }

    public void setAnimation(ActorAnimation a) {
        this.animation = a;
        this.frameIndex = 0;
    }

    /** Walks the path with the "serial" behaviour; the current run stops at the next tile. */
    public void setPath(ByteTable p) {
        this.path = p;
        this.arrived = false;
        // With no tiles left, the next idle update asks the new behaviour for a run.
        this.runLeft = 0;
        this.behavior = Resources.getBehavior("serial");
    }

    /** Faces the talker, who looks in direction dir, and queues the talk script. */
    public void talk(int dir) {
        // Only between tiles; mid-step it keeps walking, and the script is still queued.
        if (this.stepLeft == 0) {
            this.runLeft = 0;
            // The opposite direction: a talker looking right (1) is faced left (3).
            setDirection((byte) ((dir + 2) & 3));
        }
        this.behavior.owner.enqueueCommands(this.script, false);
    }

    public void attach(int mapW, int mapH, byte[] collision) {
        this.collisionMap = collision;
        this.mapColumns = mapW;
        placeActor(this);
    }

    /** Puts c on the tile under its pixel position and marks it. */
    public void placeActor(Creature c) {
        // Drops any partial step; x >> 4 rounds down to the tile holding the top-left corner.
        c.stepLeft = 0;
        c.moveTo(c.x >> 4, c.y >> 4);
    }

    /** Clears the mark, restoring what the cell held before. */
    public void detach() {
        int i = this.tileY * this.mapColumns + this.tileX;
        // Only its own mark is cleared, so another actor's mark written over it stays.
        if (this.collisionMap[i] == (byte) (this.kind + 10)) {
            this.collisionMap[i] = (byte) this.occupiedMark;
        }
    }

    void moveTo(int tx, int ty) {
        this.prevX = (short) this.tileX;
        this.prevY = (short) this.tileY;
        this.tileX = tx;
        this.tileY = ty;
        int i = ty * this.mapColumns + tx;
        // The cell's value is saved for detach. A ghost saves it too but leaves no mark.
        this.occupiedMark = this.collisionMap[i];
        if (!this.ghost) {
            // Marks are kind + 10, so kind 5 marks 15. Values from 10 up are actors and lower ones
            // belong to the map.
            this.collisionMap[i] = (byte) (this.kind + 10);
        }
    }

    /** The collision value of the next cell in direction d (0..3), or -1 off the map. */
    int cell(int d) {
        int tx = this.tileX + (2 - d) % 2;
        int ty = this.tileY + (d - 1) % 2;
        // The row count is the layer length divided by mapColumns.
        if (tx < 0 || ty < 0 || tx >= this.mapColumns || ty >= this.collisionMap.length / this.mapColumns) {
            return -1;
        }
        return this.collisionMap[ty * this.mapColumns + tx];
    }

    /** A ghost passes anything on the map; others need a free (0) cell. */
    boolean canMove(int d) {
        int v = cell(d);
        // A ghost passes walls and actors but never leaves the map.
        return v == 0 || this.ghost && v != -1;
    }
}
