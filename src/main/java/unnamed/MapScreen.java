/*
 * Runs one tile-map scene: readMap loads the layers and animated-tile table from a stream, update
 * advances the prompt states, tile animation, camera scrolling and per-actor behaviour and frame
 * counters, and paint composes the frame. The camera is the pair offsetX/offsetY, which scrollView
 * clamps to the map and which paint turns into the visible tile range firstCol..endRow. Paint
 * keeps the static base layer in one of two off-screen buffers, reusing the previous frame when
 * the view moved by at most 16 pixels. Animated tiles, depth-sorted actors, the overlay layer,
 * icons and screen effects are drawn straight onto the target.
 */
package unnamed;

import Engine.Midlet;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends BaseScreen implements Renderable {
    public boolean isLocked = false;
    public int frameCounter;
    public String mapName = null;
    public boolean letterbox = false;
    public boolean tinted = false;
    public boolean spotlight = false;
    /**
     * Half-size of the spotlight window in tiles, beyond the focus actor's own tile; 2 gives a
     * 5-tile square.
     */
    public int spotlightRadius = 2;
    public Sprite spotlightCorner;
    private Image toolbarImage;
    /**
     * Map size in tiles; each tile is 16 by 16 pixels, hence the << 4 conversions to pixels.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Layer count from the map header; only a value above 2 makes readMap read an overlay layer.
     */
    private int layerCount;
    /**
     * Tile indices in row-major order (row * mapWidth + col); a negative cell marks an animated
     * tile while tileMapping exists.
     */
    public byte[] baseLayer;
    public byte[] overlayLayer;
    public byte[] extraLayer;
    /**
     * Animated tile entries as read by readMap: byte 0 is the ticks per frame, the rest are the
     * frame numbers cycled through.
     */
    ByteTable tileTable = new ByteTable();
    /**
     * Current frame for each animated tile: slot k is drawn for cell value -k, and slot 0 is never
     * written. Null when the map has no animated tiles.
     */
    private byte[] tileMapping;
    public Vector triggers;
    public short[] rowTable;
    public short[] colTable;
    byte[] scratchBuffer;
    boolean firstFrame = true;
    public int encounterCountdown;
    public boolean needsRefresh;
    public short[] spriteTable;
    public Object[] initScript;
    public Vector resourceNames = new Vector();
    public Vector actors = new Vector();
    /**
     * Screen position of the map's top-left pixel; 0 or negative once the map is larger than the
     * 176x208 screen, a positive centring margin when it is smaller.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Actor that centerView keeps in the middle of the screen and that the spotlight is drawn
     * around.
     */
    Creature focusActor;
    /**
     * While true, update moves the camera toward cameraTargetX/Y by up to scrollSpeed pixels per
     * frame, or at once if scrollSpeed is 0 or less, instead of following focusActor.
     */
    boolean scrolling;
    int scrollSpeed;
    /**
     * Tile animation clock, advanced once per update while tileMapping exists.
     */
    int animTick;
    /**
     * Map-pixel point the scroll brings to the screen centre (88, 104).
     */
    int cameraTargetX;
    int cameraTargetY;
    private Vector visibleActors = new Vector();
    /**
     * Distance to the target at the last scroll step; an unchanged distance means clamping stopped
     * progress, which ends the scroll.
     */
    private int lastTargetX;
    private int lastTargetY;
    /**
     * Visible tile range computed by paint, start inclusive and end exclusive, read by drawLayer
     * and drawTileLine.
     */
    private int firstCol;
    private int endCol;
    private int firstRow;
    private int endRow;
    /**
     * Two 176x208 off-screen images alternated on each paint; the one not being drawn into holds
     * the previous frame.
     */
    public Image[] frameBuffers = null;
    public Graphics[] frameGraphics = null;
    /**
     * Makes paint redraw the whole base layer instead of shifting the previous frame.
     */
    public boolean fullRedraw = true;
    /**
     * Buffer the next paint draws into; paint flips it to the other buffer at its end.
     */
    int frameIndex = 0;
    /**
     * Camera offsets at the last scrollView or paint, compared with the current ones to get the
     * pixel shift.
     */
    private int prevOffsetX;
    private int prevOffsetY;
    /**
     * Prompt state driven by update: 0 idle, 1 ask, 2 wait for the answer, 3 act on the result.
     */
    public int menuState;
    private Sprite systemSprite;
    /** Whether the status menu may save here (scene data, command 71). */
    public boolean saveAllowed;
    /** The scene's monsters: battle map record, then id, weight pairs. */
    public short[] monsterTable;
    /** The table the encounter rates were built from, and whether it just changed. */
    public short[] currentMonsters;
    public boolean monstersChanged;
    /** Running totals of currentMonsters' weights. */
    public byte[] encounterRates;
    /** The actors' start tiles, x/y pairs. */
    public short[] actorPositions;
    public int sceneId;
    public int regionCount;

    public final void initScene() {
        try {
            // Resets the prompt state machine whenever the scene is loaded.
            menuState = 0;
            systemSprite = Resources.get("system_12");
            // Both buffers and their Graphics objects are created once and kept across reloads.
            if (this.frameBuffers == null) {
                this.frameBuffers = new Image[2];
                this.frameBuffers[0] = Image.createImage(176, 208);
                this.frameBuffers[1] = Image.createImage(176, 208);
                this.frameGraphics = new Graphics[2];
                this.frameGraphics[0] = this.frameBuffers[0].getGraphics();
                this.frameGraphics[1] = this.frameBuffers[1].getGraphics();
            }
            if (this.toolbarImage == null) {
                this.toolbarImage = GameCanvas.loadImage("/toolbar.png");
            }
            // Loads the tileset as 16x16 frames under the map's name, which paint later fetches
            // with Resources.get.
            if (this.mapName != null) {
                Resources.loadSprite(this.mapName, 16, 16);
            }
            // Rebuilds the second buffer after releaseResources dropped it; a fresh buffer holds
            // no picture, so fullRedraw stops paint from shifting it in as the previous frame.
            if (this.frameBuffers[1] == null) {
                this.frameBuffers[1] = Image.createImage(176, 208);
            }
            if (this.frameGraphics[1] == null) {
                this.frameGraphics[1] = this.frameBuffers[1].getGraphics();
                this.frameGraphics[1].setClip(0, 0, 176, 208);
                this.fullRedraw = true;
            }
        } catch (Exception e) {GameCanvas.ignoreException(e);}
    }

    public final void releaseResources() {
        // In currentSceneId 2 and 3 the tileset and second frame are kept; in other modes they are
        // freed and rebuilt by initScene.
        if (this.canvas.script.currentSceneId != 3 && this.canvas.script.currentSceneId != 2) {
            Resources.release(this.mapName);
            this.frameBuffers[1] = null;
            this.frameGraphics[1] = null;
        }
    }

    /**
     * Reads two ints for width and height, a layer-count byte, the base layer, the overlay only
     * when the count exceeds 2, the extra layer, then the animated-tile table. Any exception is
     * swallowed, leaving in place whatever was read so far.
     */
    final void readMap(DataInputStream stream) {
        try {
            this.mapWidth = stream.readInt();
            this.mapHeight = stream.readInt();
            this.layerCount = stream.readByte();
            int cellCount = this.mapWidth * this.mapHeight;
            this.baseLayer = new byte[cellCount];
            stream.readFully(this.baseLayer, 0, this.mapWidth * this.mapHeight);
            if (this.layerCount > 2) {
                this.overlayLayer = new byte[cellCount];
                stream.readFully(this.overlayLayer, 0, this.mapWidth * this.mapHeight);
            }
            this.extraLayer = new byte[cellCount];
            stream.readFully(this.extraLayer, 0, this.mapWidth * this.mapHeight);
            byte animCount;
            if ((animCount = stream.readByte()) > 0) {
                this.tileTable.clear();
                // One slot more than the entry count, so cell value -k can index slot k directly.
                this.tileMapping = new byte[animCount + 1];
                for (int i2 = 0; i2 < animCount; i2++) {
                    // A count byte n, then n + 1 bytes: the tick delay followed by n frame
                    // numbers.
                    byte[] entry = new byte[stream.readByte() + 1];
                    for (int i3 = 0; i3 < entry.length; i3++) {
                        entry[i3] = stream.readByte();
                    }
                    this.tileTable.add(entry);
                }
            }
            // Closes the caller's stream once all data is read.
            stream.close();
            System.gc();
            return;
        } catch (Exception exception) {}
    }

    public final void resetEncounterCountdown() {
        // New step count before the next encounter: Util.random(encounterRandomSteps) added to the
        // fixed minimum.
        this.encounterCountdown = Util.random(Util.encounterRandomSteps) + Util.encounterMinSteps;
    }

    /**
     * Linear search of the script's party list by id; returns null when no member matches.
     */
    public final Combatant findMember(int memberId) {
        int size = this.canvas.script.partyMembers.size();
        for (int i2 = 0; i2 < size; i2++) {
            Combatant member;
            if ((member = (Combatant) this.canvas.script.partyMembers.elementAt(i2)).id == memberId) {
                return member;
            }
        }
        return null;
    }

    /**
     * Returns 0 when no combatant has this id, so a missing member cannot be told apart from a
     * member at level 0.
     */
    public final int getMemberLevel(int memberId) {
        int size = this.canvas.script.partyMembers.size();
        for (int i2 = 0; i2 < size; i2++) {
            Combatant member;
            if ((member = (Combatant) this.canvas.script.partyMembers.elementAt(i2)).id == memberId) {
                return member.stat(0, 0);
            }
        }
        return 0;
    }

    /**
     * Returns the first actor with this id, or null when there is none or actors is null.
     */
    public final Creature findActor(int actorId) {
        if (this.actors == null) {
            return null;
        }
        for (int i2 = 0; i2 < this.actors.size(); i2++) {
            Creature actor;
            if ((actor = (Creature) this.actors.elementAt(i2)).id == actorId) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Sets each actor's visible flag, which update checks before running behaviour and frame
     * animation; paint chooses actors by active, not by this flag.
     */
    public final void setActorsActive(boolean active) {
        for (int i1 = 0; i1 < this.actors.size(); i1++) {
            ((Creature) this.actors.elementAt(i1)).visible = active;
        }
    }

    /**
     * Moves the camera by dx, dy pixels and clamps it so a map edge never comes inside the screen
     * edge; an axis where the map fits on screen is centred instead. Example: a 20-tile map is 320
     * px wide, so offsetX stays within -144..0, while an 8-tile map (128 px) gets offsetX 24.
     */
    private void scrollView(int dx, int dy) {
        // Saves the old offsets so paint can tell how far the view moved.
        this.prevOffsetX = this.offsetX;
        this.prevOffsetY = this.offsetY;
        int widthPx;
        if ((widthPx = this.mapWidth << 4) <= 176) {
            this.offsetX = (176 - widthPx) / 2;
        } else {
            this.offsetX += dx;
            if (this.offsetX > 0) {
                this.offsetX = 0;
            }
            if (this.offsetX + widthPx < 176) {
                this.offsetX = 176 - widthPx;
            }
        }
        int heightPx;
        if ((heightPx = this.mapHeight << 4) <= 208) {
            this.offsetY = (208 - heightPx) / 2;
            return;
        }
        this.offsetY += dy;
        if (this.offsetY > 0) {
            this.offsetY = 0;
        }
        if (this.offsetY + heightPx < 208) {
            this.offsetY = 208 - heightPx;
        }
    }

    final void centerView() {
        // Scrolls so the focus actor's tile centre (x + 8, y + half the player height) lands on
        // screen centre 88, 104. Example: offsetX -32 and actor x 100 give dx = 88 + 32 - 100 - 8
        // = 12.
        scrollView(88 - this.offsetX - this.focusActor.x - 8, 104 - this.offsetY - this.focusActor.y - Util.playerHeight / 2);
    }

    /**
     * When alongRow is true this draws one row (fixed) across columns from..to; otherwise it draws
     * one column (fixed) down rows from..to.
     */
    private void drawTileLine(Graphics graphics, Sprite sprite, boolean alongRow, int from, int to, int fixed) {
        // Called by paint to fill the strips left uncovered when the previous frame is shifted.
        int fixedPx = fixed << 4;
        for (int pos = from; pos < to; pos++) {
            if (alongRow) {
                int tile;
                if ((tile = fixByteValue(this.baseLayer[fixed * this.mapWidth + pos])) > 0) {
                    sprite.drawFrame(graphics, tile, this.offsetX + (pos << 4), this.offsetY + fixedPx);
                }
            } else {
                int tile;
                if ((tile = fixByteValue(this.baseLayer[pos * this.mapWidth + fixed])) > 0) {
                    sprite.drawFrame(graphics, tile, this.offsetX + fixedPx, this.offsetY + (pos << 4));
                }
            }
        }
    }

    private void drawLayer(Graphics graphics, Sprite sprite, byte[] layer, int mode) {
        // Draws every tile of the layer in the visible range, row by row, in 16 px steps; positive
        // cells draw their tile, negative cells draw the animated frame from tileMapping.
        int firstColPx = this.firstCol << 4;
        int rowPy = this.offsetY + (this.firstRow << 4);
        for (int row = this.firstRow; row < this.endRow; row++) {
            int px = this.offsetX + firstColPx;
            int rowBase = row * this.mapWidth;
            for (int col = this.firstCol; col < this.endCol; col++) {
                int tile;
                if ((tile = fixByteValue(layer[rowBase + col])) > 0) {
                    sprite.drawFrame(graphics, tile, px, rowPy);
                }
                if (mode == 0 && tile > 0) {
                    sprite.drawFrame(graphics, tile, px, rowPy);
                } else if (tile < 0 && this.tileMapping != null) {
                    sprite.drawFrame(graphics, this.tileMapping[-tile], px, rowPy);
                }
                px += 16;
            }
            rowPy += 16;
        }
    }

    /**
     * Runs once per frame in a fixed order: prompt states (which end the frame early), animated
     * tiles, camera, then each actor's behaviour and frame counters. Exceptions are logged and end
     * the frame.
     */
    public final void update() {
        try {
            // State 1, set by keyPressed, queues a two-option choice and then waits in state 2.
            if (this.menuState == 1) {
                this.menuState = 2;
                String switchMessage;
                // A Midlet property, when set, replaces the built-in prompt text.
                if ((switchMessage = Midlet.getProperty("SMS-Cheat-Text1")) == null) {
                    switchMessage = "\u53d1\u9001\u77ed\u4fe1\u5168\u56de\u590d\uff1f";
                }
                ((BaseCanvas) this.canvas).script.enqueueCommands(new String[]{"choose", "-1", switchMessage, "\u5426|\u662f"}, false);
                return;
            }
            if (this.menuState == 2) {
                // Nothing happens until the choice window has closed; branchResult 1 moves on to
                // state 3 after an info message, and any other answer returns to idle.
                if (!((BaseCanvas) this.canvas).script.textWindow.isDone()) {
                    return;
                }
                if (((BaseCanvas) this.canvas).script.branchResult == 1) {
                    ((BaseCanvas) this.canvas).script.enqueueCommands(new String[]{"info", "\u53d1\u9001\u4e2d..", "2", "1"}, true);
                    this.menuState = 3;
                    return;
                }
                this.menuState = 0;
                return;
            }
            if (this.menuState == 3) {
                this.menuState = 0;
                // The two commands are queued only when Util.canActThisTurn(1) passes; the state
                // returns to 0 either way.
                if (Util.canActThisTurn(1)) {
                    ((BaseCanvas) this.canvas).script.enqueueCommands(new String[]{"state", "-1", "-1"}, false);
                    ((BaseCanvas) this.canvas).script.enqueueCommands(new String[]{"info", "\u5168\u4f53\u56de\u590d"}, false);
                }
                return;
            }
            if (this.tileMapping != null) {
                ByteTable table;
                // Picks each animated tile's frame from the shared clock. Example: entry {4, 10,
                // 11, 12} at animTick 9 gives 9 / 4 = 2, 2 % 3 = 2, index 3, so frame 12; the
                // frame changes every 4 ticks.
                for (int index = 0; index < (table = this.tileTable).size; index++) {
                    byte[] bs = (byte[]) table.get(index);
                    this.tileMapping[index + 1] = bs[animTick / bs[0] % (bs.length - 1) + 1];
                }
                this.animTick++;
            }
            if (this.scrolling) {
                boolean done;
                // Offset between the target point's current screen position and the screen centre;
                // zero on both axes means the target is centred.
                int targetX = 88 - this.offsetX - this.cameraTargetX;
                int targetY = 104 - this.offsetY - this.cameraTargetY;
                if (this.scrollSpeed > 0) {
                    if ((this.lastTargetX == targetX && this.lastTargetY == targetY) || (targetX == 0 && targetY == 0)) {
                        done = true;
                    } else {
                        int stepX;
                        int stepY;
                        // The longer axis moves at most scrollSpeed px and the other follows in
                        // proportion, so the path stays straight. targetX cannot be 0 here, since
                        // both being 0 was handled above. Example: target -40, 20 at speed 8 gives
                        // stepX -8 and stepY 20 * -8 / -40 = 4.
                        if (Math.abs(targetX) >= Math.abs(targetY)) {
                            stepX = Math.abs(targetX) > this.scrollSpeed ? Util.sign(targetX) * this.scrollSpeed : targetX;
                            stepY = targetY * stepX / targetX;
                        } else {
                            stepY = Math.abs(targetY) > this.scrollSpeed ? Util.sign(targetY) * this.scrollSpeed : targetY;
                            stepX = targetX * stepY / targetY;
                        }
                        this.scrollView(stepX, stepY);
                        this.lastTargetX = targetX;
                        this.lastTargetY = targetY;
                        done = false;
                    }
                } else {
                    // A speed of 0 or less jumps straight to the target in one call.
                    this.scrollView(targetX, targetY);
                    done = true;
                }
                // Ending the scroll decrements the script's busyCount once.
                if (done) {
                    this.scrolling = false;
                    this.canvas.script.busyCount--;
                }
            } else if (this.focusActor != null) {
                centerView();
            }
            if (this.actors != null) {
                for (int index = 0; index < this.actors.size(); index++) {
                    Creature creature;
                    if ((creature = (Creature) this.actors.elementAt(index)).visible && creature.behavior != null) {
                        creature.behavior.update(creature);
                    }
                    if (creature.visible && creature.animation != null) {
                        ActorAnimation anim = creature.animation;
                        short[] frames = null;
                        if (anim.frameMap != null) {
                            frames = (short[]) anim.frameMap.get(creature.animKey);
                        }
                        // frames[2] is the frame count, and one frame or fewer needs no stepping;
                        // frameIndex advances by frameStep every frameDelay updates.
                        if (frames != null && frames[2] > 1) {
                            if (++creature.animTimer >= creature.frameDelay) {
                                creature.animTimer = 0;
                                creature.frameIndex += creature.frameStep;
                                // A nonzero frames[4] plays back and forth: with 4 frames the
                                // index runs 0, 1, 2, 3, 2, 1, 0, ... reversing at either end.
                                if (frames[4] != 0) {
                                    if (creature.frameIndex >= frames[2] - 1) {
                                        creature.frameIndex = (byte) (frames[2] - 1);
                                        creature.frameStep = -1;
                                    }
                                    if (creature.frameIndex <= 0) {
                                        creature.frameIndex = 0;
                                        creature.frameStep = 1;
                                    }
                                } else {
                                    // Otherwise the animation loops, wrapping from the last frame
                                    // to 0.
                                    if (creature.frameIndex >= frames[2]) {
                                        creature.frameIndex = 0;
                                    }
                                    creature.frameStep = 1;
                                }
                            }
                        } else if (frames == null && anim.mode != 0 && ++creature.animTimer >= creature.frameDelay) {
                            creature.animTimer = 0;
                            creature.frameIndex += creature.frameStep;
                            creature.frameIndex %= 127;
                        }
                    }
                }
            }
            return;
        } catch (Exception exception) {
            Util.log(new StringBuffer().append("S_Main err:").append(exception).toString());
            return;
        }
    }

    /**
     * Draws in layers: base map from the buffer, animated tiles, actors sorted by y, overlay
     * layer, actor icons, then letterbox, tint, spotlight and toolbar. An exception abandons the
     * rest of the frame without flipping buffers.
     */
    public final void paint(Graphics graphics) {
        try {
        // 双缓冲：滚动不超过一格时复用上一帧并只补画边缘的图块
        int nextBuffer = (this.frameIndex + 1) % this.frameGraphics.length;
        Graphics buffer;
        (buffer = this.frameGraphics[this.frameIndex]).setClip(0, 0, 176, 208);
        // Clearing to black first leaves any edge not covered by the shifted previous frame black.
        buffer.setColor(0, 0, 0);
        buffer.fillRect(0, 0, 176, 208);
        Sprite tileSprite;
        if ((tileSprite = Resources.get(this.mapName)) != null) {
            // firstCol is the tile under the screen's left edge, and 0 when a centred map has a
            // positive offset.
            this.firstCol = (0 - this.offsetX) / 16;
            if (this.firstCol < 0) {
                this.firstCol = 0;
            }
            // Example: mapWidth 20 and firstCol 3 give (17 * 16 - 176) / 16 = 6 columns past the
            // screen, so endCol is 15 and columns 3..14 are drawn: 11 full tiles across 176 px
            // plus a partial one.
            this.endCol = this.mapWidth - ((this.mapWidth - this.firstCol << 4) - 176) / 16 + 1;
            if (this.endCol > this.mapWidth) {
                this.endCol = this.mapWidth;
            }
            // Rows follow the same rule with the 208 px screen height.
            this.firstRow = (0 - this.offsetY) / 16;
            if (this.firstRow < 0) {
                this.firstRow = 0;
            }
            this.endRow = this.mapHeight - ((this.mapHeight - this.firstRow << 4) - 208) / 16 + 1;
            if (this.endRow > this.mapHeight) {
                this.endRow = this.mapHeight;
            }
            // A shift of more than one tile would need more than the two edge lines redrawn, so
            // the whole layer is drawn again.
            if (Math.abs(this.prevOffsetX - this.offsetX) > 16 || Math.abs(this.prevOffsetY - this.offsetY) > 16) {
                this.fullRedraw = true;
            }
            if (this.fullRedraw) {
                drawLayer(buffer, tileSprite, this.baseLayer, 0);
                this.fullRedraw = false;
            } else {
                // The previous frame's buffer is copied in, shifted by the camera movement, then
                // two tile lines along each exposed edge are redrawn; a leftward move (dxPx < 0)
                // exposes the right edge.
                int dxPx = this.offsetX - this.prevOffsetX;
                int dyPx = this.offsetY - this.prevOffsetY;
                buffer.drawImage(this.frameBuffers[nextBuffer], dxPx, dyPx, 20);
                if (dxPx < 0) {
                    drawTileLine(buffer, tileSprite, false, this.firstRow, this.endRow, this.endCol - 1);
                    drawTileLine(buffer, tileSprite, false, this.firstRow, this.endRow, this.endCol - 2);
                }
                if (dxPx > 0) {
                    drawTileLine(buffer, tileSprite, false, this.firstRow, this.endRow, this.firstCol);
                    drawTileLine(buffer, tileSprite, false, this.firstRow, this.endRow, this.firstCol + 1);
                }
                if (dyPx < 0) {
                    drawTileLine(buffer, tileSprite, true, this.firstCol, this.endCol, this.endRow - 1);
                    drawTileLine(buffer, tileSprite, true, this.firstCol, this.endCol, this.endRow - 2);
                }
                if (dyPx > 0) {
                    drawTileLine(buffer, tileSprite, true, this.firstCol, this.endCol, this.firstRow);
                    drawTileLine(buffer, tileSprite, true, this.firstCol, this.endCol, this.firstRow + 1);
                }
            }
            // Recorded so the next paint measures movement from this frame.
            this.prevOffsetX = this.offsetX;
            this.prevOffsetY = this.offsetY;
        }
        // Only the static base layer lives in the buffer; everything after this is drawn directly
        // each frame.
        graphics.drawImage(this.frameBuffers[this.frameIndex], 0, 0, 20);
        if (tileSprite != null) {
            byte[] baseLayer = this.baseLayer;
            int firstColPx = this.firstCol << 4;
            int rowPy = this.offsetY + (this.firstRow << 4);
            for (int row = this.firstRow; row < this.endRow; row++) {
                int px = this.offsetX + firstColPx;
                int rowBase = row * this.mapWidth;
                for (int col = this.firstCol; col < this.endCol; col++) {
                    byte cell;
                    // Animated cells are drawn on top every frame with their current frame, since
                    // a reused buffer holds an older one.
                    if ((cell = baseLayer[rowBase + col]) < 0 && this.tileMapping != null) {
                        tileSprite.drawFrame(graphics, this.tileMapping[-cell], px, rowPy);
                    }
                    px += 16;
                }
                rowPy += 16;
            }
        }
        // Collects on-screen actors into visibleActors sorted by y with an insertion sort; equal y
        // keeps list order, and actors lower on screen draw later, on top.
        this.visibleActors.removeAllElements();
        for (int i2 = 0; i2 < this.actors.size(); i2++) {
            Creature actor;
            int width = (actor = (Creature) this.actors.elementAt(i2)).width;
            int height = actor.height;
            int x = this.offsetX + actor.x;
            int y = this.offsetY + actor.y;
            // An actor counts as visible when any part of its width by height box overlaps the
            // 176x208 screen.
            if (x > -width && x < 176 && y > -height && y < 208) {
                int i5;
                for (i5 = 0; i5 < this.visibleActors.size() && ((Creature) this.visibleActors.elementAt(i5)).y <= actor.y; i5++) {
                }
                this.visibleActors.insertElementAt(actor, i5);
            }
        }
        int size = this.visibleActors.size();
        int i2 = 0;
        do {
            if (i2 >= size) {
                break;
            }
            Creature actor = (Creature) this.visibleActors.elementAt(i2);
            // Skipped actors stay in visibleActors and can still get an icon below.
            if (!actor.active || actor.animation == null) {
                i2++;
            } else {
                int drawX = this.offsetX + actor.x;
                int drawY = this.offsetY + actor.y;
                ActorAnimation anim = actor.animation;
                try {
                    Sprite sprite = Resources.get(actor.spriteName);
                    // Shifts sprites whose height is not 16 so their bottom sits on the tile's
                    // bottom edge; a 24 px sprite draws 8 px higher.
                    int bottomAlign = 16 - actor.height;
                    if (anim.mode != 0) {
                        int frameNo = actor.frameIndex;
                        // Mode 1 loops over all frameCount * columns frames; any other nonzero
                        // mode plays once, holds the last frame and sets finished.
                        if (anim.mode == 1) {
                            frameNo %= sprite.frameCount * sprite.columns;
                        } else if (frameNo >= sprite.frameCount * sprite.columns) {
                            actor.finished = true;
                            frameNo = sprite.frameCount * sprite.columns - 1;
                            actor.frameIndex = (byte) frameNo;
                        }
                        sprite.drawFrame(graphics, frameNo, drawX, drawY + bottomAlign);
                    } else {
                        short[] frames;
                        if ((frames = (short[]) anim.frameMap.get(actor.animKey)) != null && sprite != null) {
                            // When pattern is the "1*1*1" literal itself (compared by reference)
                            // the frame is frameDelay - 1; otherwise frames[3] is the first frame
                            // and frames[5], frames[6] offset the drawing.
                            sprite.drawFrame(graphics, anim.pattern == "1*1*1" ? actor.frameDelay - 1 : frames[3] + actor.frameIndex, drawX + frames[5], drawY + frames[6] + bottomAlign);
                        }
                    }
                } catch (Exception exception) {
                }
                i2++;
            }
        } while (true);
        // The overlay is drawn after the actors so its tiles cover them.
        if (tileSprite != null && this.overlayLayer != null) {
            drawLayer(graphics, tileSprite, this.overlayLayer, 1);
        }
        i2 = 0;
        if (Util.actorIcons != null) {
            int fontHeight = Util.actorIcons.height();
            int fontWidth = Util.actorIcons.width();
            int size1 = this.visibleActors.size();
            do {
                if (i2 >= size1) {
                    break;
                }
                Creature actor;
                // Icons are centred on the actor's 16 px tile and placed just above the sprite's
                // top, only while iconDelay is 0 or less.
                if ((actor = (Creature) this.visibleActors.elementAt(i2)).iconId != -1 && Util.actorIcons != null && actor.iconDelay <= 0) {
                    Util.actorIcons.drawFrame(graphics, actor.iconId, this.offsetX + actor.x + (16 - fontWidth) / 2, this.offsetY + actor.y + (16 - actor.height) - fontHeight);
                }
                i2++;
            } while (true);
        }
        graphics.setClip(0, 0, 176, 208);
        // Letterbox bars are 32 px tall at top and bottom, leaving 144 px of view.
        if (this.letterbox) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 32);
            graphics.fillRect(0, 176, 176, 32);
        }
        if (this.tinted) {
            graphics.setColor(Util.tintColor[0], Util.tintColor[1], Util.tintColor[2]);
            DrawUtil.fillQuad(graphics, 0, 0, 176, 208, Util.tintLevel);
        }
        if (this.spotlight) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            // Everything is blacked out except a square of 2*spotlightRadius+1 tiles around the
            // focus actor, and the corner image is drawn in each corner with a different transform.
            int maskTop = this.focusActor.y + this.offsetY - 16 * this.spotlightRadius;
            graphics.fillRect(0, 0, 176, maskTop);
            int maskLeft = this.focusActor.x + this.offsetX - 16 * this.spotlightRadius;
            graphics.fillRect(0, maskTop, maskLeft, 208);
            DrawUtil.drawImageAt(graphics, this.spotlightCorner.image, maskLeft, maskTop, 0);
            int maskRight = this.focusActor.x + this.offsetX + 16 + 16 * this.spotlightRadius;
            graphics.fillRect(maskRight, maskTop, 176 - maskRight, 208);
            DrawUtil.drawImageAt(graphics, this.spotlightCorner.image, maskRight - this.spotlightCorner.width(), maskTop, DirectGraphics.FLIP_HORIZONTAL);
            int maskBottom = this.focusActor.y + this.offsetY + 16 + 16 * this.spotlightRadius;
            graphics.fillRect(0, maskBottom, 176, 208 - maskBottom);
            DrawUtil.drawImageAt(graphics, this.spotlightCorner.image, maskRight - this.spotlightCorner.width(), maskBottom - this.spotlightCorner.height(), DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
            DrawUtil.drawImageAt(graphics, this.spotlightCorner.image, maskLeft, maskBottom - this.spotlightCorner.height(), DirectGraphics.FLIP_VERTICAL);
        }
        graphics.setClip(0, 0, 176, 208);
        if (this.toolbarImage != null) {
            graphics.drawImage(this.toolbarImage, (176 - this.toolbarImage.getWidth()) / 2, 208 - this.toolbarImage.getHeight(), 20);
        }
        // The icon strip shows only outside scenes 1 and 2, when smsEnabled is set, smsIcon is
        // loaded and the first actor is active; the toolbar is drawn again, then the icon's left
        // and right 28 px halves go in the bottom corners at x 1 and 147.
        if (((BaseCanvas) this.canvas).script.activeSceneId != 1 && ((BaseCanvas) this.canvas).script.activeSceneId != 2 && Util.smsEnabled && Util.smsIcon != null && ((Creature) this.actors.elementAt(0)).active) {
            graphics.setClip(0, 0, 176, 208);
            if (this.toolbarImage != null) {
                graphics.drawImage(this.toolbarImage, (176 - this.toolbarImage.getWidth()) / 2, 208 - this.toolbarImage.getHeight(), 20);
            }
            int i3 = 208 - Util.smsIcon.getHeight() - 1;

            DrawUtil.drawImageClipped(graphics, Util.smsIcon, 1, i3, 0, 0, 28, Util.smsIcon.getHeight());
            DrawUtil.drawImageClipped(graphics, Util.smsIcon, 147, i3, 28, 0, 28, Util.smsIcon.getHeight());
        }
        // Flips buffers so this frame's image is the one the next paint shifts from.
        this.frameIndex = nextBuffer;
        } catch (Exception e) {}
    }

    /** Key 0 starts the paid full-restore prompt while SMS billing is on. */
    public final void keyPressed(int keyCode) {
        // The prompt only starts from idle, so presses while it is running are ignored.
        if (keyCode == 48 && Util.smsEnabled && this.menuState == 0) {
            this.menuState = 1;
        }
    }

    public final boolean isDialogOpen(Graphics graphics) {
        // True only while the script's activeSceneId is 1 or 2; graphics is not used.
        if (this.canvas.script.activeSceneId != 1 && this.canvas.script.activeSceneId != 2) {
            return false;
        }
        return true;
    }

    public final boolean drawEntry(Graphics graphics, int index, Object item, int x, int y) {
        // Draws a list row itself only for effects code 20 with kind 2, -1, 4 or 5, and returns
        // true; otherwise it draws nothing and returns false. A UnitData row shows its icon, its
        // name centred in the 120 px row less the scrollbar and icon widths, and its iconId
        // (altIconId for kind 5) as a number; a String row shows the text and the number 1.
        int kind = this.canvas.script.effects.getKind();
        if (this.canvas.script.effects.getCode() == 20 && (kind == 2 || kind == -1 || kind == 4 || kind == 5)) {
            int[] widths = new int[]{0, 0, 0};
            int value = 0;
            String label = null;
            Object listObj = this.canvas.script.effects.getList();
            graphics.setClip(0, 0, 176, 208);
            if (item instanceof UnitData) {
                label = ((UnitData) item).name;
                value = ((UnitData) item).iconId;
                widths = Util.drawItemIcon(graphics, x, y, (UnitData) item);
                if (this.canvas.script.effects.getKind() == 5) {
                    value = ((UnitData) item).altIconId;
                }
            } else if (item instanceof String) {
                label = (String) item;
                value = 1;
            }
            graphics.setColor(Util.textColor);
            Util.drawText(graphics, label, x + (120 - (21 + ((ListMenu) listObj).scrollbarWidth() - widths[2]) - Util.textWidth(label)) / 2, y);
            if (this.canvas.script.effects.getKind() == 5) {
                // Kind 5 puts system sprite frame 0 before a number drawn 12 px further left;
                // other kinds draw the number at the scrollbar edge with the flag set to true.
                this.systemSprite.drawFrame(graphics, 0, x + (120 - ((ListMenu) listObj).scrollbarWidth() - this.systemSprite.width() - 1), y);
                Util.drawNumber(graphics, "system_11", x + (120 - ((ListMenu) listObj).scrollbarWidth() - 12), y + 1, value, false, false);
            } else {
                Util.drawNumber(graphics, "system_11", x + (120 - ((ListMenu) listObj).scrollbarWidth()), y + 1, value, true, false);
            }
            return true;
        }
        return false;
    }

    public final boolean drawHeader(Graphics graphics, Vector items) {
        return false;
    }

    public final boolean drawTitle(Graphics graphics, String text) {
        return false;
    }

    // 没有动画映射表时，负的字节值按无符号值处理
    public final int fixByteValue(int x) {
        if (x >= 0) {
            return x;
        }
        // Example: without tileMapping the byte -56 becomes 200, so tile indices above 127 still
        // draw; with tileMapping it stays -56 and selects tileMapping[56].
        if (this.tileMapping != null) {
            return x;
        }
        if (x < 0) {
            x += 256;
        }
        return x;
    }
}
