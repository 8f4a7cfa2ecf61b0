/*
 * Runs a queue-driven script engine and acts as the root screen, forwarding update, paint and keys
 * to one of five screens in sceneList while drawing dialog, popups, effects and a hint line on
 * top. Each queued call is a String array led by a command name; runScript maps the name's
 * hashCode to an opcode through opcodeTable and executes calls until one ends the pass. busyCount
 * and blockCount are shared with the text window, effect entries and popups, and decide whether
 * update runs the script and whether map actors move. initScene must run first, building the
 * helpers and queuing "init"; saveGame and loadGame share one fixed field order.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Root screen: update, paint and the key handlers first deal with their own overlays (fade, SMS
 * limit message, popup, loading image) and only then delegate to currentScene, unless busy is set
 * or no scene is active.
 */
public final class ScriptScene extends BaseScreen {
    /**
     * Used only for the SMS limit message: index 0 stays null and index 1 holds /nce.png, drawn in
     * the bottom right corner under the message text.
     */
    private Image[] images;
    /**
     * While non-null, paint shows only this message and keyPressed only scrolls it; raw key code
     * -7 clears it together with images.
     */
    private TextBox messageBox;
    /**
     * Scrolling hint drawn over the map scene (id 4) only while neither messageBox nor popupBox is
     * shown; rebuilt by opcode 88.
     */
    private ScrollingText hintView;
    /**
     * Unformatted source text of hintView, kept so mode 2 of opcode 88 can rebuild the hint after
     * it has been dropped.
     */
    private String introKey;
    /**
     * While at least 1, paint draws nothing and counts up, and keyPressed ignores input. With
     * fadeLimit 4 the counter goes 1→2→3→4, so three paints stay blank before it resets to 0.
     */
    private int fadeCounter = 0;
    private int fadeLimit = 4;
    /**
     * Frame counter for the loading spinner in paintLoading; wraps from 127 back to 0.
     */
    private int spinFrame = 0;
    /**
     * Set by opcode 82 and carried through save and load; not read elsewhere in this class.
     */
    int levelCapReached = -1;
    /**
     * Three flags turned on by opcode 81 for slot 0, 1 or 2; none is ever turned off here except
     * by loadGame.
     */
    boolean slot0Enabled = false;
    boolean slot1Enabled = false;
    boolean slot2Enabled = false;
    /**
     * Per-slot levels set by opcode 81; saved as single bytes, so values must fit in a byte to
     * survive a save.
     */
    int[] slotLevels = {2, 2, 2};
    /**
     * Loading overlay stage: 1 makes the next update load /system/30.png and move to 2, the update
     * after that moves to 3. From 2 paint draws the image; at 3 update returns early until a key
     * press resets it to 0 and lowers busyCount.
     */
    int loadStage = 0;
    private Image loadingImage = null;
    /**
     * Level caps read by levelUp at choiceIndex; opcode 30 seeds it with the single value
     * Util.maxLevel and opcode 83 replaces it. saveGame reads its length, so it must be set before
     * any save.
     */
    public int[] choiceList = null;
    public int choiceIndex = 0;
    /**
     * Confirmation prompt built by opcode 85; while non-null it takes all key input and paint
     * shows it full screen with two labels under a divider.
     */
    TextBox popupBox = null;
    /**
     * Six values set by opcode 80 and saved as shorts, so each must fit in 16 bits.
     */
    public int[] slotValues = {-1, -1, -1, -1, -1, -1};
    /**
     * Set by opcode 77 from a "mem[n]" argument and carried through save and load.
     */
    private int textSpeed = 99;
    public static Vector triggerList = null;
    /**
     * Set once restartGame starts the restart thread.
     */
    public static boolean restarting = false;
    /**
     * True during switchScene; update, paint and keyPressed skip the current scene while it is set
     * so no half-built screen is touched.
     */
    private boolean busy = false;
    /**
     * Suppresses the transition effects in enqueueCommands and loadScene before the first scene;
     * loadScene clears it and loadGame sets it again so a restored game loads without a
     * transition.
     */
    private boolean firstScene = true;
    /**
     * Twenty encounter regions as pairs: even index holds a short[4] rectangle, the next odd index
     * its monster table. Cleared by every loadScene.
     */
    private Object[] encounterRegions;
    /**
     * Refreshed each update as busyCount > 0; showTextWithPortrait also sets it so the script
     * waits that frame.
     */
    private boolean onHold;
    /**
     * Set by opcode 48; runScript then returns without running anything until the text window is
     * blocking or finished.
     */
    private boolean pauseRequested = false;
    /**
     * With waitActorId, set by opcode 63: busyCount is raised and update lowers it again once that
     * actor reports arrived.
     */
    private boolean waitingForActor = false;
    private int waitActorId = 0;
    /**
     * Hold counter: while above 0, update does not run the script. Raised by blocking text, camera
     * scrolls, loadScene, popups, actor waits and the extra screen; each raise needs a matching
     * decrement or the script stalls.
     */
    public int busyCount;
    /**
     * Frames to wait before the next script pass; update counts it down by one per frame and runs
     * the script only at 0.
     */
    public int delayFrames;
    /**
     * While above 0 the map's actors are frozen; blocked records whether setActorsActive(false)
     * has been called, so update switches actors only on a change of state.
     */
    public int blockCount;
    private boolean blocked;
    /**
     * Active party as Combatant objects; element 0 supplies the player's name in loadScene, so a
     * scene can only load with at least one member.
     */
    public Vector partyMembers = new Vector();
    /**
     * Inactive members; opcode 23 moves an id back from here with its stored state instead of
     * building a new Combatant.
     */
    private Vector reserveMembers = new Vector();
    /**
     * Sprite resource name for the player, always "sprite_" plus the number given to opcode 28.
     */
    private String playerSpriteName;
    /**
     * Passed as the player's trigger-mode byte when loadScene builds the player, and saved and
     * loaded with the game.
     */
    private byte rememberedState = 2;
    /**
     * Clamped to 0..99999 at the start of every update, so a large opcode 12 change is capped on
     * the next frame.
     */
    public int coins;
    public int fleeAllowed;
    /**
     * Result of the last save, load, choice, popup or SMS command; choices store the selected
     * index here when the text window closes.
     */
    public int branchResult;
    public int defeatFlag;
    /**
     * Set by talkTo so a second talk cannot start; update clears it whenever it runs a non-empty
     * queue.
     */
    public boolean actionLocked;
    /**
     * Thirty-two script registers holding parsed call lists (opcode 5) or ByteTable paths (opcode
     * 15), read by opcodes 4, 16 and 19.
     */
    public Object[] registers = new Object[32];
    /**
     * FIFO of pending calls; each element is a String[] whose element 0 is the command name.
     */
    private ByteTable commandQueue = new ByteTable(5);
    private ByteTable pendingQueue = new ByteTable(5);
    /**
     * Ids of portrait images loaded as "say_head" plus id, so releaseHead(-1) can release all of
     * them at once.
     */
    private IntStack sayHeadList = new IntStack(50);
    /**
     * Game flag array, resized by opcode 79 and saved with its length first so loadGame can resize
     * to match.
     */
    public int[] gameFlags = new int[100];
    /**
     * Set once runScript dispatches a call; update uses it to hide the dialog background when the
     * queue has drained and the text is done.
     */
    private boolean scriptRunning;
    /**
     * One-element wrapper reused whenever enqueueCommands gets a single call instead of a list of
     * calls.
     */
    private Object[] singleArgs = new Object[1];
    /**
     * Scene id last requested from switchScene; compared there with activeSceneId to skip the busy
     * indicator for the shop.
     */
    int currentSceneId = -1;
    /**
     * Index into sceneList of the scene receiving update, paint and keys; -1 until the first
     * switchScene.
     */
    public int activeSceneId = -1;
    public TextWindow textWindow;
    /**
     * Image system_25, taken once by the init command and drawn behind the text window when
     * showBackground is set.
     */
    private Image textWindowImage;
    public ScreenEffects effects;
    private EffectList animations;
    private Conditions conditions;
    private Vector sceneList;
    /**
     * Screen receiving delegated calls; its releaseResources runs before the next scene's
     * initScene.
     */
    private BaseScreen currentScene = null;
    /**
     * Random offsets chosen each update while shaking and applied as a translation in paint.
     */
    private int shakeX = 0;
    private int shakeY = 0;
    private boolean shaking = false;
    /**
     * Turned off or on by opcode 70; checkRandomEncounter does nothing while it is false.
     */
    private boolean encountersEnabled = true;
    /**
     * Set by opcode 90 before the extra screen opens; the next initScene only undoes that opcode's
     * counter raises, and releaseResources keeps every helper.
     */
    private boolean resumeMode = false;
    /**
     * Loaded in initScene from /tok.png and /tce.png; a failed load is ignored and leaves the
     * field unchanged.
     */
    public static Image tokenImage;
    public static Image tceImage;
    // Hash codes of the script command names, mapped to opcodes
    private static final int[][] opcodeTable = {{113643, 0}, {-1361218025, 1}, {3237038, 2}, {97429520, 3}, {-1059891784, 4}, {-1363789801, 5}, {3194945, 6}, {1004631328, 7}, {-5706639, 10}, {3242771, 11}, {104079552, 12}, {2121976803, 13}, {107868, 14}, {1057679383, 15}, {-1922130905, 16}, {1914661512, 17}, {-747849531, 18}, {1067838696, 19}, {1955342377, 20}, {951543133, 21}, {1352940914, 22}, {-797241726, 23}, {1985579330, 24}, {-1800520736, 25}, {1865269317, 26}, {861990307, 27}, {-2002044652, 28}, {109757585, 29}, {3237136, 30}, {109757182, 31}, {109254796, 32}, {-1306084975, 33}, {3522941, 34}, {3327206, 35}, {108404047, 36}, {3529462, 37}, {103655853, 38}, {96757808, 39}, {-1859183013, 40}, {1648456269, 41}, {1986030133, 42}, {-909705013, 43}, {585718215, 44}, {1419108417, 45}, {111187026, 46}, {112201342, 47}, {-679366008, 48}, {-679560777, 49}, {-679560776, 50}, {-1378228891, 51}, {-1313396661, 52}, {97755795, 53}, {1428457786, 54}, {1344365487, 55}, {1979927289, 56}, {95467907, 57}, {-840570887, 58}, {3322014, 59}, {336650525, 60}, {2067300262, 61}, {-603792937, 62}, {-323968908, 63}, {-934610812, 64}, {-899749135, 65}, {-1411191482, 66}, {109356383, 67}, {116519, 68}, {1972590532, 69}, {-120288704, 70}, {550689101, 71}, {3344108, 72}, {1236617178, 73}, {1910066442, 74}, {1985702912, 75}, {1985623669, 76}, {1431111278, 77}, {949392214, 79}, {-905777475, 80}, {1952717316, 81}, {1318976733, 82}, {-1279159789, 83}, {-1357815551, 84}, {106991005, 85}, {1872836746, 86}, {-1081119371, 87}, {3560248, 88}, {3139271, 89}, {104087344, 90}};

    public ScriptScene() {
        this.resumeMode = false;
    }

    /**
     * Drops the helpers and the five screens so they can be collected; skipped in resumeMode
     * because the script must continue where it stopped.
     */
    public final void releaseResources() {
        if (this.resumeMode) {
            return;
        }
        this.conditions = null;
        this.effects = null;
        this.animations = null;
        this.textWindow = null;
        this.sceneList = null;
        this.encounterRegions = null;
        this.canvas.statusScreen = null;
        this.canvas.battleScreen = null;
        this.canvas.shopScreen = null;
        this.canvas.mapScreen = null;
        this.canvas.titleScreen = null;
    }

    /**
     * Builds the script helpers and the five screens, then queues "init" so the first script pass
     * performs the remaining loading.
     */
    public final void initScene() {
        try {
            // Coming back from the extra screen opened by opcode 90: undoes the busyCount and
            // blockCount raises made there and keeps all state.
            if (this.resumeMode) {
                this.resumeMode = false;
                this.busyCount--;
                this.blockCount--;
                return;
            }
            // Collects garbage and yields before allocating the helpers and screens.
            System.gc();
            Thread.yield();
            this.canvas.setBusy(true);
            this.conditions = new Conditions(this.canvas);
            this.effects = new ScreenEffects(this.canvas);
            this.animations = new EffectList(this.canvas);
            this.textWindow = new TextWindow(this);
            this.sceneList = new Vector();
            // Forty slots make room for twenty encounter regions in rectangle and table pairs.
            this.encounterRegions = new Object[40];
            this.canvas.statusScreen = new StatusScreen();
            this.canvas.battleScreen = new BattleScreen();
            this.canvas.shopScreen = new ShopScreen();
            this.canvas.mapScreen = new MapScreen();
            this.canvas.titleScreen = new TitleScreen();
            // Each screen reaches the shared canvas, and through it this script, via its canvas
            // field, so this must be set before any screen is used.
            this.canvas.statusScreen.canvas = this.canvas;
            this.canvas.battleScreen.canvas = this.canvas;
            this.canvas.shopScreen.canvas = this.canvas;
            this.canvas.mapScreen.canvas = this.canvas;
            this.canvas.titleScreen.canvas = this.canvas;
            // Insertion order fixes the scene ids used by switchScene: 0 title, 1 status, 2 shop,
            // 3 battle, 4 map.
            this.sceneList.addElement(this.canvas.titleScreen);
            this.sceneList.addElement(this.canvas.statusScreen);
            this.sceneList.addElement(this.canvas.shopScreen);
            this.sceneList.addElement(this.canvas.battleScreen);
            this.sceneList.addElement(this.canvas.mapScreen);
            this.currentScene = null;

            Util.syncSettings(false);
            // Both queues start empty so the "init" call below is the first thing runScript
            // executes.
            this.commandQueue.clear();
            this.pendingQueue.clear();
            this.commandQueue.add(new String[]{"init",});
            Util.init(false, this.canvas, -1);
            // The stored volume level is scaled by 10 before it reaches the music player, so level
            // 5 gives 50.
            this.canvas.music.setVolume(Util.volumeLevel * 10);
            try {
                tokenImage = Image.createImage("/tok.png");
                tceImage = Image.createImage("/tce.png");
            } catch (Exception e) {
            }
            this.canvas.setBusy(false);
            return;
        } catch (Exception e2) {
            GameCanvas.ignoreException(e2);
            return;
        }
    }

    public final void exitGame() {
        this.canvas.music.stop();
        Midlet.shutdown();
    }

    /**
     * Sets the static restarting flag before the thread starts, so the thread can already see it.
     */
    public static void restartGame() {
        restarting = true;
        new RestartThread().start();
    }

    /**
     * Accepts one call (a String[]) or a list of calls and returns false only for null or empty
     * input. "scene" calls get a transition effect queued in front of them, except before the
     * first scene, and "fight" calls get effect 2. With prepend, new calls run before those
     * already queued: queue [A, B] plus prepend [C] gives [C, A, B], without prepend [A, B, C].
     */
    public final boolean enqueueCommands(Object[] args, boolean prepend) {
        if (args == null || args.length < 1) {
            return false;
        }
        // A String[] is itself an Object[], so without this wrapping a single call would be read
        // as a list whose elements are strings.
        if (args instanceof String[]) {
            this.singleArgs[0] = args;
            args = this.singleArgs;
        }
        // Commands already queued are taken out and put back behind the new ones
        Object[] preserved = null;
        // Drains the queue in order so it can be re-added after the new calls.
        if (prepend && this.commandQueue.size > 0) {
            preserved = new Object[this.commandQueue.size];
            for (int i = 0; i < preserved.length; i++) {
                preserved[i] = this.commandQueue.poll();
            }
        }
        try {
            for (int i2 = 0; i2 < args.length; i2++) {
                String[] call = (String[]) args[i2];
                if (call[0].equals("scene")) {
                    if (!this.firstScene) {
                        // Util.altTransition selects transition effect 6 instead of 0.
                        if (Util.altTransition) {
                            this.commandQueue.add(new String[]{"effect", String.valueOf(6)});
                        } else {
                            this.commandQueue.add(new String[]{"effect", String.valueOf(0)});
                        }
                    }
                } else if (call[0].equals("fight")) {
                    this.commandQueue.add(new String[]{"effect", String.valueOf(2)});
                }
                this.commandQueue.add(call);
            }
            if (preserved != null) {
                for (int i = 0; i < preserved.length; i++) {
                    this.commandQueue.add(preserved[i]);
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Called after the "if" call has been taken from the queue, so depth starts at 1 and the
     * matching "end" brings it to 0. With firstBranch the "if" is still in the queue and is polled
     * again, so depth starts at 0: queue [if, X, end] goes 1, 1, 0. Nested "if" calls count
     * regardless of their own condition. Returns true for a skipped block or a bare "end", telling
     * the caller the call is consumed.
     */
    private boolean skipIfBlock(String[] call, boolean firstBranch) {
        if (call[0].equals("if")) {
            int depth = 1;
            if (firstBranch) {
                depth = 0;
            }
            if (!this.conditions.evaluate(call[1])) {
                String[] command;
                // An empty queue ends the skip, discarding everything after the false condition.
                while ((command = (String[]) this.commandQueue.poll()) != null) {
                    if (command[0].equals("if")) {
                        depth++;
                    }
                    if (command[0].equals("end")) {
                        depth--;
                    }
                    if (depth == 0) {
                        break;
                    }
                }
                return true;
            }
        }
        if (call[0].equals("end")) {
            return true;
        }
        return false;
    }

    /**
     * Executes queued calls in order until one ends the pass with break or the queue empties. A
     * paused script resumes on the first pass where the text window is blocking or finished.
     */
    public final void runScript() {
        try {
            if (this.pauseRequested) {
                if (!this.textWindow.nonBlocking || this.textWindow.isDone()) {
                    this.pauseRequested = false;
                    return;
                }
                return;
            }
            while (this.commandQueue.size >= 1) {
                String[] call = (String[]) this.commandQueue.poll();
                if (skipIfBlock(call, false)) {
                    continue;
                }
                String[] nextCall = null;
                // A dialog background stays up only while the next call is another "say" or
                // "info"; any other next call hides it.
                if (this.textWindow.showBackground) {
                    nextCall = (String[]) this.commandQueue.peek();
                    if (nextCall != null && (!nextCall[0].equals("say") && !nextCall[0].equals("info"))) {
                        this.textWindow.showBackground = false;
                    }
                }
                this.scriptRunning = true;
                int op = -1;
                // Commands are matched by the hashCode of their name through a linear scan of
                // opcodeTable; names not in the table are skipped silently.
                int nameHash = call[0].hashCode();
                for (int i = 0; i < opcodeTable.length; i++) {
                    if (nameHash == opcodeTable[i][0]) {
                        op = opcodeTable[i][1];
                        break;
                    }
                }
                if (op == -1) {
                    continue;
                }
                // A command ending in continue goes on with the next one; break ends this pass
                switch (op) {
                    case 0:
                        // Opcode 0: text from speaker head call[1] with no choices, waiting for a
                        // key.
                        showText(Util.parseInt(call[1]), call[2], null, false);
                        break;
                    case 1:
                        String text;
                        // Opcode 1 adds choices from call[3]; with a fifth argument, app property
                        // "GameInfo-Text" plus that number replaces the text when present.
                        if (call.length >= 5 && (text = Midlet.getProperty("GameInfo-Text" + Util.parseInt(call[4]))) != null) {
                            call[2] = text;
                        }
                        showText(Util.parseInt(call[1]), call[2], call[3], false);
                        break;
                    case 2:
                        // Opcode 2 shows timed text: one argument gives no head; two give a
                        // duration and head -2, which hides the name; three use head -1 when the
                        // third is 1, otherwise -2.
                        if (call.length <= 2) {
                            showText(-1, call[1], null, true);
                        } else if (call.length <= 3) {
                            showTextWithPortrait(-2, call[1], null, true, Util.parseInt(call[2]));
                        } else if (call.length <= 4) {
                            showTextWithPortrait(Util.parseInt(call[3]) == 1 ? -1 : -2, call[1], null, true, Util.parseInt(call[2]));
                        }
                        break;
                    case 3:
                        startFight(call);
                        break;
                    case 4:
                        // Opcode 4 calls a sub-script: a negative index runs register |idx|,
                        // otherwise an event list from Resources, and index 0 empties both party
                        // lists first. Prepending makes it run before the rest of the caller's
                        // queue, and continue starts it in the same pass.
                        int idx = Util.parseInt(call[1]);
                        if (idx < 0) {
                            enqueueCommands((Object[]) this.registers[Math.abs(idx)], true);
                        } else {
                            if (idx == 0) {
                                this.partyMembers.removeAllElements();
                                this.reserveMembers.removeAllElements();
                            }
                            enqueueCommands(Resources.getEvent(idx), true);
                        }
                        continue;
                    case 5:
                        // Opcode 5 stores a call list in a register, split with '/' and ',' as
                        // separators.
                        this.registers[Util.parseInt(call[1])] = Util.split(call[2], '/', ',');
                        continue;
                    case 6:
                        // Opcode 6 drops every pending call and ends the pass.
                        this.commandQueue.clear();
                        break;
                    case 7:
                        // Opcode 7 sets the random and minimum step counts for encounters and
                        // restarts the countdown so they apply at once.
                        Util.encounterRandomSteps = Util.parseInt(call[1]);
                        Util.encounterMinSteps = Util.parseInt(call[2]);
                        this.canvas.mapScreen.resetEncounterCountdown();
                        continue;
                    case 10:
                        // The old animation stays in Util.previousAnim; the player actor (id 0)
                        // only changes when the new animation name is known to Resources.
                        Util.previousAnim = Util.playerAnim;
                        Util.playerAnim = null;
                        Util.playerAnim = call[1];
                        ActorAnimation anim;
                        if ((anim = Resources.getAnimation(Util.playerAnim)) != null) {
                            this.canvas.mapScreen.findActor(0).setAnimation(anim);
                        }
                        continue;
                    case 11:
                        Resources.addItem(Util.parseInt(call[1]), Util.parseInt(call[2]));
                        continue;
                    case 12:
                        this.coins += Util.parseInt(call[1]);
                        continue;
                    case 13:
                        // Opcode 13 hides the actor and restarts the encounter countdown; it ends
                        // the pass.
                        this.canvas.mapScreen.findActor(Util.parseInt(call[1])).hidden = true;
                        this.canvas.mapScreen.resetEncounterCountdown();
                        break;
                    case 14:
                        // Opcode 14 changes one map cell: layer 0 is the base layer, 1 the
                        // overlay, anything else the extra layer. Base tiles above 0 are also
                        // drawn into the current frame buffer at once, at offset + (x + 1) * 16,
                        // so x = 2 lands at offsetX + 48.
                        MapScreen screen = this.canvas.mapScreen;
                        int layer = Util.parseInt(call[1]);
                        int x = Util.parseInt(call[2]);
                        int y = Util.parseInt(call[3]);
                        int tile = Util.parseInt(call[4]);
                        byte[] layerData;
                        switch (layer) {
                            case 0:
                                layerData = screen.baseLayer;
                                if (tile > 0) {
                                    int dx = screen.offsetX + ((x + 1) << 4);
                                    int dy = screen.offsetY + ((y + 1) << 4);
                                    Resources.get(screen.mapName).drawFrame(screen.frameGraphics[screen.frameIndex], tile, dx, dy);
                                }
                                break;
                            case 1:
                                layerData = screen.overlayLayer;
                                break;
                            default:
                                layerData = screen.extraLayer;
                                break;
                        }
                        // Cells are stored row by row, so index = y * mapWidth + x; fullRedraw
                        // makes the map repaint everything on the next frame.
                        layerData[(y * screen.mapWidth) + x] = (byte) tile;
                        screen.fullRedraw = true;
                        continue;
                    case 15:
                        this.registers[Util.parseInt(call[1])] = new ByteTable(Util.split(call[2], '/', ','));
                        continue;
                    case 16:
                        // Opcode 16 gives an actor the path in a register; the pass ends so the
                        // actor can start moving.
                        this.canvas.mapScreen.findActor(Util.parseInt(call[1])).setPath((ByteTable) this.registers[Util.parseInt(call[2])]);
                        break;
                    case 17:
                        this.canvas.mapScreen.focusActor = this.canvas.mapScreen.findActor(Util.parseInt(call[1]));
                        continue;
                    case 18:
                        // Opcode 18 scrolls the camera: with three arguments to tile (x, y) at a
                        // speed, with two to the start tile of the given actor. Target pixel =
                        // tile * 16 - 8 horizontally and minus half the player height vertically,
                        // so tile 10 gives x 152.
                        int actorId = 0;
                        int tx;
                        int ty;
                        int speed;
                        if (call.length == 4) {
                            tx = Util.parseInt(call[1]);
                            ty = Util.parseInt(call[2]);
                            speed = Util.parseInt(call[3]);
                        } else {
                            actorId = Util.parseInt(call[1]);
                            tx = -1;
                            ty = -1;
                            speed = Util.parseInt(call[2]);
                        }
                        if (tx == -1) {
                            tx = this.canvas.mapScreen.findActor(actorId).startX;
                        }
                        if (ty == -1) {
                            ty = this.canvas.mapScreen.findActor(actorId).startY;
                        }
                        MapScreen camMap = this.canvas.mapScreen;
                        // A scroll already under way is left alone and busyCount is not raised
                        // again.
                        if (!camMap.scrolling) {
                            camMap.cameraTargetX = (tx << 4) - 8;
                            camMap.cameraTargetY = (ty << 4) - Util.playerHeight / 2;
                            camMap.scrollSpeed = speed;
                            camMap.focusActor = null;
                            camMap.scrolling = true;
                            camMap.canvas.script.busyCount++;
                        }
                        break;
                    case 19:
                        // The script goes on at once only for a sprite without a path.
                        // Otherwise this pass ends here.
                        if (addSprite(call)) {
                            continue;
                        }
                        break;
                    case 20:
                        Creature removedActor;
                        // Opcode 20 detaches the actor from its collision data before removing it;
                        // an unknown id does nothing.
                        if ((removedActor = this.canvas.mapScreen.findActor(Util.parseInt(call[1]))) != null) {
                            removedActor.detach();
                            this.canvas.mapScreen.actors.removeElementAt(this.canvas.mapScreen.actors.indexOf(removedActor));
                        }
                        continue;
                    case 21:
                        Creature retargetedActor;
                        if ((retargetedActor = this.canvas.mapScreen.findActor(Util.parseInt(call[1]))) != null) {
                            retargetedActor.setBehavior(Resources.getBehavior(call[2]));
                        }
                        continue;
                    case 22:
                        Creature movedActor;
                        // Opcode 22 places an actor on tile (x, y) facing call[4]; detaching first
                        // clears its old tile before placeActor marks the new one.
                        int index = Util.parseInt(call[1]);
                        int newTileX = Util.parseInt(call[2]);
                        int newTileY = Util.parseInt(call[3]);
                        byte dir = (byte) Util.parseInt(call[4]);
                        (movedActor = this.canvas.mapScreen.findActor(index)).detach();
                        movedActor.x = newTileX << 4;
                        movedActor.y = newTileY << 4;
                        movedActor.placeActor(movedActor);
                        movedActor.direction = dir;
                        movedActor.setDirection(dir);
                        continue;
                    case 23:
                        int id = Util.parseInt(call[1]);
                        boolean found = false;
                        // Re-activating an id moves its stored Combatant back from the inactive
                        // list, keeping its state. A new Combatant is created only when none is
                        // stored.
                        for (int i = 0; i < this.reserveMembers.size(); i++) {
                            if (((Combatant) this.reserveMembers.elementAt(i)).id == id) {
                                this.partyMembers.addElement(this.reserveMembers.elementAt(i));
                                this.reserveMembers.removeElementAt(i);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            this.partyMembers.addElement(new Combatant(id, false));
                        }
                        continue;
                    case 24:
                        // Opcode 24 loads portrait /system/4_n.png as "say_head" plus id,
                        // releasing any earlier image with that id first; call[2], when given,
                        // picks the file number, otherwise the id does.
                        int sayIdx = Util.parseInt(call[1]);
                        releaseHead(sayIdx);
                        String path;
                        if (call.length > 2) {
                            path = "/system/4_" + call[2] + ".png";
                        } else {
                            path = "/system/4_" + call[1] + ".png";
                        }
                        Resources.putImage(GameCanvas.loadImage(path), "say_head" + sayIdx);
                        this.sayHeadList.append(sayIdx);
                        continue;
                    case 25:
                        // Opcode 25 adds the first party member with that id to the reserve list;
                        // it stays in the party, and opcode 26 removes it from there.
                        int id3 = Util.parseInt(call[1]);
                        for (int i = 0; i < this.partyMembers.size(); i++) {
                            if (((Combatant) this.partyMembers.elementAt(i)).id == id3) {
                                this.reserveMembers.addElement(this.partyMembers.elementAt(i));
                                break;
                            }
                        }
                        continue;
                    case 26:
                        int id2 = Util.parseInt(call[1]);
                        for (int i = 0; i < this.partyMembers.size(); i++) {
                            if (((Combatant) this.partyMembers.elementAt(i)).id == id2) {
                                this.partyMembers.removeElementAt(i);
                                break;
                            }
                        }
                        continue;
                    case 27:
                        // Opcode 27 drops the first reserve member with that id, so opcode 23 will
                        // later create a fresh Combatant for it.
                        int id4 = Util.parseInt(call[1]);
                        for (int i = 0; i < this.reserveMembers.size(); i++) {
                            if (((Combatant) this.reserveMembers.elementAt(i)).id == id4) {
                                this.reserveMembers.removeElementAt(i);
                                break;
                            }
                        }
                        continue;
                    case 28:
                        // Opcode 28 changes the player's sprite and loads it only if the map has
                        // not already listed it, so loadScene can release it later.
                        this.playerSpriteName = "sprite_" + call[1];
                        MapScreen mapScreen = this.canvas.mapScreen;
                        String name = this.playerSpriteName;
                        Creature player;
                        if ((player = mapScreen.findActor(0)) != null) {
                            player.spriteName = name;
                            if (mapScreen.resourceNames.indexOf(name) == -1) {
                                Resources.loadSprite(name, player.width, player.height);
                                mapScreen.resourceNames.addElement(name);
                            }
                        }
                        continue;
                    case 29:
                        setPartyStats(Util.parseInt(call[1]), Util.parseInt(call[2]));
                        continue;
                    case 30:
                        // Opcode 30 is the one-time setup: the level cap list starts as the single
                        // value Util.maxLevel, named animations and behaviors are registered for
                        // lookup by later calls, system sprites and events are loaded, and the
                        // title scene (0) is shown.
                        this.canvas.setBusy(true);
                        try {
                            this.choiceList = null;
                            this.choiceList = new int[1];
                            this.choiceList[0] = Util.maxLevel;
                            Resources.putAnimation("1*1*1", new ActorAnimation("1*1*1"));
                            Resources.putAnimation("4*1*1", new ActorAnimation("4*1*1"));
                            Resources.putAnimation("4*2*2", new ActorAnimation("4*2*2"));
                            Resources.putAnimation("4*2*3", new ActorAnimation("4*2*3"));
                            Resources.putAnimation("4*2*4", new ActorAnimation("4*2*4"));
                            Resources.putAnimation("0*0*0", new ActorAnimation("0*0*0"));
                            Resources.putAnimation("0*0*1", new ActorAnimation("0*0*1"));
                            Resources.putBehavior("still", new Behavior(this));
                            Resources.putBehavior("manual", new ManualBehavior(this));
                            Resources.putBehavior("auto", new MoveRandomly(this));
                            Resources.putBehavior("serial", new SerialBehavior(this));
                            if (Util.loadingFrames != 0) {
                                // A negative loadingFrames selects the layout without a label in
                                // paintLoading; its absolute value is the frame count.
                                int k = Util.loadingFrames;
                                if (k < 0) {
                                    k = -k;
                                }
                                Resources.loadSprite("system_18", k);
                                Util.loadingSprite = Resources.get("system_18");
                            }
                            if (Util.digitFrames > 0) {
                                Resources.loadSprite("system_19", Util.digitFrames);
                                Util.digitSprite = Resources.get("system_19");
                            }
                            String smsIndexes;
                            if ((smsIndexes = Midlet.getProperty("SMS-MaxCount")) != null) {
                                Util.parseSmsConfig(smsIndexes, 1);
                                Util.smsMax = Util.parseInt(Util.smsNumber);
                            }
                            // Events are read from /event.bin through the shared Util.stream,
                            // which is cleared afterwards.
                            Util.openResource("/event.bin");
                            Resources.loadEvents(Util.stream);
                            Util.stream = null;
                            System.gc();
                            Resources.loadSprite("system_10", 12, 12);
                            Resources.loadSprite("system_11", 7, 11);
                            Resources.loadSprite("system_12", 4);
                            Resources.loadImage("system_8");
                            Resources.loadImage("system_9");
                            Util.actorIcons = Resources.get("system_10");
                            if (Util.smsEnabled) {
                                Resources.loadImage("system_27");
                                Util.smsIcon = Resources.get("system_27").image;
                            }
                            Resources.loadImage("system_25");
                            Resources.loadImage("system_26");
                            Util.dialogFrame = Resources.get("system_26");
                            Util.dialogHeight = Resources.get("system_25").height();
                            // The dialog background image is taken only once, so a repeated init
                            // keeps the first one.
                            if (this.textWindowImage == null) {
                                this.textWindowImage = Resources.get("system_25").image;
                            }
                            this.canvas.setBusy(false);
                            switchScene(0, 0);
                        } catch (Exception e) {
                            Util.log("cmdInitialize " + e);
                        }
                        break;
                    case 31:
                        // Opcode 31 switches scene and stops music, except when going to the map
                        // (4) with parameter 1.
                        int sceneId = Util.parseInt(call[1]);
                        int param = Util.parseInt(call[2]);
                        if (sceneId != 4 || param != 1) {
                            this.canvas.music.stop();
                        }
                        switchScene(sceneId, param);
                        continue;
                    case 32:
                        this.canvas.music.stop();
                        // Opcode 32 loads a scene record with the player on (x, y); the same
                        // coordinates become the player's previous position.
                        loadScene(Util.parseInt(call[1]), Util.parseInt(call[2]), Util.parseInt(call[3]), Util.parseInt(call[2]), Util.parseInt(call[3]), Util.parseInt(call[4]));
                        continue;
                    case 33:
                        playEffect(Util.parseInt(call[1]));
                        break;
                    case 34:
                        // Opcode 34 saves into call[1] or slot 4, forcing past the map's save
                        // lock; branchResult is 1 on success, 0 otherwise.
                        this.branchResult = saveGame(call.length >= 2 ? Util.parseInt(call[1]) : 4, true) ? 1 : 0;
                        continue;
                    case 35:
                        // Opcode 35 loads call[1] or slot 4; branchResult is 1 on success.
                        this.branchResult = loadGame(call.length >= 2 ? Util.parseInt(call[1]) : 4) ? 1 : 0;
                        continue;
                    case 36:
                        this.canvas.music.stop();
                        this.canvas.reset();
                        break;
                    case 37:
                        openShop(call);
                        break;
                    case 38:
                        addSkill(Util.parseInt(call[1]), Util.parseInt(call[2]));
                        continue;
                    case 39:
                        // Opcode 39 gives item call[1] to the party member with id call[2] and
                        // equips it; nothing happens if no member has that id.
                        int memberId = Util.parseInt(call[2]);
                        Combatant target = null;
                        for (int i = 0; i < this.partyMembers.size(); i++) {
                            if (((Combatant) this.partyMembers.elementAt(i)).id == memberId) {
                                target = (Combatant) this.partyMembers.elementAt(i);
                                break;
                            }
                        }
                        if (target != null) {
                            int itemId = Util.parseInt(call[1]);
                            Resources.addItem(itemId, 1);
                            target.equip(Resources.getItem(itemId), true);
                        }
                        continue;
                    case 40:
                        this.canvas.music.play(Util.parseInt(call[1]), Util.parseInt(call[2]));
                        continue;
                    case 41:
                        this.canvas.music.stop();
                        continue;
                    case 42:
                        if (call[1] != null) {
                            // Opcode 42 starts screen effect 5 with call[1] as its parameter and
                            // ends the pass.
                            this.effects.start(5, Util.parseInt(call[1]), 0, null);
                        }
                        break;
                    case 43:
                        // Opcode 43 tints the map: "reset" clears the tint level and step; with
                        // colour arguments it stores RGB and starts effect 7 with a delay (default
                        // 1); a lone mode 0 removes the tint. Nothing happens while tinting is
                        // disabled.
                        if (Util.tintDisabled) {
                            continue;
                        }
                        int delay = 1;
                        if (call[1].equals("reset")) {
                            Util.tintLevel = 0;
                            Util.tintStep = 0;
                            this.canvas.mapScreen.tinted = false;
                            break;
                        } else {
                            int mode = Util.parseInt(call[1]);
                            if (call.length >= 3) {
                                Util.tintColor[0] = Util.parseInt(call[2]);
                                Util.tintColor[1] = Util.parseInt(call[3]);
                                Util.tintColor[2] = Util.parseInt(call[4]);
                                if (call.length >= 6) {
                                    delay = Util.parseInt(call[5]);
                                }
                                this.effects.start(7, mode, delay, null);
                                break;
                            } else {
                                if (mode == 0) {
                                    this.canvas.mapScreen.tinted = false;
                                }
                            }
                        }
                        break;
                    case 44:
                        this.canvas.mapScreen.findActor(Util.parseInt(call[1])).solid = Util.parseInt(call[2]) != 0;
                        continue;
                    case 45:
                        // Opcode 45 packs three components into one colour, so 255, 128, 0 gives
                        // (255 << 16) | (128 << 8) | 0 = 16744448.
                        Util.colors[Util.parseInt(call[1])] = (Util.parseInt(call[2]) << 16) | (Util.parseInt(call[3]) << 8) | Util.parseInt(call[4]);
                        continue;
                    case 46:
                        Creature speedActor;
                        if ((speedActor = this.canvas.mapScreen.findActor(Util.parseInt(call[1]))) != null) {
                            // Speed and delay are stored as bytes, so values outside the byte
                            // range wrap.
                            speedActor.moveSpeed = (byte) Util.parseInt(call[2]);
                            if (call.length >= 4) {
                                speedActor.moveDelay = (byte) Util.parseInt(call[3]);
                            }
                        }
                        continue;
                    case 47:
                        this.shaking = Util.parseInt(call[1]) != 0;
                        continue;
                    case 48:
                        // Opcode 48 holds the script until the text window is blocking or
                        // finished; see the check at the top of runScript.
                        this.pauseRequested = true;
                        break;
                    case 49:
                        // Opcodes 49 to 52 store layout overrides that showTextWithPortrait uses
                        // only in fixed layout and only when above 0.
                        this.textWindow.xOverride = Util.parseInt(call[1]);
                        continue;
                    case 50:
                        this.textWindow.yOverride = Util.parseInt(call[1]);
                        continue;
                    case 51:
                        this.textWindow.lineOverride = Util.parseInt(call[1]);
                        continue;
                    case 52:
                        this.textWindow.widthOverride = Util.parseInt(call[1]);
                        continue;
                    case 53:
                        // Opcode 53 sets fixed layout, and optionally top placement and
                        // non-blocking text. Non-blocking text gives the player the "still"
                        // behavior so it cannot walk away. With fewer than three arguments both
                        // options return to false.
                        this.textWindow.fixedLayout = Util.parseInt(call[1]) != 0;
                        if (call.length >= 3 && call[2] != null) {
                            Util.dialogAtTop = Util.parseInt(call[2]) != 0;
                        }
                        if (call.length >= 4 && call[3] != null) {
                            this.textWindow.nonBlocking = Util.parseInt(call[3]) != 0;
                            if (this.textWindow.nonBlocking) {
                                this.canvas.mapScreen.findActor(0).setBehavior(Resources.getBehavior("still"));
                            }
                        }
                        if (call.length < 3) {
                            Util.dialogAtTop = false;
                            this.textWindow.nonBlocking = false;
                        }
                        break;
                    case 54:
                        Util.textMode = (byte) Util.parseInt(call[1]);
                        continue;
                    case 55:
                        // Opcode 55 queues the SMS-Intro text for entry n ahead of the rest of the
                        // script; with a second argument of 1 it is skipped once entry n is paid.
                        if (!Util.smsEnabled) {
                            continue;
                        }
                        int count = Util.parseInt(call[1]);
                        if (call.length > 2 && Util.parseInt(call[2]) == 1 && Util.smsPaid[count] == 1) {
                            continue;
                        }
                        String intro;
                        if ((intro = Midlet.getProperty("SMS-Intro" + count)) != null) {
                            enqueueCommands((Object[]) new String[]{"say", "-1", intro}, true);
                        }
                        continue;
                    case 56:
                        // Opcode 56 bills entry n: branchResult is 0 when SMS is disabled, stays 3
                        // when n is already paid, is 1 after a successful send and 0 on a failed
                        // send or missing property. With a fourth argument other than 1 a sent
                        // message is not recorded as paid.
                        boolean success = true;
                        this.branchResult = 0;
                        if (!Util.smsEnabled) {
                            continue;
                        }
                        this.branchResult = 3;
                        int smsFlag = Util.parseInt(call[1]);
                        if (Util.smsPaid[smsFlag] == 0) {
                            String smsCode;
                            if ((smsCode = Midlet.getProperty("SMS-Billing-Code" + smsFlag)) != null) {
                                Util.parseBillingCode(smsCode);
                                Util.smsNumber = Util.format(Util.smsNumber).toString();
                                Util.smsContent = Util.format(Util.smsContent).toString();
                                if (Util.sendSms(Util.smsContent, Util.smsNumber)) {
                                    if (call.length >= 4) {
                                        success = Util.parseInt(call[3]) == 1;
                                    }
                                    if (success) {
                                        Util.smsPaid[smsFlag] = 1;
                                        Util.saveSms(true);
                                    }
                                    this.branchResult = 1;
                                } else {
                                    this.branchResult = 0;
                                }
                            } else {
                                this.branchResult = 0;
                            }
                        }
                        // On failure with call[2] = 0, "reset" is prepended and then the message,
                        // giving [say, reset, rest], so the failure text shows before the reset.
                        if (this.branchResult == 0 && Util.parseInt(call[2]) == 0) {
                            enqueueCommands((Object[]) new String[]{"reset"}, true);
                            String faile;
                            if ((faile = Midlet.getProperty("SMS-Faile")) == null) {
                                enqueueCommands((Object[]) new String[]{"say", "-1", "发送短信失败,无法继续游戏，游戏将退出。"}, true);
                            } else {
                                enqueueCommands((Object[]) new String[]{"say", "-1", faile}, true);
                            }
                        }
                        continue;
                    case 57:
                        // Opcode 57 ends the pass and waits that many frames before the next one.
                        this.delayFrames = Util.parseInt(call[1]);
                        break;
                    case 58:
                        releaseHead(Util.parseInt(call[1]));
                        continue;
                    case 59:
                        // Opcode 59 hands the whole call to screen effect 20.
                        this.effects.start(20, 0, 0, call);
                        break;
                    case 60:
                        // Opcodes 60 and 62 load and release image /sN.png, cached under its own
                        // path.
                        Resources.putImage(GameCanvas.loadImage("/s" + Util.parseInt(call[1]) + ".png"), "/s" + Util.parseInt(call[1]) + ".png");
                        continue;
                    case 61:
                        // Opcode 61 manages overlay entries: with one argument it removes the
                        // entry with that id, with up to four it adds a still entry (kind 1), with
                        // more a sliding one (kind 2) that update moves.
                        if (call.length <= 2) {
                            this.animations.removeEntry(Util.parseInt(call[1]));
                        } else if (call.length <= 5) {
                            this.animations.addEntry(1, Util.parseInt(call[2]), Util.parseInt(call[3]), Util.parseInt(call[1]), call);
                        } else {
                            this.animations.addEntry(2, Util.parseInt(call[2]), Util.parseInt(call[3]), Util.parseInt(call[1]), call);
                        }
                        break;
                    case 62:
                        Resources.release("/s" + Util.parseInt(call[1]) + ".png");
                        continue;
                    case 63:
                        // Opcode 63 ends the pass and holds the script until update sees the actor
                        // arrive.
                        this.waitingForActor = true;
                        this.waitActorId = Util.parseInt(call[1]);
                        this.busyCount++;
                        break;
                    case 64:
                        // Opcode 64 with one argument sets that item's count through addItem with
                        // 0; with two it removes a skill from a member.
                        if (call.length == 2) {
                            Resources.addItem(Util.parseInt(call[1]), 0);
                        } else if (call.length == 3) {
                            removeSkill(Util.parseInt(call[1]), Util.parseInt(call[2]));
                        }
                        continue;
                    case 65:
                        // Opcode 65 levels a member to call[2], or one level up when it is
                        // missing.
                        Combatant member = this.canvas.mapScreen.findMember(Util.parseInt(call[1]));
                        if (call.length >= 3) {
                            advanceSprite(member, Util.parseInt(call[2]));
                        } else {
                            advanceSprite(member, -1);
                        }
                        continue;
                    case 66:
                        // Opcode 66 adds a trigger: a point count n, then 2n coordinates, then the
                        // script. With "2,1,1,1,2,S" coordCount is 4, points are (1,1) and (1,2),
                        // and the script is call[6].
                        int coordCount = Util.parseInt(call[1]) << 1;
                        Object[] points = new Object[coordCount / 2];
                        int write = 0;
                        for (int m = 0; m < coordCount; m += 2) {
                            short[] point = new short[2];
                            point[0] = (short) Util.parseInt(call[m + 2]);
                            point[1] = (short) Util.parseInt(call[m + 3]);
                            points[write++] = point;
                        }
                        Object[] triggerScript = Util.split(call[coordCount + 2], '/', ',');
                        this.canvas.mapScreen.triggers.addElement(new TriggerEntry(points, triggerScript));
                        continue;
                    case 67:
                        // Opcode 67: a ghost actor's tile in the collision map is rewritten from
                        // kind + 10 to occupiedMark, and back when ghosting ends; other values are
                        // left as they are.
                        Creature ghostActor = this.canvas.mapScreen.findActor(Util.parseInt(call[1]));
                        boolean ghost = Util.parseInt(call[2]) != 0;
                        ghostActor.ghost = ghost;
                        if (ghost) {
                            if (ghostActor.collisionMap[(ghostActor.tileY * ghostActor.mapColumns) + ghostActor.tileX] == ((byte) (ghostActor.kind + 10))) {
                                ghostActor.collisionMap[(ghostActor.tileY * ghostActor.mapColumns) + ghostActor.tileX] = (byte) ghostActor.occupiedMark;
                            }
                        } else if (ghostActor.collisionMap[(ghostActor.tileY * ghostActor.mapColumns) + ghostActor.tileX] == ((byte) ghostActor.occupiedMark)) {
                            ghostActor.collisionMap[(ghostActor.tileY * ghostActor.mapColumns) + ghostActor.tileX] = (byte) (ghostActor.kind + 10);
                        }
                        continue;
                    case 68:
                        this.conditions.apply(call[1]);
                        continue;
                    case 69:
                        // Opcode 69 controls the flash-and-lines entry with the fixed id
                        // 2147483646: sub-command 0 with action 1 removes it, sub-command 1 adds
                        // it with strength call[2] and duration call[3] or 70. loadGame re-adds it
                        // under the same id.
                        int command = Util.parseInt(call[1]);
                        switch (command) {
                            case 0:
                                int action = Util.parseInt(call[2]);
                                int entryId;
                                switch (action) {
                                    case 1:
                                        entryId = 2147483646;
                                        break;
                                    default:
                                        entryId = -1;
                                        break;
                                }
                                if (entryId != -1) {
                                    this.animations.removeEntry(entryId);
                                }
                                break;
                            case 1:
                                int duration = 70;
                                if (call.length >= 4) {
                                    duration = Util.parseInt(call[3]);
                                }
                                this.animations.addEntry(3, 2147483646, Util.parseInt(call[2]), duration, null);
                                break;
                        }
                        break;
                    case 70:
                        // Opcode 70 switches random encounters on only for value 1 and restarts
                        // the countdown.
                        this.encountersEnabled = Util.parseInt(call[1]) == 1;
                        this.canvas.mapScreen.resetEncounterCountdown();
                        break;
                    case 71:
                        this.canvas.mapScreen.saveAllowed = Util.parseInt(call[1]) != 0;
                        continue;
                    case 72:
                        setSpotlight(Util.parseInt(call[1]) == 1, call.length > 2 ? Util.parseInt(call[2]) : 0);
                        break;
                    case 73:
                        // Region bounds are inclusive tile coordinates left, top, right, bottom,
                        // and the tile list uses the monster table layout read by
                        // checkRandomEncounter.
                        int slotIdx = Util.parseInt(call[1]);
                        // Region slot n uses encounterRegions[2n] for the rectangle and
                        // encounterRegions[2n + 1] for its tile list. encounterRegions holds 40
                        // entries, so n runs 0..19. Fewer than four arguments just clears the slot.
                        this.encounterRegions[slotIdx << 1] = null;
                        this.encounterRegions[(slotIdx << 1) + 1] = null;
                        if (call.length >= 4) {
                            short[] region = new short[4];
                            region[0] = (short) Util.parseInt(call[2]);
                            region[1] = (short) Util.parseInt(call[3]);
                            region[2] = (short) Util.parseInt(call[4]);
                            region[3] = (short) Util.parseInt(call[5]);
                            short[] tiles = new short[call.length - 6];
                            int t = 0;
                            for (int k = 0; k < call.length - 6; k++) {
                                tiles[t++] = (short) Util.parseInt(call[k + 6]);
                            }
                            this.encounterRegions[slotIdx << 1] = region;
                            this.encounterRegions[(slotIdx << 1) + 1] = tiles;
                        }
                        break;
                    case 74:
                        // Opcode 74: -1 leaves a screen's enabled flag unchanged, 1 enables it and
                        // any other value disables it.
                        if (Util.parseInt(call[1]) != -1) {
                            this.canvas.statusScreen.enabled = Util.parseInt(call[1]) == 1;
                        }
                        if (call.length >= 3 && Util.parseInt(call[2]) != -1) {
                            this.canvas.mapScreen.enabled = Util.parseInt(call[2]) == 1;
                        }
                        break;
                    case 75:
                        // Opcode 75 fills ScreenEffects.settings: "reset" restores 0, 7 and -1 for
                        // the rest; otherwise settings[i] comes from call[i - 1] and settings[1]
                        // becomes settings[5] / 15, so 45 gives 3.
                        if (call[1].equals("reset")) {
                            ScreenEffects.settings[0] = 0;
                            ScreenEffects.settings[1] = 7;
                            for (int i = 2; i < ScreenEffects.settings.length; i++) {
                                ScreenEffects.settings[i] = -1;
                            }
                            break;
                        }
                        ScreenEffects.settings[0] = 1;
                        for (int i = 2; i < ScreenEffects.settings.length; i++) {
                            ScreenEffects.settings[i] = Util.parseInt(call[i - 1]);
                        }
                        ScreenEffects.settings[1] = ScreenEffects.settings[5] / 15;
                        break;
                    case 76:
                        // Opcode 76 edits an item: field 0 type, 1 price, 2 stats, 3 requirements;
                        // stats and requirements take every remaining argument.
                        UnitData item = Resources.getItem(Util.parseInt(call[1]));
                        switch (Util.parseInt(call[2])) {
                            case 0:
                                item.type = (byte) Util.parseInt(call[3]);
                                break;
                            case 1:
                                item.price = Util.parseInt(call[3]);
                                break;
                            case 2:
                                item.stats = null;
                                item.stats = new short[call.length - 3];
                                for (int i = 0; i < call.length - 3; i++) {
                                    item.stats[i] = (short) Util.parseInt(call[i + 3]);
                                }
                                break;
                            case 3:
                                item.requirements = null;
                                item.requirements = new short[call.length - 3];
                                for (int i = 0; i < call.length - 3; i++) {
                                    item.requirements[i] = (short) Util.parseInt(call[i + 3]);
                                }
                                break;
                        }
                        break;
                    case 77:
                        // Opcode 77 reads the number inside "mem[...]": for "mem[12]" start
                        // becomes 4, end 6, and substring(4, 6) gives 12. An argument without
                        // "mem[" changes nothing.
                        int end = 0;
                        int start;
                        if ((start = call[1].indexOf("mem[")) != -1) {
                            start += 4;
                            for (int j = start; j < call[1].length(); j++) {
                                if (call[1].charAt(j) == ']') {
                                    end = j;
                                    break;
                                }
                            }
                            this.textSpeed = Integer.parseInt(call[1].substring(start, end));
                        }
                        break;
                    case 78:
                        continue;
                    case 79:
                        // Opcode 79 replaces the flags with a zeroed array of that length, at
                        // least 1 so saving always has an array to write.
                        int flagCount = Util.parseInt(call[1]);
                        this.gameFlags = null;
                        this.gameFlags = new int[flagCount > 0 ? flagCount : 1];
                        break;
                    case 80:
                        // Opcode 80 ignores indices past the six slots.
                        int valueIdx = Util.parseInt(call[1]);
                        if (valueIdx < this.slotValues.length) {
                            this.slotValues[valueIdx] = Util.parseInt(call[2]);
                        }
                        break;
                    case 81:
                        // Opcode 81 enables slot 0, 1 or 2 and optionally sets its level.
                        int slot = Util.parseInt(call[1]);
                        if (slot == 0) {
                            this.slot0Enabled = true;
                        }
                        if (slot == 1) {
                            this.slot1Enabled = true;
                        }
                        if (slot == 2) {
                            this.slot2Enabled = true;
                        }
                        if (call.length > 2) {
                            this.slotLevels[slot] = Util.parseInt(call[2]);
                        }
                        continue;
                    case 82:
                        this.levelCapReached = Util.parseInt(call[1]);
                        continue;
                    case 83:
                        // Every argument is a level cap, and the list index starts at the first
                        // one. levelUp refuses to go past the current cap.
                        int cnt = call.length - 1;
                        this.choiceList = null;
                        this.choiceList = new int[cnt];
                        for (int i = 0; i < cnt; i++) {
                            this.choiceList[i] = Util.parseInt(call[i + 1]);
                        }
                        this.choiceIndex = 0;
                        continue;
                    case 84:
                        // Opcode 84 picks which cap in choiceList levelUp uses; an index past the
                        // list removes the cap check.
                        this.choiceIndex = Util.parseInt(call[1]);
                        continue;
                    case 85:
                        // Opcode 85 opens the confirmation popup: first argument 1 takes app
                        // property SMS-Intro n, otherwise the text itself. Once the sent count
                        // reaches the maximum, the prompt becomes SMS-Full or the chosen SMS-Intro
                        // entry. A null prompt shows nothing; otherwise the script holds until a
                        // key closes it.
                        String prompt;
                        if (Util.parseInt(call[1]) == 1) {
                            int idx5 = Util.parseInt(call[2]);
                            if ((prompt = Midlet.getProperty("SMS-Intro" + idx5)) == null) {
                                prompt = "缺少对应字段 " + "SMS-Intro" + idx5;
                            }
                        } else {
                            prompt = call[2];
                        }
                        if (call.length > 3) {
                            Util.smsIntroIndex = Util.parseInt(call[3]);
                        }
                        if (Util.smsSent >= Util.smsMax) {
                            if (Util.smsIntroIndex == -1) {
                                prompt = Midlet.getProperty("SMS-Full");
                            } else {
                                prompt = Midlet.getProperty("SMS-Intro" + Util.smsIntroIndex);
                            }
                        }
                        if (prompt != null) {
                            this.popupBox = new TextBox();
                            // The popup box is 168 by 187 at (6, 5), leaving room under it for the
                            // divider and labels drawn by paint.
                            this.popupBox.setText(prompt, 6, 5, 168, 187, 1, Util.textColor, 6, true);
                            this.busyCount++;
                            this.blockCount++;
                        }
                        break;
                    case 86:
                        Util.setVolume(Util.parseInt(call[1]) == 1, Util.parseInt(call[2]), Util.parseInt(call[3]));
                        continue;
                    case 87:
                        // Opcode 87 sets the message limit and optional limit text, then writes
                        // the settings.
                        Util.smsMax = Util.parseInt(call[1]);
                        if (call.length > 2) {
                            Util.smsMaxText = call[2];
                        }
                        Util.syncSettings(true);
                        break;
                    case 88:
                        // Opcode 88 rebuilds the hint: 0 clears it, 1 uses call[2], 2 reuses
                        // introKey, 3 takes SMS-Intro n. Modes 4 and 5 prefer the limit text from
                        // resolveSmsText and otherwise use call[2] or SMS-Intro n, storing call[3]
                        // as the tip index.
                        this.hintView = null;
                        switch (Util.parseInt(call[1])) {
                            case 0:
                                this.introKey = null;
                                break;
                            case 1:
                                String msg = Util.format(call[2]).toString();
                                this.introKey = call[2];
                                this.hintView = new ScrollingText(msg);
                                break;
                            case 2:
                                if (this.introKey != null) {
                                    String msg2 = Util.format(this.introKey).toString();
                                    this.hintView = new ScrollingText(msg2);
                                }
                                break;
                            case 3:
                                this.introKey = Midlet.getProperty("SMS-Intro" + Util.parseInt(call[2]));
                                String msg3 = Util.format(this.introKey).toString();
                                this.hintView = new ScrollingText(msg3);
                                break;
                            case 4:
                                String msg4;
                                if ((msg4 = resolveSmsText()) == null) {
                                    this.introKey = call[2];
                                    msg4 = Util.format(this.introKey).toString();
                                    Util.smsTipIndex = Util.parseInt(call[3]);
                                }
                                this.hintView = new ScrollingText(msg4);
                                break;
                            case 5:
                                if ((msg4 = resolveSmsText()) == null) {
                                    int idx6 = Util.parseInt(call[2]);
                                    this.introKey = Midlet.getProperty("SMS-Intro" + idx6);
                                    msg4 = Util.format(this.introKey).toString();
                                    Util.smsTipIndex = Util.parseInt(call[3]);
                                }
                                this.hintView = new ScrollingText(msg4);
                                break;
                        }
                        break;
                    case 89:
                        // Opcode 89 sets the battle background; the argument "null" sets an empty
                        // picture path and keeps the other values.
                        if (call[1].equals("null")) {
                            this.canvas.battleScreen.picPath = "";
                            break;
                        }
                        this.canvas.battleScreen.effectCount = Util.parseInt(call[1]);
                        this.canvas.battleScreen.frameIndex = Util.parseInt(call[2]);
                        this.canvas.battleScreen.picPath = call[3];
                        break;
                    case 90:
                        // Opcode 90 hands control to the extra screen; resumeMode makes the next
                        // initScene undo these two raises instead of rebuilding everything.
                        this.resumeMode = true;
                        this.busyCount++;
                        this.blockCount++;
                        this.canvas.extraScreen.open(call[1]);
                        this.canvas.showScreen(this.canvas.extraScreen);
                        break;
                    default:
                        continue;
                }
                // Reached only by break: the pass ends and the remaining calls wait for the next
                // update.
                return;
            }
            // The queue has drained, so no dialog background is left behind.
            this.textWindow.showBackground = false;
            return;
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * Puts the skill into the first empty (0) slot of the first party member with that id; a full
     * skill list or an unknown member leaves everything unchanged.
     */
    private void addSkill(int memberId, int skillId) {
        for (int i = 0; i < this.partyMembers.size(); i++) {
            Combatant member;
            if ((member = (Combatant) this.partyMembers.elementAt(i)).id == memberId) {
                for (int k = 0; k < member.skills.length; k++) {
                    if (member.skills[k] == 0) {
                        member.skills[k] = (short) skillId;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Clears the first slot holding the skill; other copies of the same skill stay.
     */
    private void removeSkill(int memberId, int skillId) {
        for (int i = 0; i < this.partyMembers.size(); i++) {
            Combatant member;
            if ((member = (Combatant) this.partyMembers.elementAt(i)).id == memberId) {
                for (int k = 0; k < member.skills.length; k++) {
                    if (member.skills[k] == skillId) {
                        member.skills[k] = 0;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Arguments: 1 when either side may flee, the defeat flag, a map data index whose absolute
     * value selects the record, a monster count, and that many monster ids. A negative index is
     * also remembered by the battle screen. Every party member is reset to state 0 and joins before
     * the enemies.
     */
    private void startFight(String[] args) {
        this.fleeAllowed = Util.parseInt(args[1]);
        this.defeatFlag = Util.parseInt(args[2]);
        // The record number is the absolute index, so -3 and 3 read the same map data.
        Util.openResource("/mapdata", Math.abs(Util.parseInt(args[3])));
        if (Util.parseInt(args[3]) < 0) {
            this.canvas.battleScreen.mapPicId = Util.parseInt(args[3]);
        }
        this.canvas.battleScreen.tilesetName = null;
        // The battle map draws with the tileset of the map currently loaded.
        this.canvas.battleScreen.tilesetName = this.canvas.mapScreen.mapName;
        this.canvas.battleScreen.readMap(Util.stream);
        Util.stream = null;
        for (int i = 0; i < this.partyMembers.size(); i++) {
            Combatant mz;
            (mz = (Combatant) this.partyMembers.elementAt(i)).state = 0;
            this.canvas.battleScreen.addSprite(mz);
        }
        int jt = Util.parseInt(args[4]);
        for (int i = 0; i < jt; i++) {
            this.canvas.battleScreen.addSprite(new Combatant(Util.parseInt(args[i + 5]), true));
        }
        // Twenty frames pass before the script runs again, giving the battle screen time to start.
        this.delayFrames = 20;
        switchScene(3, 0);
    }

    /**
     * Argument 0 opens buy mode and rebuilds the stock from the remaining item ids; any other
     * value opens sell mode and keeps the old stock. Both end on the shop scene (2).
     */
    private void openShop(String[] args) {
        if (Util.parseInt(args[1]) == 0) {
            ShopScreen.buyMode = true;
            this.canvas.shopScreen.shopItems.removeAllElements();
            for (int i = 2; i < args.length; i++) {
                UnitData item;
                (item = Resources.getItem(Util.parseInt(args[i]))).nextPage = 2;
                this.canvas.shopScreen.shopItems.addElement(item);
            }
        } else {
            ShopScreen.buyMode = false;
        }
        switchScene(2, 0);
    }

    /**
     * For each party member, a value of 0 or more sets the stat directly and -1 fills it from the
     * matching maximum; other negative values leave it. Any HP change also clears the dead flag.
     */
    private void setPartyStats(int hp, int mp) {
        for (int i = 0; i < this.partyMembers.size(); i++) {
            Combatant member = (Combatant) this.partyMembers.elementAt(i);
            if (hp >= 0) {
                member.setStat(3, 0, hp, true);
                member.dead = false;
            }
            if (hp == -1) {
                member.setStat(3, 0, member.stat(2, 3), true);
                member.dead = false;
            }
            if (mp >= 0) {
                member.setStat(5, 0, mp, true);
            }
            if (mp == -1) {
                member.setStat(5, 0, member.stat(4, 3), true);
            }
        }
    }

    /**
     * Modes 0 and 1 centre the effect on the player's tile: offset + tile * 16 + 8, so tile 3
     * gives offset + 56. Modes 2, 3, 4, 6 and 8 use fixed parameters, and any other mode does
     * nothing.
     */
    private void playEffect(int mode) {
        if (mode == 0 || mode == 1) {
            Creature player = null;
            if (this.canvas.mapScreen != null) {
                player = this.canvas.mapScreen.findActor(0);
            }
            if (player != null) {
                this.effects.start(mode, this.canvas.mapScreen.offsetX + (player.tileX << 4) + 8, this.canvas.mapScreen.offsetY + (player.tileY << 4) + 8, null);
            }
        }
        if (mode == 2 || mode == 3) {
            this.effects.start(mode, 0, 0, null);
        }
        if (mode == 4) {
            this.effects.start(mode, 40, 0, null);
        }
        if (mode == 6) {
            this.effects.start(mode, 1, 0, null);
        }
        if (mode == 8) {
            this.effects.start(mode, 0, 0, null);
        }
    }

    /**
     * Reads a scene record and rebuilds the map. The field order in the stream is fixed: tileset,
     * map data index, monster table, save flag, triggers, init script, then the actors. The player
     * is added last from the first party member, facing playerDir, with prevX and prevY kept in its
     * own prevX and prevY.
     */
    private void loadScene(int sceneIdx, int x, int y, int prevX, int prevY, int playerDir) {
        try {
            this.canvas.setBusy(true);
            // Raised for the whole reload and lowered near the end even when reading fails, so the
            // script never runs against a half-built map.
            this.busyCount++;
            this.canvas.mapScreen.tinted = false;
            Util.tintStep = 0;
            Util.tintLevel = 0;
            Util.openResource("scene", sceneIdx);
            MapScreen map = this.canvas.mapScreen;
            DataInputStream stream = Util.stream;
            try {
                map.canvas.setBusy(true);
                // Entry id -1 is passed to removeEntry before the map is rebuilt.
                map.canvas.script.animations.removeEntry(-1);
                if (map.actors != null) {
                    map.actors.removeAllElements();
                }
                if (map.tileTable != null) {
                    map.tileTable.clear();
                }
                if (map.triggers != null) {
                    map.triggers.removeAllElements();
                    map.triggers = null;
                    map.initScript = null;
                }
                map.extraLayer = null;
                map.overlayLayer = null;
                map.baseLayer = null;
                map.currentMonsters = null;
                // Encounter regions belong to one scene and are cleared on every load.
                for (int i = 0; i < 40; i++) {
                    map.canvas.script.encounterRegions[i] = null;
                }
                System.gc();
                map.sceneId = sceneIdx;
                Vector names = new Vector();
                int tileset = stream.readUnsignedShort();
                map.mapName = "mappic_" + tileset;
                names.addElement(map.mapName);
                // The scene record names a separate map data record, read through the shared
                // Util.stream and then cleared.
                Util.openResource("/mapdata", stream.readUnsignedShort());
                map.readMap(Util.stream);
                Util.stream = null;
                map.monsterTable = Util.readShorts(stream);
                map.saveAllowed = stream.readBoolean();
                if (map.triggers != null) {
                    map.triggers.removeAllElements();
                    map.triggers = null;
                }
                map.triggers = new Vector();
                Util.parseTriggers(Util.readString(stream), map.triggers);
                map.initScript = Util.readScript(stream);
                int actorCount = stream.readInt();
                map.actorPositions = null;
                if (actorCount > 0) {
                    // Start tiles of every actor as x, y pairs; saveGame refuses to save while the
                    // player stands on one of them.
                    map.actorPositions = new short[actorCount << 1];
                }
                for (int i = 0; i < actorCount; i++) {
                    byte actorId = stream.readByte();
                    String actorName = Util.readString(stream);
                    short posX = stream.readShort();
                    map.actorPositions[i << 1] = posX;
                    short posY = stream.readShort();
                    map.actorPositions[(i << 1) + 1] = posY;
                    byte dir = stream.readByte();
                    byte initFace = stream.readByte();
                    byte trigMode = stream.readByte();
                    byte frameDelay = stream.readByte();
                    ActorAnimation animation = Resources.getAnimation(Util.readString(stream));
                    String sprite = "sprite_" + Util.readString(stream);
                    names.addElement(sprite);
                    Behavior behavior = Resources.getBehavior(Util.readString(stream));
                    ByteTable path = Util.readPath(stream);
                    byte talkMode = stream.readByte();
                    Object[] script = Util.readScript(stream);
                    byte spriteHeight = (byte) stream.readUnsignedByte();
                    Creature actor;
                    (actor = new Creature(actorId, actorName, posX, posY, dir, initFace, trigMode, frameDelay, animation,
                            sprite, behavior, path, talkMode, script, 16, spriteHeight)).attach(map.mapWidth, map.mapHeight, map.extraLayer);
                    map.actors.addElement(actor);
                }
                names.addElement(map.canvas.script.playerSpriteName);
                // The player is always actor id 0 with the "manual" behavior and is added last, so
                // findActor(0) and focusActor point to it.
                Creature player = new Creature(0, ((Combatant) map.canvas.script.partyMembers.elementAt(0)).displayName, x, y, (byte) playerDir, (byte) 0,
                        map.canvas.script.rememberedState, (byte) 2, Resources.getAnimation(Util.playerAnim), map.canvas.script.playerSpriteName, Resources.getBehavior("manual"), null,
                        (byte) 0, null, 16, Util.playerHeight);
                player.attach(map.mapWidth, map.mapHeight, map.extraLayer);
                player.prevX = (short) prevX;
                player.prevY = (short) prevY;
                map.actors.addElement(player);
                map.focusActor = player;
                map.centerView();
                stream.close();
                // Resources from the previous scene not needed now are released; i-- keeps the
                // loop from skipping the element that moves into the freed index.
                for (int i = 0; i < map.resourceNames.size(); i++) {
                    if (names.indexOf(map.resourceNames.elementAt(i)) == -1) {
                        Resources.release((String) map.resourceNames.elementAt(i));
                        map.resourceNames.removeElementAt(i--);
                    }
                }
                System.gc();
                for (int i = 0; i < names.size(); i++) {
                    String resource;
                    // Tileset sprites are loaded as 16 by 16 frames; the actors' sprites follow
                    // with their own frame sizes.
                    if ((resource = (String) names.elementAt(i)).indexOf("mappic") > -1) {
                        Resources.loadSprite(resource, 16, 16);
                    }
                    if (map.resourceNames.indexOf(resource) == -1) {
                        map.resourceNames.addElement(resource);
                    }
                }
                for (int i = 0; i < map.actors.size(); i++) {
                    Creature actor;
                    Resources.loadSprite((actor = (Creature) map.actors.elementAt(i)).spriteName, actor.width, actor.height);
                }
                names.removeAllElements();
                map.resetEncounterCountdown();
                map.fullRedraw = true;
                map.frameIndex = 0;
                if (map.frameGraphics != null) {
                    // The clip of the first frame buffer covers the whole 176 by 208 screen before
                    // drawing starts.
                    map.frameGraphics[map.frameIndex].setClip(0, 0, 176, 208);
                }
                map.canvas.setBusy(false);
            } catch (Exception e) {
                Util.log("loadScene:" + e);
                stream.close();
            }
            // Prepending gives [effect 8, scene init script, rest of queue], so the arrival effect
            // runs before the scene's own script.
            if (this.canvas.mapScreen.initScript != null) {
                enqueueCommands(this.canvas.mapScreen.initScript, true);
            }
            if (!this.firstScene) {
                enqueueCommands(new String[]{"effect", "8"}, true);
            }
            this.firstScene = false;
            this.busyCount--;
            this.blocked = false;
            Util.stream = null;
            // A fade is started only when none is running, so loadGame's 20-frame fade is kept.
            if (this.fadeCounter == 0) {
                startFade(-1);
            }
            // Keys pressed during loading are dropped so they do not act on the new scene.
            KeyState.clearKeys();
            System.gc();
            Thread.yield();
            this.canvas.setBusy(false);
        } catch (Exception e) {
            Util.log("cmdSetScene:" + e);
        }
    }

    /**
     * Sets busy so update, paint and keys skip the scene while it is swapped. The old scene
     * releases its resources before the new one initialises. The shop (2) skips the busy indicator
     * and the 30 ms pause. Going from map (4) to battle (3) plays effect 3.
     */
    public final void switchScene(int sceneIdx, int mode) {
        this.busy = true;
        KeyState.clearKeys();
        try {
            this.currentSceneId = sceneIdx;
            if (!(this.currentSceneId == 2 || this.activeSceneId == 2)) {
                this.canvas.setBusy(true);
                Thread.sleep(30);
            }
            if (!(this.activeSceneId == -1 || this.currentScene == null)) {
                this.currentScene.releaseResources();
            }
            // The previous id is kept for the map-to-battle check after activeSceneId changes.
            int previousSceneId = this.activeSceneId;
            this.activeSceneId = sceneIdx;
            this.currentScene = (BaseScreen) this.sceneList.elementAt(sceneIdx);
            if (this.currentScene != null) {
                this.currentScene.initScene();
            }
            if (previousSceneId == 4 && sceneIdx == 3) {
                playEffect(3);
            }
        } catch (Exception e) {
        } finally {
            // Runs even when initScene throws, so input and painting are never left blocked.
            this.busy = false;
            KeyState.clearKeys();
            this.canvas.setBusy(false);
        }
    }

    /**
     * Argument layout: id, name, x, y, facing, two unread values, frame delay, animation, sprite
     * number, behavior, a path register or -1, talk mode, a script register or -1, and optional
     * frame sizes. Returns true when the sprite has no path or when parsing fails, so the script
     * goes on.
     */
    private boolean addSprite(String[] call) {
        try {
            int id = Util.parseInt(call[1]);
            String name = call[2];
            int tileX = Util.parseInt(call[3]);
            int tileY = Util.parseInt(call[4]);
            byte dir = (byte) Util.parseInt(call[5]);
            byte initFace = (byte) Util.parseInt(call[6]);
            byte trigMode = (byte) Util.parseInt(call[7]);
            byte frameDelay = (byte) Util.parseInt(call[8]);
            ActorAnimation animation = Resources.getAnimation(call[9]);
            String spriteName = "sprite_" + Util.parseInt(call[10]);
            Behavior behavior = Resources.getBehavior(call[11]);
            ByteTable path = null;
            // A register index of -1, or an empty register, gives the sprite no path or no talk
            // script.
            if (!(Util.parseInt(call[12]) == -1 || this.registers[Util.parseInt(call[12])] == null)) {
                path = (ByteTable) this.registers[Util.parseInt(call[12])];
            }
            byte talkMode = (byte) Util.parseInt(call[13]);
            Object[] talkScript = null;
            if (!(Util.parseInt(call[14]) == -1 || this.registers[Util.parseInt(call[14])] == null)) {
                talkScript = (Object[]) this.registers[Util.parseInt(call[14])];
            }
            // Frames default to 16 wide and 24 high; 16 elements give a height in call[15], 17
            // elements give width and height in call[15] and call[16].
            int frameHeight = 24;
            int frameWidth = 16;
            if (call.length == 16 && call[15] != null) {
                frameHeight = Util.parseInt(call[15]);
            }
            if (call.length == 17 && call[16] != null) {
                frameWidth = Util.parseInt(call[15]);
                frameHeight = Util.parseInt(call[16]);
            }
            // The sprite name is recorded so the next loadScene can release it.
            this.canvas.mapScreen.resourceNames.addElement(spriteName);
            Resources.loadSprite(spriteName, frameWidth, frameHeight);
            Creature creature = new Creature(id, name, tileX, tileY, dir, initFace, trigMode, frameDelay, animation, spriteName, behavior, path, talkMode, talkScript, frameWidth, frameHeight);
            creature.attach(this.canvas.mapScreen.mapWidth, this.canvas.mapScreen.mapHeight, this.canvas.mapScreen.extraLayer);
            MapScreen mapScreen = this.canvas.mapScreen;
            if (mapScreen.actors.indexOf(creature) < 0) {
                mapScreen.actors.addElement(creature);
            }
            // A sprite with a path ends the script pass so it can start walking first.
            return path == null;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Uses Util.defaultDuration; the duration matters only for timed text.
     */
    public final void showText(int headId, String text, String choices, boolean timed) {
        showTextWithPortrait(headId, text, choices, timed, Util.defaultDuration);
    }

    /**
     * A new window is built only while none is visible, otherwise the call just sets onHold.
     * Blocking windows raise busyCount and every window raises blockCount; update lowers both when
     * the window closes. Head -1 keeps the previous portrait key, and -2 hides the speaker name.
     */
    private void showTextWithPortrait(int headId, String text, String choices, boolean timed, int duration) {
        Creature speaker = this.canvas.mapScreen.findActor(headId);
        String speakerName = null;
        // Only an actor found with id 0 or above gives a speaker name.
        if (!(speaker == null || headId < 0)) {
            speakerName = speaker.name;
        }
        if (!textWindow.visible) {
            if (!textWindow.nonBlocking) {
                textWindow.owner.busyCount++;
            }
            textWindow.owner.blockCount++;
            if (headId != -1) {
                textWindow.headKey = "say_head" + headId;
            }
            textWindow.showName = headId != -2;
            textWindow.speakerName = speakerName;
            textWindow.text = text;
            textWindow.choices = choices;
            textWindow.timed = timed;
            textWindow.lineCount = 1;
            textWindow.pageStart = 0;
            textWindow.colors[0] = Util.textColors[0];
            textWindow.colors[1] = Util.textColors[1];
            int i = 0;
            // "$$id" placeholders are replaced by a name
            StringBuffer formatted = Util.format(textWindow.text);
            while (true) {
                textWindow.text = formatted.toString();
                if ((i = textWindow.text.indexOf("$$", i)) == -1) {
                    break;
                }
                String token;
                // "$$" followed by a token is replaced by a name: a positive number reads name
                // entry n, 0 or below reads actor -n, so "$$0" gives the player's name. A "$$"
                // with no token is stepped over.
                if ((token = Util.readToken(textWindow.text, i + 2)).length() > 0) {
                    formatted.delete(i, i + (token.length() + 2));
                    String name;
                    int nameId = Util.parseInt(token);
                    if (nameId > 0) {
                        name = Resources.getNameEntry(nameId).name;
                    } else {
                        name = textWindow.owner.canvas.mapScreen.findActor(-nameId).name;
                    }
                    formatted.insert(i, name);
                } else {
                    i += 2;
                }
            }
            // Timed text counts a literal backslash-n as a second line. With two lines textWidth
            // holds the second line's width when it is the narrower one, otherwise the first
            // line's width negated.
            if (textWindow.timed) {
                for (i = 0; i < textWindow.text.length(); i++) {
                    if (textWindow.text.charAt(i) == '\\' && textWindow.text.charAt(i + 1) == 'n') {
                        textWindow.lineCount++;
                        break;
                    }
                }
                if (textWindow.lineCount > 1) {
                    int secondLineWidth = Util.textWidth(textWindow.text.substring(i + 2, textWindow.text.length()));
                    textWindow.textWidth = Util.textWidth(textWindow.text.substring(0, i));
                    textWindow.textWidth = secondLineWidth < textWindow.textWidth ? secondLineWidth : -textWindow.textWidth;
                } else {
                    textWindow.textWidth = Util.textWidth(textWindow.text);
                }
            }
            // A duration of 0 falls back to Util.defaultDuration.
            textWindow.duration = duration == 0 ? Util.defaultDuration : duration;
            textWindow.revealing = true;
            textWindow.visible = true;
            textWindow.timer = 0;
            textWindow.charIndex = 0;
            textWindow.textLength = textWindow.text.length();
            if (textWindow.choices != null) {
                textWindow.choiceImage = Resources.get("system_9");
            }
            // Timed text is a box centred on screen: width = text width + 8, height = lines * 13 +
            // 8. Text 100 pixels wide on one line gives 108 by 21 at (34, 93). In battle (3) it is
            // centred above the battle panel.
            if (textWindow.timed) {
                textWindow.showBackground = false;
                textWindow.boxWidth = Util.textWidth(textWindow.text) + 8;
                textWindow.boxHeight = (textWindow.lineCount * 13) + 8;
                textWindow.boxX = (176 - textWindow.boxWidth) / 2;
                textWindow.boxY = (208 - textWindow.boxHeight) / 2;
                textWindow.textLength = textWindow.text.length();
                if (textWindow.owner.activeSceneId == 3) {
                    textWindow.boxY = ((208 - textWindow.owner.canvas.battleScreen.getPanelHeight()) - textWindow.boxHeight) / 2;
                }
            } else if (textWindow.fixedLayout) {
                textWindow.showBackground = false;
                textWindow.boxWidth = 172;
                // Fixed layout is 172 wide with lineOverride or Util.dialogLines lines of 13
                // pixels, placed at the overrides when above 0.
                textWindow.visibleLines = (byte) (textWindow.lineOverride > 0 ? textWindow.lineOverride : Util.dialogLines);
                textWindow.boxHeight = (textWindow.visibleLines * 13) + 10;
                textWindow.boxX = textWindow.xOverride > 0 ? textWindow.xOverride : Util.dialogX;
                textWindow.boxY = textWindow.yOverride > 0 ? textWindow.yOverride : Util.dialogY;
            } else {
                // The default box spans the screen width minus the side margins and sits on the
                // bottom edge. Lines are 15 pixels, with one more when at least 13 pixels are
                // left: a height of 58 after margins gives 3 lines and a remainder of 13, so 4.
                textWindow.boxWidth = (176 - Util.dialogMargins[0]) - Util.dialogMargins[1];
                int diff = Util.dialogHeight - Util.dialogMargins[2] - Util.dialogMargins[3];
                textWindow.visibleLines = (byte) (diff / 15);
                if (diff - (textWindow.visibleLines * 15) >= 13) {
                    textWindow.visibleLines = (byte) (textWindow.visibleLines + 1);
                }
                textWindow.showBackground = true;
                textWindow.boxHeight = Util.dialogHeight;
                textWindow.boxX = 0;
                textWindow.boxY = 208 - textWindow.boxHeight;
            }
            // Choices are split by '|'; counting stops once it passes 4, so "a|b|c|d|e|f" gives 5.
            if (textWindow.choices != null) {
                textWindow.choiceCount = 1;
                textWindow.selectedChoice = 0;
                for (int i3 = 0; i3 < textWindow.choices.length(); i3++) {
                    if (textWindow.choices.charAt(i3) == '|' && (textWindow.choiceCount = textWindow.choiceCount + 1) > 4) {
                        break;
                    }
                }
            }
        }
        // Makes the script wait this frame even when the window was already visible.
        this.onHold = true;
    }

    /**
     * Refuses without force while the map forbids saving, or while the player stands on any
     * actor's start tile. The field order must match loadGame exactly. Slots are record ids 1 to
     * 5: the first save into a store with two or fewer records adds all five, filling the others
     * with four zero bytes, which loadGame treats as empty.
     */
    public final boolean saveGame(int slot, boolean force) {
        Creature player = this.canvas.mapScreen.findActor(0);
        if (!this.canvas.mapScreen.saveAllowed && !force) {
            return false;
        }
        if (!(this.canvas.mapScreen.actorPositions == null)) {
            for (int i = 0; i < this.canvas.mapScreen.actorPositions.length / 2; i++) {
                if (player.tileX == this.canvas.mapScreen.actorPositions[i << 1] && player.tileY == this.canvas.mapScreen.actorPositions[(i << 1) + 1]) {
                    return false;
                }
            }
        }
        ByteArrayOutputStream byteArray;
        DataOutputStream saveData = new DataOutputStream(byteArray = new ByteArrayOutputStream());
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("record", true);
            for (int i2 = 0; i2 < Util.colors.length; i2++) {
                saveData.writeInt(Util.colors[i2]);
            }
            saveData.writeInt(this.partyMembers.size());
            for (int i3 = 0; i3 < this.partyMembers.size(); i3++) {
                Combatant mz;
                saveData.writeInt((mz = (Combatant) this.partyMembers.elementAt(i3)).id);
                mz.save(saveData);
            }
            saveData.writeInt(this.reserveMembers.size());
            for (int i4 = 0; i4 < this.reserveMembers.size(); i4++) {
                Combatant mz2;
                saveData.writeInt((mz2 = (Combatant) this.reserveMembers.elementAt(i4)).id);
                mz2.save(saveData);
            }
            Resources.saveItems(saveData);
            Resources.saveVariables(saveData);
            saveData.writeInt(this.coins);
            saveData.writeUTF(Util.playerAnim);
            saveData.writeUTF(this.playerSpriteName);
            saveData.writeByte(this.rememberedState);
            saveData.writeInt(this.canvas.mapScreen.sceneId);
            // Player position, previous position and facing are restored through loadScene, so
            // they must be written in this order.
            saveData.writeInt(player.tileX);
            saveData.writeInt(player.tileY);
            saveData.writeInt(player.prevX);
            saveData.writeInt(player.prevY);
            saveData.writeInt(player.direction);
            saveData.writeInt(this.canvas.mapScreen.encounterCountdown);
            saveData.writeInt(Util.encounterDelay);
            // Written as single bytes, so step counts above the byte range do not survive.
            saveData.writeByte(Util.encounterRandomSteps);
            saveData.writeByte(Util.encounterMinSteps);
            saveData.writeInt(this.gameFlags.length);
            for (int i5 = 0; i5 < this.gameFlags.length; i5++) {
                saveData.writeInt(this.gameFlags[i5]);
            }
            this.canvas.script.animations.writeState(saveData);
            saveData.writeBoolean(this.canvas.mapScreen.spotlight);
            saveData.writeByte(this.canvas.mapScreen.spotlightRadius);
            saveData.writeInt(this.textSpeed);
            saveData.writeBoolean(this.slot0Enabled);
            saveData.writeBoolean(this.slot1Enabled);
            saveData.writeBoolean(this.slot2Enabled);
            // choiceList must be set by the init call or opcode 83 before any save.
            saveData.writeInt(this.choiceList.length);
            for (int i6 = 0; i6 < this.choiceList.length; i6++) {
                saveData.writeInt(this.choiceList[i6]);
            }
            saveData.writeInt(this.choiceIndex);
            saveData.writeInt(this.levelCapReached);
            saveData.writeBoolean(this.encountersEnabled);
            for (int i7 = 0; i7 < this.slotLevels.length; i7++) {
                saveData.writeByte(this.slotLevels[i7]);
            }
            for (int i8 = 0; i8 < this.slotValues.length; i8++) {
                saveData.writeShort(this.slotValues[i8]);
            }
            saveData.writeByte(this.canvas.battleScreen.effectCount);
            saveData.writeByte(this.canvas.battleScreen.frameIndex);
            saveData.writeUTF(this.canvas.battleScreen.picPath);
            byte[] data = byteArray.toByteArray();
            // Once the five records exist only the requested slot is overwritten.
            if (rs.getNumRecords() > 2) {
                rs.setRecord(slot, data, 0, data.length);
            } else {
                for (int recordId = 1; recordId < 6; recordId++) {
                    if (recordId == slot) {
                        rs.addRecord(byteArray.toByteArray(), 0, byteArray.toByteArray().length);
                    } else {
                        rs.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                    }
                }
            }
            byteArray.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            // The store is closed on failure as well; a failure while closing is ignored.
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * Reads fields in saveGame's order, then rebuilds the world: firstScene is set so no
     * transition plays, a 20-frame fade starts, the scene loads and the map scene (4) is shown. A
     * missing store, an empty slot or a read error returns false.
     */
    public final boolean loadGame(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("record", false);
            ByteArrayInputStream input;
            // Slots created as four zero bytes hold no save.
            if ((input = new ByteArrayInputStream(rs.getRecord(slot))).available() <= 4) {
                rs.closeRecordStore();
                return false;
            }
            DataInputStream loadData = new DataInputStream(input);
            for (int i = 0; i < Util.colors.length; i++) {
                Util.colors[i] = loadData.readInt();
            }
            int partyCount;
            // A count of 0 keeps the current party; only a positive count replaces it.
            if ((partyCount = loadData.readInt()) > 0) {
                System.gc();
                this.partyMembers.removeAllElements();
                for (int i2 = 0; i2 < partyCount; i2++) {
                    Combatant mz;
                    (mz = new Combatant(loadData.readInt(), false)).load(loadData);
                    this.partyMembers.addElement(mz);
                }
            }
            int reserveCount;
            if ((reserveCount = loadData.readInt()) > 0) {
                System.gc();
                this.reserveMembers.removeAllElements();
                for (int i3 = 0; i3 < reserveCount; i3++) {
                    Combatant mz2;
                    (mz2 = new Combatant(loadData.readInt(), false)).load(loadData);
                    this.reserveMembers.addElement(mz2);
                }
            }
            Resources.loadItems(loadData);
            Resources.loadVariables(loadData);
            this.coins = loadData.readInt();
            Util.playerAnim = null;
            Util.playerAnim = loadData.readUTF();
            this.playerSpriteName = loadData.readUTF();
            this.rememberedState = loadData.readByte();
            int sceneIdx = loadData.readInt();
            int x = loadData.readInt();
            int y = loadData.readInt();
            int prevX = loadData.readInt();
            int prevY = loadData.readInt();
            int direction = loadData.readInt();
            int timer = loadData.readInt();
            Util.encounterDelay = loadData.readInt();
            Util.encounterRandomSteps = loadData.readByte();
            Util.encounterMinSteps = loadData.readByte();
            int flagLength = loadData.readInt();
            if (this.gameFlags.length != flagLength) {
                this.gameFlags = null;
                this.gameFlags = new int[flagLength];
            }
            for (int i4 = 0; i4 < flagLength; i4++) {
                this.gameFlags[i4] = loadData.readInt();
            }
            // The flash entry's saved values are read here but re-added only after loadScene,
            // which clears the overlay entries.
            int[] savedEffectValues = this.animations.readState(loadData);
            setSpotlight(loadData.readBoolean(), loadData.readByte());
            this.textSpeed = loadData.readInt();
            this.slot0Enabled = loadData.readBoolean();
            this.slot1Enabled = loadData.readBoolean();
            this.slot2Enabled = loadData.readBoolean();
            int levelCapCount = loadData.readInt();
            this.choiceList = null;
            this.choiceList = new int[levelCapCount];
            for (int i5 = 0; i5 < levelCapCount; i5++) {
                this.choiceList[i5] = loadData.readInt();
            }
            this.choiceIndex = loadData.readInt();
            this.levelCapReached = loadData.readInt();
            this.encountersEnabled = loadData.readBoolean();
            for (int i6 = 0; i6 < this.slotLevels.length; i6++) {
                this.slotLevels[i6] = loadData.readByte();
            }
            for (int i7 = 0; i7 < this.slotValues.length; i7++) {
                this.slotValues[i7] = loadData.readShort();
            }
            this.canvas.battleScreen.effectCount = loadData.readByte();
            this.canvas.battleScreen.frameIndex = loadData.readByte();
            this.canvas.battleScreen.picPath = loadData.readUTF();
            input.close();
            rs.closeRecordStore();
            System.gc();
            this.firstScene = true;
            startFade(20);
            loadScene(sceneIdx, x, y, prevX, prevY, direction);
            System.gc();
            switchScene(4, 0);
            // loadScene restarts the encounter countdown, so the saved value is put back
            // afterwards.
            this.canvas.mapScreen.encounterCountdown = timer;
            if (savedEffectValues != null) {
                this.animations.addEntry(3, 2147483646, savedEffectValues[2], savedEffectValues[4], null);
            }
            return true;
        } catch (Exception e) {
            // The countdown is set to 0 when loading fails.
            this.canvas.mapScreen.encounterCountdown = 0;
            Util.log("load game=" + e);
            return false;
        }
    }

    /**
     * Starts a conversation only when no other action holds the lock; an actor without a script
     * releases the lock at once, otherwise update releases it when the script runs.
     */
    public final void talkTo(int actorId, int dir) {
        Creature npc;
        if (!this.actionLocked) {
            this.actionLocked = true;
            if ((npc = this.canvas.mapScreen.findActor(actorId)) == null || npc.script == null || npc.script.length <= 0) {
                this.actionLocked = false;
            } else {
                npc.talk((byte) dir);
            }
        }
    }

    public final void refreshMap() {
        this.canvas.mapScreen.resetEncounterCountdown();
    }

    /**
     * Scans the map triggers in order and appends the script of the first trigger with a point on
     * (x, y). Returns true when the first queued call is not an "if", or is an "if" whose block
     * was skipped; a true condition returns false. No matching trigger returns false.
     */
    public final boolean triggerEvent(int x, int y) {
        Object[] triggerScript = null;
        MapScreen mapScreen = this.canvas.mapScreen;
        if (mapScreen.triggers != null) {
            int i2 = 0;
            while (true) {
                if (i2 >= mapScreen.triggers.size()) {
                    break;
                }
                Object[] result = null;
                TriggerEntry triggerEntry;
                Object[] points = (triggerEntry = (TriggerEntry) mapScreen.triggers.elementAt(i2)).points;
                int i3 = 0;
                while (true) {
                    if (i3 >= points.length) {
                        break;
                    }
                    short[] point = (short[]) points[i3];
                    if (point[0] == x && point[1] == y) {
                        result = triggerEntry.script;
                        break;
                    }
                    i3++;
                }
                if (result != null) {
                    triggerScript = result;
                    break;
                }
                i2++;
            }
        }
        if (triggerScript != null) {
            enqueueCommands(triggerScript, false);
            String[] triggerCall;
            if ((triggerCall = (String[]) this.commandQueue.peek()) != null) {
                if (!triggerCall[0].equals("if") || skipIfBlock(triggerCall, true)) {
                    KeyState.clearKeys();
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final void checkRandomEncounter() {
        MapScreen mapScreen;
        // Nothing happens while encounters are off. encounterDelay must run out before the
        // countdown moves.
        if ((mapScreen = this.canvas.mapScreen).canvas.script.encountersEnabled) {
            if (Util.encounterDelay > 0) {
                Util.encounterDelay--;
            } else if (mapScreen.encounterCountdown-- < 0) {
                mapScreen.resetEncounterCountdown();
                // All 40 slots are checked, as 20 rectangle and table pairs; the first rectangle
                // containing the focused actor wins.
                mapScreen.regionCount = mapScreen.canvas.script.encounterRegions.length;
                short[] monsters = mapScreen.monsterTable;
                int slotCount = mapScreen.regionCount;
                // A region containing the focused actor overrides the map's monster table
                if (slotCount > 0) {
                    int k = 0;
                    while (true) {
                        if (k >= slotCount / 2) {
                            break;
                        }
                        if (mapScreen.canvas.script.encounterRegions[k << 1] != null) {
                            short[] region = (short[]) mapScreen.canvas.script.encounterRegions[k << 1];
                            if (mapScreen.focusActor.tileX >= region[0] && mapScreen.focusActor.tileY >= region[1] && mapScreen.focusActor.tileX <= region[2] && mapScreen.focusActor.tileY <= region[3]) {
                                monsters = (short[]) mapScreen.canvas.script.encounterRegions[(k << 1) + 1];
                                break;
                            }
                        }
                        k++;
                    }
                }
                // Rates are recomputed only when the active table differs from the last one used.
                if (mapScreen.currentMonsters == monsters) {
                    mapScreen.monstersChanged = false;
                } else {
                    mapScreen.currentMonsters = monsters;
                    mapScreen.monstersChanged = true;
                }
                if (mapScreen.currentMonsters != null) {
                    if (mapScreen.monstersChanged) {
                        mapScreen.encounterRates = null;
                        // A table holds the map data index and then pairs of monster id and rate.
                        // Rates add up: [m, 5, 30, 7, 50] gives rates 30 and 80. Sums are stored
                        // as bytes, so totals above 127 wrap.
                        mapScreen.encounterRates = new byte[mapScreen.currentMonsters.length / 2];
                        byte lastSum = 0;
                        for (int i2 = 0; i2 < mapScreen.currentMonsters.length / 2; i2++) {
                            mapScreen.encounterRates[i2] = (byte) (lastSum + mapScreen.currentMonsters[(i2 << 1) + 2]);
                            lastSum = mapScreen.encounterRates[i2];
                        }
                    }
                    // The roll range shrinks with the group size: 100 for one monster, 60 for
                    // three.
                    int monsterCount = Util.random(3) + 1;
                    int[] candidates = new int[(mapScreen.encounterRates.length + 1)];
                    String[] fightArgs = new String[(monsterCount + 5)];
                    fightArgs[0] = "fight";
                    fightArgs[1] = "1";
                    fightArgs[2] = "1";
                    fightArgs[3] = String.valueOf(mapScreen.currentMonsters[0]);
                    fightArgs[4] = String.valueOf(monsterCount);
                    for (int i4 = 0; i4 < monsterCount; i4++) {
                        int roll = Util.random(120 - (monsterCount * 20));
                        int candidateCount = 0;
                        for (int k2 = 0; k2 < mapScreen.encounterRates.length; k2++) {
                            // Every entry whose running total is above the roll is a candidate;
                            // with rates 30 and 80 a roll of 40 allows only the second, and a roll
                            // of 10 allows both, picked at random.
                            if (roll < mapScreen.encounterRates[k2]) {
                                candidates[candidateCount] = k2;
                                candidateCount++;
                            }
                        }
                        // When no entry matches, candidateCount stays 0 and pick 0 reads the
                        // array's default value, so the first table entry is used.
                        int pick = 0;
                        if (candidateCount > 1) {
                            pick = Util.random(candidateCount);
                        }
                        fightArgs[i4 + 5] = String.valueOf(mapScreen.currentMonsters[(candidates[pick] << 1) + 1]);
                    }
                    KeyState.clearKeys();
                    // The fight call allows fleeing, sets the defeat flag to 1, uses the table's
                    // map data index and is appended behind any queued calls.
                    mapScreen.canvas.script.enqueueCommands(fightArgs, false);
                }
            }
        }
    }

    /**
     * One frame: the SMS limit message setup, coin clamp, loading stage, actor wait, script pass,
     * actor freeze switch, shake, scene update, sliding overlay entries, screen effects and text
     * window, in that order. Any exception ends the frame quietly.
     */
    public final void update() {
        try {
            // The limit message is built once on the frame it is requested and that frame does
            // nothing else.
            if (Util.showSmsMax) {
                Util.showSmsMax = false;
                this.images = new Image[2];
                this.images[0] = null;
                this.images[1] = GameCanvas.loadImage("/nce.png");
                this.messageBox = new TextBox();
                String text;
                if (Util.smsMaxText != null) {
                    text = Util.smsMaxText;
                } else if ((text = Midlet.getProperty("smsMax")) == null) {
                    text = "缺少提示信息";
                }
                this.messageBox.setText(text, 2, 4, 171, 208 - this.images[1].getHeight() - 4 - 4, 1, Util.textColor, 20, true);
                return;
            }
            if (this.coins > 99999) {
                this.coins = 99999;
            }
            if (this.coins < 0) {
                this.coins = 0;
            }
            // While the loading image waits for a key nothing else updates, including the script
            // and the current scene.
            if (this.loadStage >= 3) {
                return;
            }
            if (this.loadStage == 2) {
                this.loadStage = 3;
            }
            if (this.loadStage == 1) {
                this.loadingImage = GameCanvas.loadImage("/system/30.png");
                this.loadStage = 2;
            }
            if (this.waitingForActor) {
                Creature npc = this.canvas.mapScreen.findActor(this.waitActorId);
                if (npc.arrived) {
                    this.busyCount--;
                    this.waitingForActor = false;
                }
            }
            this.onHold = this.busyCount > 0;
            if (this.delayFrames > 0) {
                this.delayFrames--;
            }
            // The script runs only when nothing holds it and the frame delay has run out.
            if (!this.onHold && this.delayFrames == 0) {
                if (this.commandQueue.size > 0) {
                    this.actionLocked = false;
                    runScript();
                }
                if (this.scriptRunning && this.textWindow.showBackground && this.commandQueue.size <= 0 && this.textWindow.isDone()) {
                    this.textWindow.showBackground = false;
                }
            }
            // Actor activity changes only when blockCount moves across 0, not on every frame.
            if (this.blockCount > 0 && !this.blocked) {
                this.canvas.mapScreen.setActorsActive(false);
                this.blocked = true;
            }
            if (this.blockCount == 0 && this.blocked) {
                this.canvas.mapScreen.setActorsActive(true);
                this.blocked = false;
            }
            if (this.shaking) {
                this.shakeX = Util.randomSigned(4);
                this.shakeY = Util.randomSigned(4);
            }
            if (!(this.activeSceneId == -1 || this.busy || this.currentScene == null)) {
                this.currentScene.update();
            }
            EffectList animations2 = this.animations;
            // Kind 2 entries slide values[5] by values[8] every values[6] + 1 frames. Directions 0
            // and 2 move forward until values[5] + step + length reaches values[7], directions 1
            // and 3 move back to 0; 255 means finished. Offset 0, step 8, limit 64 and length 40
            // go 0, 8, 16, 24 and then stop at 64 - 40 = 24.
            if (!animations2.busy) {
                for (int i = 0; i < animations2.entries.size(); i++) {
                    animations2.current = (Cell) animations2.entries.elementAt(i);
                    switch (animations2.current.kind) {
                        case 2:
                            int times = animations2.current.frameCounter;
                            animations2.current.frameCounter = times + 1;
                            if (times >= animations2.current.values[6]) {
                                animations2.current.frameCounter = 0;
                                if (animations2.current.values[2] != 255) {
                                    switch (animations2.current.values[2]) {
                                        case 0:
                                        case 2:
                                            int totalLen;
                                            if (animations2.current.values[2] == 0) {
                                                totalLen = animations2.current.values[4];
                                            } else {
                                                totalLen = animations2.current.values[3];
                                            }
                                            if (animations2.current.values[5] + animations2.current.values[8] + totalLen <= animations2.current.values[7]) {
                                                animations2.current.values[5] = animations2.current.values[5] + animations2.current.values[8];
                                                break;
                                            } else {
                                                animations2.current.values[5] = animations2.current.values[7] - totalLen;
                                                animations2.current.values[2] = 255;
                                                break;
                                            }
                                        case 1:
                                        case 3:
                                            if (animations2.current.values[5] - animations2.current.values[8] > 0) {
                                                animations2.current.values[5] = animations2.current.values[5] - animations2.current.values[8];
                                                break;
                                            } else {
                                                animations2.current.values[5] = 0;
                                                animations2.current.values[2] = 255;
                                                break;
                                            }
                                    }
                                    // A finished slide lowers both counters once, releasing the
                                    // script and the actors.
                                    if (animations2.current.values[2] == 255) {
                                        animations2.host.script.busyCount--;
                                        animations2.host.script.blockCount--;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
            this.effects.update();
            TextWindow tw = this.textWindow;
            if (tw.visible) {
                if (!tw.revealing) {
                    boolean end = false;
                    // Timed text closes after duration frames once fully shown; other text waits
                    // for a key.
                    if (tw.timed) {
                        tw.timer++;
                        if (tw.timer > tw.duration) {
                            end = true;
                        }
                    } else {
                        // Keys 4 or 5 start revealing again from the last character and close the
                        // window when textLength covers the whole text.
                        if (KeyState.consumeKey(4, false) || KeyState.consumeKey(5, false)) {
                            tw.revealing = true;
                            tw.charIndex = tw.textLength - 1;
                            if (tw.textLength >= tw.text.length()) {
                                end = true;
                            }
                        }
                        // Keys 3 and 1 move the selection up and down with wraparound, so up from
                        // 0 lands on the last choice.
                        if (tw.choices != null) {
                            if (KeyState.consumeKey(3, true)) {
                                tw.selectedChoice--;
                                if (tw.selectedChoice < 0) {
                                    tw.selectedChoice = tw.choiceCount - 1;
                                }
                            }
                            if (KeyState.consumeKey(1, true)) {
                                tw.selectedChoice++;
                                if (tw.selectedChoice >= tw.choiceCount) {
                                    tw.selectedChoice = 0;
                                }
                            }
                        }
                        // Keys are cleared every frame while text is shown, so no press reaches
                        // the map.
                        KeyState.clearKeys();
                    }
                    if (end) {
                        // A closing choice window stores the selected index in branchResult for
                        // the script.
                        if (tw.choices != null) {
                            tw.owner.branchResult = tw.selectedChoice;
                            tw.choiceImage = null;
                        }
                        tw.visible = false;
                        tw.headKey = null;
                        if (!tw.nonBlocking) {
                            tw.owner.busyCount--;
                        }
                        tw.owner.blockCount--;
                    }
                } else {
                    tw.timer = 0;
                }
                tw.frameCount++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Input goes to the first matching owner: nothing during a fade, then the limit message, the
     * popup, the loading image, and finally the current scene.
     */
    public final void keyPressed(int keyCode) {
        if (this.fadeCounter < 1) {
            if (this.messageBox != null) {
                int action;
                if ((action = mapKey(keyCode)) == 1) {
                    this.messageBox.scroll(true);
                } else if (action == 6) {
                    this.messageBox.scroll(false);
                } else if (keyCode == -7) {
                    this.messageBox = null;
                    this.images = null;
                }
                KeyState.clearKeys();
            } else if (this.popupBox != null) {
                int action2;
                switch (action2 = mapKey(keyCode)) {
                    // A mapped -7 closes the popup with branchResult 0 and -6 with 1, releasing
                    // the hold raised by opcode 85.
                    case -7:
                    case -6:
                        this.popupBox = null;
                        this.branchResult = action2 == -7 ? 0 : 1;
                        this.canvas.mapScreen.fullRedraw = true;
                        this.busyCount--;
                        this.blockCount--;
                        break;
                    case 1:
                    case 6:
                        this.popupBox.handleKey(action2);
                        break;
                }
                KeyState.clearKeys();
            } else if (this.loadStage >= 3) {
                this.loadStage = 0;
                this.loadingImage = null;
                this.busyCount--;
            } else if (this.loadStage < 2 && this.activeSceneId != -1 && !this.busy && this.currentScene != null) {
                KeyState.clearKeys();
                // KeyState is reset to this single key before the scene sees it.
                KeyState.setKeyState(true, mapKey(keyCode), keyCode);
                this.currentScene.keyPressed(keyCode);
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases reach the scene only under the same conditions as presses, except that an open
        // popup does not stop them.
        if (this.fadeCounter < 1 && this.messageBox == null && this.loadStage < 2 && this.activeSceneId != -1 && !this.busy && this.currentScene != null) {
            KeyState.clearKeys();
            KeyState.setKeyState(false, mapKey(keyCode), keyCode);
            this.currentScene.keyReleased(keyCode);
        }
    }

    public final void hideNotify() {
        KeyState.clearKeys();
    }

    public final void showNotify() {
        if (this.canvas.mapScreen != null) {
            this.canvas.mapScreen.fullRedraw = true;
        }
        KeyState.clearKeys();
    }

    /**
     * Draws, in order: the limit message or popup alone, or else the scene (shaken except in
     * status and battle), the overlay entries over the map, screen effects, the dialog background,
     * the text window and the loading image. The hint line comes last.
     */
    public final void paint(Graphics g) {
        if (this.fadeCounter >= 1) {
            this.fadeCounter++;
            if (this.fadeCounter >= this.fadeLimit) {
                this.fadeCounter = 0;
                return;
            }
            return;
        }
        if (this.messageBox != null) {
            g.setClip(0, 0, 176, 208);
            // The OR sets the top byte of the colour to 0xFF, making the fill opaque.
            Util.fillPanel(g, 0, 0, 176 - 2, 208 - 2, Util.colors[1] | -16777216);
            this.messageBox.paint(g);
            g.drawImage(this.images[1], (176 - this.images[1].getWidth()) - 1, (208 - this.images[1].getHeight()) - 1, 20);
        } else if (this.popupBox != null) {
            g.setClip(0, 0, 176, 208);
            Util.fillPanel(g, 2, 2, 176 - 4, 208, Util.colors);
            this.popupBox.paint(g);
            g.drawLine(2, 192, 176 - 4, 192);
            g.setClip(0, 0, 176, 208);
            Util.drawText(g, "发送", 4, 193);
            Util.drawText(g, "取消", 176 - 28, 193);
        } else {
            g.setClip(0, 0, 176, 208);
            // The status (1) and battle (3) scenes do not shake.
            if (this.shaking && this.activeSceneId != 1 && this.activeSceneId != 3) {
                g.translate(this.shakeX, this.shakeY);
            }
            if (this.activeSceneId != -1 && !this.busy && this.currentScene != null) {
                this.currentScene.paint(g);
            }
            if (this.shaking) {
                // Undoes the whole translation so overlays after the scene are drawn unshaken.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
            }
            if (this.currentScene == this.canvas.mapScreen) {
                g.setClip(0, 0, 176, 208);
                EffectList animations2 = this.animations;
                if (!animations2.busy) {
                    try {
                        for (int i = 0; i < animations2.entries.size(); i++) {
                            animations2.current = (Cell) animations2.entries.elementAt(i);
                            switch (animations2.current.kind) {
                                case 1:
                                    // Kind 1 draws a still tile at (values[0], values[1]).
                                    if (animations2.current.tile != null) {
                                        animations2.current.tile.draw(g, animations2.current.values[0], animations2.current.values[1]);
                                        break;
                                    } else {
                                        break;
                                    }
                                case 2:
                                    if (animations2.current.tile != null) {
                                        int offsetY = 0;
                                        int offsetX = 0;
                                        // Directions 0 and 1 slide vertically, others
                                        // horizontally; values[3] and values[4] give the visible
                                        // width and height.
                                        if (animations2.current.values[2] == 0 || animations2.current.values[2] == 1) {
                                            offsetY = animations2.current.values[5];
                                        } else {
                                            offsetX = animations2.current.values[5];
                                        }
                                        DrawUtil.drawImageClipped(g, animations2.current.tile.image, animations2.current.values[0], animations2.current.values[1], offsetX, offsetY, animations2.current.values[3], animations2.current.values[4], 0);
                                        break;
                                    } else {
                                        break;
                                    }
                                case 3:
                                    // Kind 3 flashes after values[0] frames: values[1] counts five
                                    // flash frames and fills the screen on steps 0, 3 and 4; then
                                    // the next wait becomes random(values[4]) + 20. With values[4]
                                    // = 0 there is no flash.
                                    if (animations2.current.values[4] != 0) {
                                        if (animations2.current.frameCounter >= animations2.current.values[0] && animations2.current.values[1] < 5) {
                                            g.setColor(255, 255, 255);
                                            if ((animations2.current.values[1] >= 0 && animations2.current.values[1] < 1) || (animations2.current.values[1] >= 3 && animations2.current.values[1] <= 4)) {
                                                g.setClip(0, 0, 176, 208);
                                                DrawUtil.fillQuad(g, 0, 0, 176, 208, 12);
                                            }
                                            animations2.current.values[1] = animations2.current.values[1] + 1;
                                        }
                                        animations2.current.frameCounter = animations2.current.frameCounter + 1;
                                        if (animations2.current.values[1] >= 5) {
                                            animations2.current.frameCounter = 0;
                                            animations2.current.values[1] = 0;
                                            animations2.current.values[0] = Util.random(animations2.current.values[4]) + 20;
                                        }
                                    }
                                    g.setClip(0, 0, 176, 208);
                                    g.setColor(255, 255, 255);
                                    // values[2] white streaks are drawn each frame, each from a
                                    // random point 5 pixels left and 15 down.
                                    for (int i2 = 0; i2 < animations2.current.values[2]; i2++) {
                                        int xx = Util.random(176);
                                        int yy = Util.random(208);
                                        g.drawLine(xx, yy, xx - 5, yy + 15);
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        Util.log("Extends:" + e);
                    }
                }
            }
            this.effects.paint(g);
            if (this.textWindow.showBackground) {
                g.drawImage(this.textWindowImage, this.textWindow.boxX, this.textWindow.boxY, 20);
            }
            this.textWindow.paint(g);
            if (this.loadStage >= 2) {
                g.drawImage(this.loadingImage, (176 - this.loadingImage.getWidth()) / 2, (208 - this.loadingImage.getHeight()) / 2, 20);
            }
        }
        if (this.hintView != null && this.activeSceneId == 4 && this.messageBox == null && this.popupBox == null) {
            g.setClip(0, 0, 176, 208);
            this.hintView.draw(g);
        }
    }

    /**
     * Returns false when no loading sprite exists, so the caller can draw its own screen. A
     * positive frame count draws the label with the sprite to its left; a negative one draws no
     * label and centres the sprite, as textX - width = 88 - width / 2.
     */
    public final boolean paintLoading(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (Util.loadingFrames == 0 || Util.loadingSprite == null) {
            return false;
        }
        int totalFrames = Util.loadingFrames;
        int textX = (176 - Util.textWidth("读取中")) / 2;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        if (totalFrames > 0) {
            g.drawString("读取中", textX + 4, 101, 20);
        } else {
            textX = 88 + (Util.loadingSprite.width() / 2);
            totalFrames = -totalFrames;
        }
        // Frames cycle by spinFrame modulo the count. With 8 frames the wrap from 127 to 0 is
        // seamless (7 to 0); with 3 frames it jumps from 1 to 0.
        Util.loadingSprite.drawFrame(g, this.spinFrame % totalFrames, textX - Util.loadingSprite.width(), 107 - (Util.loadingSprite.height() / 2));
        this.spinFrame += 1;
        if (this.spinFrame > 127) {
            this.spinFrame = 0;
        }
        return true;
    }

    /**
     * Fills stat 3 from stat(2, 3) and stat 5 from stat(4, 3), as setPartyStats does for -1.
     */
    public final void restoreHpMp(Combatant member) {
        member.setStat(3, 0, member.stat(2, 3), true);
        member.setStat(5, 0, member.stat(4, 3), true);
    }

    /**
     * A targetLevel value of -1 means one level above the current one. Each level runs levelUp with
     * the same experience difference, and stats are restored afterwards. A target below the
     * current level does nothing.
     */
    public final void advanceSprite(Combatant member, int targetLevel) {
        if (targetLevel == -1) {
            targetLevel = member.stat(0, 0) + 1;
        }
        if (targetLevel >= member.stat(0, 0)) {
            // levelUp uses the absolute value, so the sign of this difference does not matter;
            // every step receives the same amount.
            int expDelta = Util.expForLevel(targetLevel) - Util.expForLevel(targetLevel + 1);
            // The step count is fixed before looping; levelUp may refuse some steps because of a
            // cap, and the remaining steps then do nothing.
            int levelCount = targetLevel - member.stat(0, 0);
            for (int q = 0; q < levelCount; q++) {
                levelUp(member, expDelta);
            }
            restoreHpMp(member);
        }
    }

    /**
     * Refuses when the next level exceeds the cap at choiceIndex or reaches Util.maxLevel, so with
     * a cap of 10 a level 10 member stops, and with maxLevel 50 the highest reachable level is 49.
     * Otherwise it raises the level, adds experience and class stats, and grants matching skill or
     * item rewards.
     */
    public final boolean levelUp(Combatant member, int exp) {
        if (this.choiceIndex < this.choiceList.length && member.stat(0, 0) + 1 > this.choiceList[this.choiceIndex]) {
            return false;
        }
        if (member.stat(0, 0) + 1 >= Util.maxLevel) {
            return false;
        }
        member.setStat(0, 0, 1, false);
        member.setStat(1, 0, Math.abs(exp), true);
        member.setStat(2, 3, Util.classStats[member.classId][0], false);
        member.setStat(4, 3, Util.classStats[member.classId][1], false);
        // Growth rows are four entries per class starting at class 1: class 2 reads indices 4 to
        // 7.
        member.setStat(6, 0, Util.growthTable[(member.classId - 1 << 2) + 0], false);
        member.setStat(7, 0, Util.growthTable[(member.classId - 1 << 2) + 1], false);
        member.setStat(8, 0, Util.growthTable[(member.classId - 1 << 2) + 2], false);
        member.setStat(9, 0, Util.growthTable[(member.classId - 1 << 2) + 3], false);
        for (int p = 0; p < Util.levelRewards.size(); p++) {
            int[] reward;
            // A reward is [id, kind, level, member id]: kind 0 adds a skill and kind 1 adds one
            // item, applied when the new level and member match.
            if ((reward = (int[]) Util.levelRewards.elementAt(p)) != null && member.stat(0, 0) == reward[2] && member.id == reward[3]) {
                switch (reward[1]) {
                    case 0:
                        addSkill(member.id, reward[0]);
                        break;
                    case 1:
                        Resources.addItem(reward[0], 1);
                        break;
                }
            }
        }
        return true;
    }

    /**
     * -1 gives the default of 4, which leaves three blank frames; any other value is used as the
     * limit.
     */
    public final void startFade(int duration) {
        if (duration == -1) {
            this.fadeLimit = 4;
        } else {
            this.fadeLimit = duration;
        }
        this.fadeCounter = 1;
    }

    /**
     * Turning the spotlight on loads its corner image. Turning it off releases the image but keeps
     * the stored radius.
     */
    private void setSpotlight(boolean on, int radius) {
        this.canvas.mapScreen.spotlight = on;
        if (on) {
            this.canvas.mapScreen.spotlightRadius = radius;
            Resources.loadImage("system_28");
            this.canvas.mapScreen.spotlightCorner = Resources.get("system_28");
            return;
        }
        Resources.release("system_28");
    }

    /**
     * Returns text only once the sent count has reached the maximum: SMS-Intro for the stored tip
     * index, or SMS-Tips when the index is -1. It returns null when the property is missing.
     * introKey is overwritten as a side effect.
     */
    private String resolveSmsText() {
        if (Util.smsSent >= Util.smsMax) {
            if (Util.smsTipIndex != -1) {
                this.introKey = Midlet.getProperty("SMS-Intro" + Util.smsTipIndex);
            } else {
                this.introKey = Midlet.getProperty("SMS-Tips");
            }
            if (this.introKey == null) {
                return null;
            }
            return Util.format(this.introKey).toString();
        }
        return null;
    }

    /**
     * -1 releases every portrait in sayHeadList and empties it. Any other id releases that image
     * and drops its first entry from the list; the release runs even for an id that was never
     * listed.
     */
    private void releaseHead(int headId) {
        if (headId != -1) {
            Resources.release("say_head" + headId);
            for (int i = 0; i < this.sayHeadList.size; i++) {
                if (this.sayHeadList.data[i] == headId) {
                    this.sayHeadList.removeAt(i);
                    return;
                }
            }
            return;
        }
        for (int i2 = 0; i2 < this.sayHeadList.size; i2++) {
            Resources.release("say_head" + this.sayHeadList.data[i2]);
        }
        this.sayHeadList.clear();
    }
}
