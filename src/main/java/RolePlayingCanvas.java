/*
 * Runs the overworld screen of a role-playing game on a MIDP canvas. It loads a map and its images
 * in numbered steps, moves the player from held key bits and from scripted targets, steers a
 * follow camera, and draws the map through an offscreen buffer with quake, distortion, cloud,
 * emote and overlay effects. It also interprets a small script language carried by map objects,
 * NPCs, items and the map itself. Per frame, update() first drains scripted movement and queued
 * statements through processScripts, then applies player input and layer updates, then repaints;
 * paint() composes the buffer and stacks the overlays on top. Save and load write and read two
 * record stores per slot in one fixed field order, so save() and loadGame() must always change
 * together. Leaving for a battle or switching maps goes through onEvent, which frees images and
 * hands the context to another screen or back to this one, and the numbered loading steps then
 * rebuild what was freed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.Sprite;
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.BattleCallback;
import game.engine.core.sprite.Frame;
import game.engine.core.sprite.GameMap;
import game.engine.core.sprite.MapObject;
import game.engine.core.sprite.NamedLayer;
import game.engine.core.sprite.ScriptListener;
import game.engine.core.sprite.Widget;
import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import game.engine.core.app.CountdownTimer;
import game.engine.core.util.ByteUtil;
import game.engine.core.util.ImageDecoder;
import game.engine.core.util.StringTable;
import game.engine.core.util.VariableStore;

/**
 * Implements the callback interfaces it hands itself to: the player sprite gets it as renderer and
 * battle callback, NPCs, blocks, squirrels and birds get it as their scene, and startScene passes
 * it to fadeOverlay.play when a battle or map change should follow the fade.
 */
public final class RolePlayingCanvas
        extends BaseCanvas
        implements game.engine.core.sprite.Renderable, ActionListener, BattleCallback, ScriptListener, Callback {
    /**
     * Written in this file only by the script command game.isGoToMenu; being public and static,
     * its value is kept across canvas instances rather than tied to this one.
     */
    public static boolean goToMenu;
    /**
     * Toggled by the script command player.isName with "true" or "false"; save() and loadGame()
     * carry it, since a loaded game does not run the map script again.
     */
    public boolean isNameMode = false; //是否进入起名界面
    /**
     * Picked by index from npcs by the script command player.setNpcIgnoreCollisions; it is null
     * when that NPC slot has never been created.
     */
    public WalkerSprite ignoredNpc;
    /**
     * Recomputed at the start of every processScripts pass that is not blocked: true only when no
     * menu is open, no dialog is showing and no statements are queued.
     */
    public boolean playerCanMove = true;
    /**
     * The controlled hero, created once in the first loading step and kept across map changes and
     * battles, so its position, phase and layer carry over from one map to the next.
     */
    public TransitionSprite player;
    /**
     * Birds spawned by the bird timer in update; each frame every bird is updated and any whose
     * update() returns false is removed at once.
     */
    private Vector birdList;
    /**
     * True while the cloud take-off or landing animation in paint is running; while set, free-roam
     * key presses are ignored and onEnemyEncounter does nothing.
     */
    public boolean isFlying;
    /**
     * Emote bubbles filled by showFace: one animation per bubble with its world position in
     * effectXs and effectYs at the same index; paint draws them only while effectTimer still has
     * time left.
     */
    private boolean effectActive;
    private Animation[] effectHandles;
    private int[] effectXs;
    private int[] effectYs;
    /**
     * Offscreen width, 20 pixels wider than the screen, so that a distorted frame can be drawn 10
     * pixels in from the left with margin on both sides.
     */
    private int bufferWidth;
    /**
     * Chooses the starting map ids in the constructor and the player config file on a new game;
     * when true, battle screens are built with null instead of this canvas as the screen to return
     * to.
     */
    private boolean isDream;
    /**
     * Offscreen image the map is drawn into every paint before being copied or distorted onto the
     * screen; created in the last loading step and dropped by unloadResources before a battle.
     */
    private Image mapBuffer;
    private Graphics mapBufferGraphics;
    /**
     * Image tables indexed by image number: uiImages from ui.bin, portraitImages from
     * portrait.bin, npcImages from renwu.bin and mapImages from the current binId's .bin; each
     * slot stays null until its loading step creates it.
     */
    private Image[] uiImages;
    private Image[] portraitImages;
    private Image[] mapImages;
    private Image[] npcImages;
    /**
     * Animation sets loaded once in the first loading step; later loading steps ask them which
     * image numbers they reference so that only needed images are created.
     */
    private AnimationLoader uiAnimation;
    private AnimationLoader emoteAnimation;
    /**
     * Per NPC id, filled by loadNpcResource. A non-null entry also marks that NPC's resources as
     * loaded, and save() records exactly that as one flag per id.
     */
    private AnimationLoader[] npcAnimations;
    /**
     * Per NPC id, set only when the NPC's config asks for a dialog portrait;
     * dialogBox.showDialogBox with four arguments reads a sequence from the entry given by its
     * third argument.
     */
    private AnimationLoader[] portraitAnimations;
    /**
     * Per NPC id: dialog regions parsed from the NPC config and talk lines from its talk file;
     * both are dropped by unloadMap and by an element.remove statement on the NPC.
     */
    private int[][][] npcDialogRegions;
    private String[][] npcTalkTexts;
    /**
     * One display name per line of name.str, read once in the constructor.
     */
    public String[] npcNames;
    /**
     * The current map. Layer 1 holds the walking player, NPCs, enemies, runes and blocks; layer 2
     * holds world masks and the airborne player; restored NPCs 78 and 79 go on layer 0.
     */
    private GameMap mapLayers;
    /**
     * Script variable store; eval both assigns ("event5=1") and reads ("event5"), and script
     * arguments pass through it so they may be numbers or variable names.
     */
    public VariableStore gameVars;
    /**
     * Non-null only while a saved game is being loaded; the last loading step clears it. While it
     * is set, addObject leaves NPCs, runes, blocks and enemies to the restored lists.
     */
    private SaveRecord saveData;
    private AppContext context;
    private AnimationLoader monsterAnimation;
    /**
     * Set by game.fightWith. While true, input is ignored, script processing waits and the loading
     * steps skip map set-up; the last loading step clears it after the battle.
     */
    private boolean fighting;
    /**
     * Arguments of the game.fightWith statement, read in onEvent; six or fewer selects one battle
     * set-up, more selects the one whose battle script is read from a file.
     */
    private String[] fightArgs;
    /**
     * Held-key bits: 2 up, 4 down, 8 left, 16 right and 32768 for a fly request; diagonals are
     * sums such as 10 for up and left. While a menu is open it holds raw key bits for the menu
     * instead.
     */
    private int keyState;
    /**
     * Copy of keyState taken just before a key release clears bits; onKeyPressed compares against
     * it to detect a repeated press.
     */
    private int lastKeyState;
    /**
     * Third argument of player.moveTo and player.runTo; scripted player steps pass its negation as
     * ignoreEvents, so "true" lets the walk trigger map events.
     */
    private boolean triggersEvents;
    /**
     * Phase input for drawDistorted, advanced by 3 on each distorted paint.
     */
    private long tick;
    /**
     * Distortion strength, kept between 0 and 10 and stepped once per stepTimer expiry while
     * transitionMode is not 0.
     */
    private int transitionTimer;
    private boolean birdEnabled;
    private CountdownTimer birdTimer;
    /**
     * Target state of the cinematic bars; blackBarOffset moves toward blackBarHeight or 0 by
     * Share.screenBorderFadeSpeed each frame.
     */
    private boolean blackMargin;
    private boolean timeEnabled;
    /**
     * Main menu and its panels; its inGame, choicePanelShown, shopPanelShown and digDialogShown
     * flags decide who gets keys and whether the world updates.
     */
    private GameScreen menu;
    /**
     * Shared full-screen overlay from Share; handles fades, the black-screen text, labels and the
     * loading bar for this canvas.
     */
    private DialogScreen fadeOverlay;
    private DialogBox dialogBox;
    private HeroProfile playerData;
    /**
     * Set by game.gray; while true, .png map chunks are decoded through ByteUtil.decodePng instead
     * of Image.createImage.
     */
    private boolean grayscale;
    private boolean autoRecover;
    /**
     * True after the first full load; afterwards ui and npc images are not reloaded unless a
     * battle cleared them.
     */
    private boolean resourcesLoaded;
    private int screenWidth;
    private int screenHeight;
    /**
     * Screen centre taken from the context; the camera keeps its target near this point and
     * centred text is drawn here.
     */
    private int playerScreenX;
    private int playerScreenY;
    /**
     * Also picks the player's image sheet: drawImage replaces sheet 1 with sheet avatar + 1.
     */
    private int avatar; //默认使用的头像
    /**
     * Rolled to 80..120 on every map entry and to 10..20 after game.fightWith; onEnemyEncounter
     * sets it to -1. The script condition encounter() holds only when it is zero or below.
     */
    private int encounterSteps;
    /**
     * requestSave sets 1; the next update moves it to 2 so one frame with the saving notice is
     * painted, and the update after that runs save(), which always resets it to 0.
     */
    private int saveState; //0: idle, 1: save requested, 2: saving
    private int saveSlot;
    /**
     * Position recorded by player.takeTheStairs; the next moveActor call pins one axis to it and
     * resets both to -1.
     */
    private int pendingX;
    private int pendingY;
    private Vector blockList;
    private CountdownTimer effectTimer;
    private CountdownTimer doubleKeyTimer;
    private Vector npcList;
    private Vector runeList;
    private Vector squirrelList;
    /**
     * Ten enemy slots indexed by the first argument of element.addToEnemy; a null slot has no
     * enemy.
     */
    private Monster[] enemies;
    /**
     * Chooses run or walk speed for scripted moves; set by moveTo (false) and runTo (true) for
     * both player and NPCs.
     */
    private boolean running;
    /**
     * Scripted walk target; -1 means none. processScripts walks moveTargetOwner along X first,
     * then along Y.
     */
    private int targetX;
    private int targetY;
    /**
     * Step per frame for a scripted NPC walk, given as the fourth argument of npc.moveTo or
     * npc.runTo.
     */
    private int npcMoveStep;
    /**
     * Masks added by world.addMask; they stay in this list even when disabled, so a later addMask
     * with the same rectangle re-enables the existing one.
     */
    private Vector worldMasks;
    /**
     * Drawn at the top right of the screen; saved as the text "null" when absent.
     */
    private String mapName;
    /**
     * Counts element.changeToBlock statements during one map load so that blocks already in
     * blockList are reused in the same order.
     */
    private int blockIndex;
    /**
     * Sprite the camera follows; null means the camera stays where a script placed it.
     */
    private Sprite cameraTarget;
    /**
     * World point the camera centres on; getViewX and getViewY turn it into the top-left of the
     * view.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Follow slack: the camera may lag its target by at most an eighth of the screen on each axis.
     */
    private int marginX;
    private int marginY;
    /**
     * Scripted camera destination; -1 means none. While set, updateCamera ignores cameraTarget.
     */
    private int cameraGoalX;
    private int cameraGoalY;
    /**
     * Largest camera step per frame on the major axis during camera.moveTo.
     */
    private int cameraSpeed;
    private int blackBarHeight; //The target height of the black bar at the beginning and end of the plot
    private int blackBarOffset; //Current height of black bar
    /**
     * Passed to NPC moves as both ignore flags; set only by npc.moveTo's optional fifth argument.
     */
    private boolean npcIgnoresObstacles;
    /**
     * World point the guide arrow points to; -1 means no arrow.
     */
    private int guideX;
    private int guideY;
    /**
     * One-line message shown by paint until messageTimer runs out, then cleared.
     */
    private CountdownTimer messageTimer;
    private String message;
    private CountdownTimer blackTextTimer; //Timing of black border text
    /**
     * While true, paint blanks the screen and draws only the player at the screen centre.
     */
    private boolean blackPlayer;
    /**
     * Screen position of the cloud during take-off and landing; it moves toward the player's
     * screen position in paint.
     */
    private int landX;
    private int landY;  //Landing point
    /**
     * Flash of splashColor on every other paint for one second, started by world.showSplash.
     */
    private boolean splashActive;
    private int splashColor = 0;
    private boolean flashToggle;
    private CountdownTimer splashTimer;
    /**
     * Loading tip split into lines fitting screenWidth - 30, drawn by paintLoading.
     */
    private String[] hintLines;
    /**
     * Where the player appears after world.change; spawnDir of -1 keeps the current facing.
     */
    private int spawnX;
    private int spawnY;
    private int spawnDir;
    /**
     * Each entry is an Object[] of statement text and the host object it was written for.
     */
    private Vector pendingScripts;            //Script queue delayed execution
    /**
     * Paces the distortion: transitionTimer moves one step each time this timer runs out.
     */
    private CountdownTimer stepTimer;
    /**
     * Script file name to its lines, filled by script.load and read by script.include and by
     * battles with a script.
     */
    private Hashtable scriptCache;
    /**
     * scriptListOpen makes runScript queue statements instead of running them; scriptListSkip
     * drops them instead, until the openScriptList statement's conditions pass.
     */
    private boolean scriptListOpen;
    private boolean scriptListSkip;
    /**
     * Current map file, map image bundle and map animation names; the last* copies hold the
     * previous map's names so unchanged images and animations are kept across a map change.
     */
    private String mapId;
    private String binId;
    private String lastBinId;
    private String antId;
    private String lastAntId;
    /**
     * The single cloud's world position and its delay before drifting.
     */
    private boolean cloudEnabled; // Whether the cloud is displayed
    private int cloudX;
    private int cloudY;
    private CountdownTimer cloudTimer;
    /**
     * While waitKeyMask is not 0, the world stops and only a key in the mask clears it; waitText
     * is shown meanwhile.
     */
    private String waitText;
    private int waitKeyMask;
    /**
     * Set by world.change so that the next unloadMap also drops enemies, NPCs and blocks.
     */
    private boolean reloadMap;
    /**
     * 0 none, 1 weaken (counts down, then ends) and 2 enhance (counts up and holds).
     */
    private int transitionMode;  //Type of the current distortion
    /**
     * Player or WalkerSprite walked by processScripts toward targetX and targetY.
     */
    private Sprite moveTargetOwner; //The character that is currently executing the script movement
    private AnimationLoader mapAnimation;
    /**
     * Quake state for world.isZhenDong; paint cycles quakePhase through 0..3 each frame while
     * quakeTimer runs.
     */
    private CountdownTimer quakeTimer;
    private boolean quaking;//Whether to shake or not
    private int quakeStepX; //Shake step length
    private int quakeStepY;
    private int quakePhase;
    /**
     * Every NPC ever created, by id; npcList holds only those currently on the map.
     */
    private WalkerSprite[] npcs;
    /**
     * Layer the player moves on: 1 on the ground, 2 while airborne.
     */
    private int layerIndex = 1;

    /**
     * While true, take-off and landing are refused; cleared on every map entry and whenever
     * processScripts sees a menu, dialog or queue blocking the player.
     */
    public boolean inChase;
    private AnimationLoader yitianyiAnimation; //主替身动画
    private AnimationLoader portraitYitianyiAnimation; //角色替身立绘动画


    public RolePlayingCanvas(SaveRecord save, boolean dream) {
        // Any failure here is only logged, so a canvas whose set-up broke part way is still
        // returned with some fields left null.
        try {
            saveData = save;
            isDream = dream;
            context = AppContext.getInstance();
            fadeOverlay = Share.getShareAnimation();
            // screenWidth and screenHeight are still 0 here, so the box is sized again with
            // setSize once they have been read from the context.
            dialogBox = new DialogBox(Share.dialogBgColor, screenWidth - 8, screenHeight >> 2, Share.defaultFont, Share.dialogLineSpacing);
            playerData = new HeroProfile();
            gameVars = new VariableStore();
            messageTimer = new CountdownTimer(1000L);
            doubleKeyTimer = new CountdownTimer(Share.doubleKeyInterval);
            stepTimer = new CountdownTimer(Share.distortDelay);
            birdTimer = new CountdownTimer(1000L);
            blackTextTimer = new CountdownTimer(1000L);
            splashTimer = new CountdownTimer(1000L);
            worldMasks = new Vector();
            pendingScripts = new Vector();
            npcList = new Vector();
            runeList = new Vector();
            blockList = new Vector();
            squirrelList = new Vector();
            birdList = new Vector();
            scriptCache = new Hashtable();
            // Each table gets one slot per line of the matching .str listing; the images
            // themselves are created later, one loading step per slot.
            uiImages = new Image[ImageDecoder.countLines("/ui.str")];
            npcImages = new Image[ImageDecoder.countLines("/renwu.str")];
            portraitImages = new Image[ImageDecoder.countLines("/portrait.str")];

            // All per-NPC tables share Share.npcCount slots and are indexed by NPC id.
            npcAnimations = new AnimationLoader[Share.npcCount];
            portraitAnimations = new AnimationLoader[Share.npcCount];
            npcDialogRegions = new int[Share.npcCount][][];
            npcTalkTexts = new String[Share.npcCount][];
            npcs = new WalkerSprite[Share.npcCount];
            npcNames = ImageDecoder.readLines("/name.str");
            enemies = new Monster[10];
            screenWidth = context.width;
            screenHeight = context.height;
            playerScreenX = context.centerX;
            playerScreenY = context.centerY;
            // For example a 240-pixel screen gives a 260-pixel buffer, leaving 10 pixels on each
            // side for the distortion shift.
            bufferWidth = screenWidth + 20;
            // For a 240 by 320 screen this gives 30 and 40 pixels of follow slack.
            marginX = screenWidth >> 3;
            marginY = screenHeight >> 3;
            // For a 320-pixel screen the bars grow to 53 pixels each.
            blackBarHeight = screenHeight / 6;
            dialogBox.setSize(screenWidth - 8, screenHeight >> 2);
            // A saved game overrides these ids in initialize.
            if (dream) {
                mapId = "taixushangu2";
                antId = "taixumenshangu";
                binId = "yewaicunzhuang";
            } else {
                mapId = "taixumenhuayan";
                antId = "taixumen";
                binId = "taixumen";
            }
            cloudEnabled = false;
            // The cloud starts off screen with no delay; the first cloud update places it beyond
            // the right edge of the view.
            cloudTimer = new CountdownTimer(0L);
            cloudX = -100;
            cloudY = -100;
        } catch (Throwable e) {
            context.logError(e, "RolePlayingCanvas():---", 1);
        }
    }

    public final void initialize() {
        // Picks one loading tip at random and wraps it to the screen width less 30 pixels.
        hintLines = ByteUtil.wrapText(
                Share.tipsInLoading[ByteUtil.randomInt(0, Share.tipsInLoading.length - 1)],
                screenWidth - 30,
                Share.defaultFont);
        // Returning from a battle keeps the map and guide as they were, so none of this runs then.
        if (!fighting) {
            // Cleared here; loadGame restores the guide when a save is being loaded.
            guideX = -1;
            guideY = -1;
            //When saveData is not empty, the player is loading a saved game
            if (saveData != null) {
                mapId = saveData.mapId;
                antId = saveData.antId;
                binId = saveData.binId;
            }
            try {
                NamedData.logType(76, "MAP=bin:" + binId);
                // A new table is made only when the image bundle changes; otherwise the previous
                // map's images stay and loadResource skips reloading them. unloadMap and
                // loadResource use the same test, which keeps the three in step.
                if (!binId.equals(lastBinId)) {
                    mapImages = new Image[ImageDecoder.countLines("/" + binId + ".str")];
                }
            } catch (Throwable e) {
                context.logError(e, "RolePlayingCanvas.init()", 1);
            }
        }
    }

    private void unloadMap() {
        // Only a map change requested by world.change drops enemies, NPCs, blocks and the block
        // the player carries; other reloads keep them.
        if (reloadMap) {
            reloadMap = false;
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = null;
            }
            npcList.removeAllElements();
            blockList.removeAllElements();
            player.clearTarget();
        }
        // npcImages below index 8 stay loaded across maps; the rest are recreated as the new map's
        // animations need them.
        for (int i = 8; i < npcImages.length; i++) {
            npcImages[i] = null;
        }
        for (int i = 0; i < portraitImages.length; i++) {
            portraitImages[i] = null;
        }
        // NPC tables are emptied for every id, so loadNpcResource reads each NPC's files again on
        // the next map.
        for (int i = 0; i < npcDialogRegions.length; i++) {
            if (npcDialogRegions[i] != null) {
                npcDialogRegions[i] = null;
            }
        }
        for (int i = 0; i < npcTalkTexts.length; i++) {
            if (npcTalkTexts[i] != null) {
                for (int j = 0; j < npcTalkTexts[i].length; j++) {
                    npcTalkTexts[i][j] = null;
                }
                npcTalkTexts[i] = null;
            }
        }
        for (int i = 0; i < npcAnimations.length; i++) {
            npcAnimations[i] = null;
        }
        for (int i = 0; i < portraitAnimations.length; i++) {
            portraitAnimations[i] = null;
        }
        // Image and animation tables are dropped only when the next map names a different bundle,
        // matching the reuse test in loadResource.
        if (!binId.equals(lastBinId)) {
            mapImages = null;
        }
        if (!antId.equals(lastAntId)) {
            mapAnimation = null;
        }
        // Tile rows are nulled before the map itself is dropped.
        for (int i = 0; i < mapLayers.layers.length; i++) {
            short[][] tiles = mapLayers.layers[i].getTiles();
            for (int j = 0; tiles != null && j < tiles.length; j++) {
                tiles[j] = null;
            }
        }
        mapLayers = null;
        message = null;
        moveTargetOwner = null;
        dialogBox.setText(null);
        // Per-map lists, queued statements and cached script files are all emptied; the player and
        // the restored enemy slots are not touched here.
        worldMasks.removeAllElements();
        birdList.removeAllElements();
        runeList.removeAllElements();
        squirrelList.removeAllElements();
        pendingScripts.removeAllElements();
        scriptCache.clear();
        // Requests a collection so the freed images and tiles can be reclaimed before the next map
        // loads.
        System.gc();
    }

    /**
     * Called before switching to a battle screen: all image slots and the offscreen buffer are
     * dropped while the tables keep their sizes, so the loading steps can fill them again
     * afterwards.
     */
    private void unloadResources() {
        for (int i = 0; i < uiImages.length; i++) {
            uiImages[i] = null;
        }
        for (int i = 0; i < portraitImages.length; i++) {
            portraitImages[i] = null;
        }
        for (int i = 0; i < mapImages.length; i++) {
            mapImages[i] = null;
        }
        for (int i = 0; i < npcImages.length; i++) {
            npcImages[i] = null;
        }
        mapBuffer = null;
        mapBufferGraphics = null;
        System.gc();
    }

    /**
     * One loading step per image slot plus the set-up step 0 and a final step. For example 3 ui, 2
     * map, 4 npc and 1 portrait slots give 12 steps: 0 sets up, 1-3 ui, 4-5 map, 6-9 npc, 10
     * portrait and 11 finishes.
     */
    public final int getResourceCount() {
        return npcImages.length
                + mapImages.length
                + uiImages.length
                + portraitImages.length
                + 2;
    }

    /**
     * Performs one loading step by index; the branches test the index against running sums of the
     * table sizes. Step 0 creates the animation sets, menu and player that later steps query, so
     * it has to have run before them. Returns false after logging when a step throws.
     */
    public final boolean loadResource(int paramInt) {
        try {
            if (paramInt == 0) {
                // Entering the map always leaves the in-game menu.
                if (menu != null) {
                    menu.inGame = false;
                }
                if (!fighting) {
                    // One-time set-up on the first load; later map entries reuse these animations,
                    // the menu and the player.
                    if (!resourcesLoaded) {
                        // Exposes the screen size to scripts as the variables screen.width and
                        // screen.height.
                        gameVars.eval("screen.width=" + screenWidth);
                        gameVars.eval("screen.height=" + screenHeight);
                        uiAnimation = AnimationLoader.load("/ui.ant");
                        //主替身
                        yitianyiAnimation = AnimationLoader.load("/yitianyi.ant");
                        //角色替身立绘
                        portraitYitianyiAnimation =
                                AnimationLoader.load("/portrait_yitianyi.ant");
                        monsterAnimation =
                                AnimationLoader.load("/guaiwu.ant");
                        emoteAnimation =
                                AnimationLoader.load("/biaoqing.ant");
                        menu =
                                new GameScreen(uiAnimation, uiImages, this, playerData);
                        // Stopped until showFace starts it, so paint draws no emote before then.
                        effectTimer = new CountdownTimer(1000L);
                        effectTimer.stop();
                        // The player is given spawnX and spawnY as they are when this runs; later
                        // entries move it with setX and setY.
                        player =
                                new TransitionSprite(yitianyiAnimation, this, spawnX, spawnY);

                        player.setImages(npcImages);
                        player.setRenderer(this);
                        player.setBattleCallback(this);
                    }
                    // The overlay's box position is evaluated from script expressions held in
                    // Share.
                    fadeOverlay.setPosition((int) gameVars.eval(Share.systemBoxX),
                            (int) gameVars.eval(Share.systemBoxY));
                    if (!fighting) {
                        inChase = false;
                        // A new game or a map change puts the player at the spawn point standing
                        // in phase 0; spawnDir -1 keeps the current facing.
                        if (saveData == null) {
                            player.changePhase(0, true, true);
                            player.setX(spawnX);
                            player.setY(spawnY);
                            if (spawnDir != -1) {
                                player.setMode(spawnDir);
                            }
                        }
                        //If the player loads the archived map
                        if (saveData != null) {
                            // loadGame restores all map-specific lists and also loads the map
                            // animation for antId.
                            loadGame();
                        } else {
                            NamedData.logType(100, "=ant:" + antId + "  bin=" + binId);
                            // Without a save, the map animation is reloaded only when its name
                            // differs from the previous map's.
                            if (!antId.equals(lastAntId)) {
                                mapAnimation =
                                        AnimationLoader.load("/" + antId + ".ant");
                            }
                        }
                        NamedData.logType(100, "=map:" + mapId + "  " + mapAnimation);
                        String path = "/" + mapId + ".map";
                        mapLayers = GameMap.load(path.getClass().getResourceAsStream(path), mapAnimation, this, null);
                        //If the player loads the archived map
                        if (saveData != null) {
                            int size = npcList.size();
                            for (int i = 0; i < size; i++) {
                                NamedData.logType(100, "---loadResource->>npcMap=="
                                        + ((WalkerSprite) npcList.elementAt(i)).spriteIndex);
                                if (((WalkerSprite) npcList.elementAt(i)).spriteIndex != 78
                                        && ((WalkerSprite) npcList.elementAt(i)).spriteIndex != 79) {
                                    mapLayers.layers[1].add((WalkerSprite) npcList.elementAt(i));
                                } else {
                                    mapLayers.layers[0].add((WalkerSprite) npcList.elementAt(i));
                                }
                            }
                            int i = runeList.size();
                            for (int j = 0; j < i; j++) {
                                mapLayers.layers[1].add((ItemFilter) runeList.elementAt(j));
                            }
                            i = blockList.size();
                            for (int j = 0; j < i; j++) {
                                mapLayers.layers[1].add((Rock) blockList.elementAt(j));
                            }
                            i = worldMasks.size();
                            for (int j = 0; j < i; j++) {
                                mapLayers.layers[2].add((Renderable) worldMasks.elementAt(j));
                            }
                        }
                        mapLayers.setImages(mapImages);
                    }
                    // changeToBlock counts from the first block again for this map.
                    blockIndex = 0;
                }
            } else if (paramInt <= uiImages.length) {
                // Step n loads ui image n - 1, only on the first load or after a battle cleared
                // them, and only when uiAnimation.hasFrame reports that image number.
                if ((!resourcesLoaded) || (fighting)) {
                    int tmp = paramInt - 1;
                    if (uiAnimation.hasFrame(tmp)) {
                        byte[] data = Share.loadNamedData("", "ui.bin", tmp).data;
                        uiImages[tmp] =
                                Image.createImage(data, 0, data.length);
                    }
                }
            } else if (paramInt <= uiImages.length + mapImages.length) {
                // Map image slot for this step. When the bundle is unchanged the previous image is
                // kept; a .png chunk is decoded directly, a .pix chunk becomes an RGB image with
                // alpha, and a chunk with any other suffix leaves the slot null.
                int i = paramInt - uiImages.length - 1;
                if (!binId.equals(lastBinId)) {
                    NamedData localChunk = Share.loadNamedData("", binId + ".bin", i);
                    if (localChunk.name.endsWith(".png")) {
                        if (grayscale) {
                            mapImages[i] =
                                    ByteUtil.decodePng(localChunk.data, 0, localChunk.data.length);
                        } else {
                            mapImages[i] =
                                    Image.createImage(localChunk.data, 0, localChunk.data.length);
                        }
                    } else if (localChunk.name.endsWith(".pix")) {
                        ImageDecoder decoder = ImageDecoder.decode(
                                ByteUtil.createDataInput(localChunk.data, 0, localChunk.data.length));
                        mapImages[i] = Image.createRGBImage(decoder.pixels,
                                decoder.width,
                                decoder.height,
                                true);
                    }
                }
            } else if (paramInt <= uiImages.length + mapImages.length + npcImages.length) {
                // On the first load or after a battle every npc image is created. Otherwise only
                // slot 16 and images that the monster, emote or player animation or any loaded NPC
                // animation references are created; the rest stay null.
                int i =
                        paramInt - uiImages.length - mapImages.length - 1;
                if ((!resourcesLoaded) || (fighting) || (i == 16)
                        || (monsterAnimation.hasFrame(i))
                        || (Share.anyMatches(npcAnimations, i))
                        || (emoteAnimation.hasFrame(i))
                        || (yitianyiAnimation.hasFrame(i))
                ) {
                    NamedData localChunk = Share.loadNamedData("", "renwu.bin", i);
                    if (localChunk.name.endsWith(".png")) {
                        npcImages[i] =
                                Image.createImage(localChunk.data, 0, localChunk.data.length);
                    } else if (localChunk.name.endsWith(".pix")) {
                        ImageDecoder decoder =
                                ImageDecoder.decode(
                                        ByteUtil.createDataInput(localChunk.data, 0, localChunk.data.length));
                        npcImages[i] = Image.createRGBImage(decoder.pixels,
                                decoder.width,
                                decoder.height,
                                true);
                    }
                }
            } else if (paramInt <= uiImages.length + mapImages.length + npcImages.length + portraitImages.length) {
                // Portrait slots are filled only for images the player's portrait animation or a
                // loaded NPC portrait animation references.
                int i =
                        paramInt
                                - uiImages.length
                                - mapImages.length
                                - npcImages.length - 1;
                //角色替身立绘
                if (portraitYitianyiAnimation.hasFrame(i)) {
                    NamedData localChunk = Share.loadNamedData("", "portrait.bin", i);
                    portraitImages[i] =
                            Image.createImage(localChunk.data, 0, localChunk.data.length);
                } else if (Share.anyMatches(portraitAnimations, i)) {
                    NamedData localChunk = Share.loadNamedData("", "portrait.bin", i);
                    portraitImages[i] =
                            Image.createImage(localChunk.data, 0, localChunk.data.length);
                }
            } else {
                // After a battle the map was kept, so only the buffer is rebuilt, the camera
                // recentres on the player when following it, and queued statements resume at once.
                if (fighting) {
                    if (cameraTarget == player) {
                        cameraX = player.getX();
                        cameraY = player.getY();
                    }
                    mapBuffer = Image.createImage(bufferWidth, screenHeight);
                    mapBufferGraphics = mapBuffer.getGraphics();
                    fighting = false;
                    processScripts();
                } else {
                    // The player config file is read only for a new game, never when loading a
                    // save.
                    if (!resourcesLoaded) {
                        if (saveData == null) {
                            playerData.loadConfig3(isDream ? "/config_dream.str" : "/config_tangfeng.str", this);
                        }
                        mapBuffer =
                                Image.createImage(bufferWidth, screenHeight);
                        mapBufferGraphics = mapBuffer.getGraphics();
                        resourcesLoaded = true;
                    }
                    // Per-map presentation state is reset: no distortion, dialog closed, no
                    // scripted target or camera goal, bars hidden, no open script list and no
                    // black-text wait.
                    transitionMode = 0;
                    dialogBox.setOpen(false);
                    targetX = -1;
                    targetY = -1;
                    cameraGoalX = -1;
                    cameraGoalY = -1;
                    blackBarOffset = 0;
                    blackMargin = false;
                    scriptListOpen = false;
                    scriptListSkip = false;
                    // The camera snaps to the player rather than sliding in from its old position.
                    cameraTarget = player;
                    cameraX = cameraTarget.getX();
                    cameraY = cameraTarget.getY();
                    blackTextTimer.setDuration(0L);
                    // Layer 2 starts disabled; an airborne player is placed on it, a walking one
                    // on layer 1.
                    mapLayers.layers[1].setEnabled(true);
                    mapLayers.layers[2].setEnabled(false);
                    if (player.isPaused()) {
                        mapLayers.layers[2].add(player);
                    } else {
                        mapLayers.layers[1].add(player);
                    }
                    // Only enemies that exist and are not dead are put back on the map.
                    for (int i = 0; i < enemies.length; i++) {
                        if ((enemies[i] != null) && (!enemies[i].dead)) {
                            NamedData.logType(57, "------------->>>enemy=" + i);
                            mapLayers.layers[1].add(enemies[i]);
                        }
                    }
                    // A loaded game resumes its saved music looping without end and clears
                    // saveData, which ends the save-loading mode used by step 0 and addObject; the
                    // map script is not run.
                    if (saveData != null) {
                        MusicPlayer.setLoopCount(-1);
                        MusicPlayer.play();
                        saveData = null;
                    } else {
                        // A new entry rolls the encounter counter, then runs the map's own script,
                        // which can place the player, start music and queue statements.
                        encounterSteps =
                                ByteUtil.randomInt(80, 120);
                        runScript(mapLayers.script, mapLayers);
                    }
                }
                // Clears a pending stairs position and any held keys so a key held during loading
                // does not move the player.
                pendingX = -1;
                pendingY = -1;
                keyState = 0;
                updateCamera();
            }
            return true;
        } catch (Throwable e) {
            // The error log is tagged with the step index so a failing resource can be found.
            context.logError(e,
                    "RolePlayingCanvas.loadResource==============(" + paramInt + ")", 9);
            System.gc();
            return false;
        }
    }

    /**
     * When the canvas is shown, the first bird is scheduled within 0 to 10 seconds if birds are
     * enabled; the overlay plays mode 2 with no callback.
     */
    public final void show() {
        NamedLayer elements = mapLayers.getLayer("元素");
        for (int j = 0; j < elements.size(); j++) {
            elements.get(j);
        }
        if (birdEnabled) {
            birdTimer.setDuration(ByteUtil.randomInt(0, 10000));
            birdTimer.reset();
            birdTimer.resume();
        }
        fadeOverlay.play(2, null);
    }

    public final void onHide() {
        fadeOverlay.releaseSprites();
    }

    /**
     * Key presses are routed by priority: ignored during battles and saves, then pause, key wait,
     * dialog, choice and shop panels, main menu, and finally free-roam movement. Each earlier
     * owner returns, so later ones never see the key.
     */
    public final void onKeyPressed(int keyBits, int keyCode) {
        InputHandler.press(keyCode);
        // The raw key code is handed to InputHandler before any of these checks.
        if ((keyBits == 0) || (fighting) || (saveState != 0)) {
            return;
        }
        // While paused, only key bit 32768, which game.waitForKey maps to "*", lifts the pause and
        // restarts the music.
        if (Startup.paused) {
            if (keyBits == 32768) {
                Startup.paused = false;
                MusicPlayer.play();
            }
            return;
        }
        if (waitKeyMask != 0) { // game.waitForKey: only a key it waits for goes on (as BattleCanvas does)
            if ((waitKeyMask & keyBits) != 0) {
                waitKeyMask = 0;
            }
            return;
        }
        // An open dialog takes every key; only game action 1 pages it on.
        if (dialogBox.isOpen()) {
            if (context.getGameAction(keyBits) == 1) {
                dialogBox.next();
            }
            return;
        }
        if (menu.choicePanelShown) {
            menu.handleChoiceKey(context.getGameAction(keyBits));
            return;
        }
        if (menu.shopPanelShown) {
            menu.handleShopKey(context.getGameAction(keyBits));
            return;
        }
        // 处理主菜单
        if ((menu.inGame) || (menu.digDialogShown)) {
            menu.enableInput();
            switch (keyBits) {
                case 1:
                case 2:
                case 4:
                case 8:
                case 16:
                case 131072:
                case 262144:
                    keyState = keyBits;
                    break;
                default:
                    break;
            }
            return;
        }
        // Key bit 262144, which game.waitForKey names "shoft_right", skips the black-screen text
        // early, doing what update does when blackTextTimer runs out; this runs before the
        // free-roam test.
        if ((keyBits == 262144) && (fadeOverlay.active)) {
            fadeOverlay.reset();
            fadeOverlay.fadeIn(0, 0, screenWidth, screenHeight);
            blackTextTimer.stop();
        }
        // Free roam: no scripted walk, bars fully hidden, no distortion, nothing queued and the
        // fade finished or in mode 2. update, paint and interrupt use the same test with menu and
        // dialog checks added.
        if ((targetX == -1) && (targetY == -1)
                && (blackBarOffset == 0)
                && (transitionMode == 0)
                && (pendingScripts.size() == 0) && ((fadeOverlay.isFinished())
                || (fadeOverlay.getMode() == 2))) {
            if (isFlying) {
                return;
            }
            keys:
            switch (keyBits) {
                // Bits 64, 256, 4096 and 16384 are the ones game.waitForKey maps to "1", "3", "7"
                // and "9"; each adds two direction bits, giving the diagonal sums 10, 18, 12 and
                // 20 that update moves on.
                case 64:
                    keyState |= 2;
                    keyState |= 8;
                    break;
                case 256:
                    keyState |= 2;
                    keyState |= 16;
                    break;
                case 4096:
                    keyState |= 4;
                    keyState |= 8;
                    break;
                case 16384:
                    keyState |= 4;
                    keyState |= 16;
                    break;
                // Only recorded here; update turns it into take-off or landing on its next
                // free-roam frame.
                case 32768:
                    keyState |= 32768;
                    break;
                // Key bit 131072 opens the main menu; returning skips the phase change below.
                case 131072:
                    //打开菜单
                    openMenuEvent(9);
                    return;
                case 262144:
                    return;
                default: {
                    int gameAction;
                    switch (gameAction = context.getGameAction(keyBits)) {
                        // Game action 1 first tries to pick up a block. The first dig always
                        // proceeds because event80007 is still 0; later digs call
                        // GameScreen.chargePoint instead unless Share.isFeePaid(15).
                        case 1: {
                            //处理剧情触发
                            int j = blockList.size();
                            for (int k = 0; k < j; k++) {
                                if (player.attachTarget((Rock) blockList.elementAt(k))) {
                                    if ((!Share.isFeePaid(15))
                                            && (gameVars.eval("event80007") != 0L)) {
                                        player.clearTarget();
                                        GameScreen.chargePoint();
                                        return;
                                    }
                                    gameVars.eval("event80007=1");
                                    menu.requestDig(k);
                                    return;
                                }
                            }
                            //处理NPC触发
                            int m = npcList.size();
                            for (int n = 0; n < m; n++) {
                                if (((WalkerSprite) npcList.elementAt(n)).checkTriggers()) {
                                    return;
                                }
                            }
                            break;
                        }
                        case 2:
                        case 4:
                        case 8:
                        case 16:
                            // Direction actions add their value to keyState and fall through to
                            // the phase change below.
                            keyState |= gameAction;
                            break keys;
                        case 32768:
                            break keys;
                        default:
                            break;
                    }
                    // Any other game action leaves the player as it is.
                    return;
                }
            }
            // the same direction pressed again soon after it was let go runs (lastKeyState, doubleKeyTimer: onKeyReleased)
            player.setLevel(keyState == lastKeyState && doubleKeyTimer.getRemaining() > 0L ? 2 : 1);
            // Whichever direction bit is held, the player switches to the level just chosen: 1
            // walks, 2 runs, the same values player.setState uses.
            if ((keyState & 0x8) != 0) {
                player.changePhase(player.getLevel(), false, true);

            } else if ((keyState & 0x10) != 0) {
                player.changePhase(player.getLevel(), false, true);

            } else if ((keyState & 0x2) != 0) {
                player.changePhase(player.getLevel(), false, true);

            } else if ((keyState & 0x4) != 0) {
                player.changePhase(player.getLevel(), false, true);

            }
        }
    }

    /**
     * Removes block paramInt from blockList, so later blocks shift down one index, marks it broken
     * and returns whether layer 1 held it; the index must be valid.
     */
    public final boolean onBlockRemoved(int paramInt) {
        Rock block =
                (Rock) blockList.elementAt(paramInt);
        blockList.removeElementAt(paramInt);
        block.markBroken(true);
        return mapLayers.layers[1].remove(block);
    }

    /**
     * The old keyState is copied to lastKeyState before bits are cleared. For example releasing
     * left (8) stores 8 and restarts doubleKeyTimer; pressing left again before it runs out makes
     * keyState 8 again, which matches, so the player runs.
     */
    public final void onKeyReleased(int keyBits, int keyCode) {
        InputHandler.release(keyCode);
        if ((keyBits != 0) && (!fighting)) {
            lastKeyState = keyState;
            doubleKeyTimer.reset();
            doubleKeyTimer.resume();
            switch (keyBits) {
                case 64:
                    // Each diagonal release clears both of its direction bits; here 64 clears up
                    // (2) and left (8).
                    keyState = (keyState & 0xFFFFFFFD);
                    keyState = (keyState & 0xFFFFFFF7);
                    break;
                case 256:
                    keyState = (keyState & 0xFFFFFFFD);
                    keyState = (keyState & 0xFFFFFFEF);
                    break;
                case 4096:
                    keyState = (keyState & 0xFFFFFFFB);
                    keyState = (keyState & 0xFFFFFFF7);
                    break;
                case 16384:
                    keyState = (keyState & 0xFFFFFFFB);
                    keyState = (keyState & 0xFFFFFFEF);
                    break;
                default:
                    // Other keys clear the bits of their game action, for example action 16 leaves
                    // keyState & ~16.
                    keyState = (keyState & (context.getGameAction(keyBits) ^ 0xFFFFFFFF));
            }
        }
        // Releasing a key while a menu panel is shown turns the menu's input off; onKeyPressed
        // turns it back on for the main menu and dig dialog.
        if ((keyBits != 0) && (!fighting) && (saveState == 0)
                && (!dialogBox.isOpen()) && ((menu.inGame)
                || (menu.choicePanelShown) || (menu.shopPanelShown))) {
            menu.disableInput();
        }
    }

    /**
     * NPCs always move on layer 1 with npcIgnoresObstacles for both ignore flags; the player moves
     * on its current layer and never ignores obstacles. step is passed twice.
     */
    private void moveActor(Sprite actor, int dir, int step, int detour,
                           boolean ignoreEvents) {
        if (actor != player) {
            actor.move(mapLayers.layers[1], dir, step, detour,
                    step, npcIgnoresObstacles, npcIgnoresObstacles, ignoreEvents);
        } else {
            actor.move(mapLayers.layers[layerIndex], dir, step, detour,
                    step, false, false, ignoreEvents);
        }
        // After player.takeTheStairs, the first move keeps only travel along the player's facing
        // axis and pins the other coordinate. For example facing up from x 50, a move that slides
        // x to 53 is set back to 50.
        if ((pendingX != -1) && (pendingY != -1)) {
            int facing = player.getMode();
            if ((facing != 4) && (facing != 8)) {
                actor.setX(pendingX);
            }
            if ((facing != 1) && (facing != 2)) {
                actor.setY(pendingY);
            }
            pendingX = -1;
            pendingY = -1;
        }
    }

    /**
     * Moves the camera one frame: toward a scripted goal at cameraSpeed, or after cameraTarget at
     * Share.cameraFollowSpeed within the follow slack. A map smaller than the screen on an axis
     * always centres that axis.
     */
    private void updateCamera() {
        int j;
        int k;
        // Goal mode steps along a straight line: the longer axis moves min(cameraSpeed, distance)
        // and the shorter one moves proportionally in 10-bit fixed point. For distances 100 and 40
        // at speed 10, x moves 10 and y moves ((40 << 10) / 100 * 10) >> 10 = 3.
        if ((cameraGoalX != -1) && (cameraGoalY != -1)) {
            int i = cameraX - cameraGoalX;
            int m = cameraY - cameraGoalY;
            j = Math.abs(i);
            k = Math.abs(m);
            int n;
            int i1;
            if (j > k) {
                n = Math.min(cameraSpeed, j);
                i1 = j == n ? k : (k << 10) / j * n >> 10;
            } else {
                i1 = Math.min(cameraSpeed, k);
                n = k == i1 ? j : (j << 10) / k * i1 >> 10;
            }
            // A map narrower than the screen pins the camera to its middle column.
            cameraX = (mapLayers.width > screenWidth ? cameraX
                    + (i > 0 ? -n : n)
                    : mapLayers.width >> 1);
            cameraY = (mapLayers.height > screenHeight ? cameraY
                    + (m > 0 ? -i1 : i1)
                    : mapLayers.height >> 1);
            // Once both axes reach the goal, it is cleared; with cameraTarget left null by
            // camera.moveTo, the camera then stays put.
            if ((cameraX == cameraGoalX) && (cameraY == cameraGoalY)) {
                cameraGoalX = -1;
                cameraGoalY = -1;
            }
        } else if (cameraTarget != null) {
            int i = cameraX - cameraTarget.getX();
            int m = cameraY - cameraTarget.getY();
            j = Math.min(Share.cameraFollowSpeed, Math.abs(i));
            k = Math.min(Share.cameraFollowSpeed, Math.abs(m));
            cameraX = (mapLayers.width > screenWidth ? Math.max(
                    Math.min(cameraX + (i > 0 ? -j : j), cameraTarget
                            .getX()
                            + marginX),
                    cameraTarget.getX() - marginX)
                    : mapLayers.width >> 1);
            cameraY = (mapLayers.height > screenHeight ? Math.max(
                    Math.min(cameraY + (m > 0 ? -k : k), cameraTarget
                            .getY()
                            + marginY),
                    cameraTarget.getY() - marginY)
                    : mapLayers.height >> 1);
        }
    }

    /**
     * True while a key is held, a statement is queued or a dialog is open.
     */
    public final boolean isBusy() {
        if ((keyState == 0) && (pendingScripts.size() <= 0) && (!dialogBox.isOpen())) {
            return false;
        }
        return true;
    }

    /**
     * One game frame: input polling, script processing, world update when no menu owns the screen,
     * save steps, then overlay and menu updates and a synchronous repaint. Any exception is only
     * logged.
     */
    public final void update() {
        try {
            InputHandler.poll();
            // While paused, music is stopped every frame and nothing else runs, not even a
            // repaint.
            if (Startup.paused) {
                MusicPlayer.stop();
                return;
            }
            // The world and scripts freeze while saving or while game.waitForKey waits.
            if (saveState == 0 && waitKeyMask == 0) {
                // Scripted moves and queued statements run before player input each frame.
                processScripts();
                if ((!menu.shopPanelShown) && (!menu.choicePanelShown) && (!menu.inGame) && (!menu.digDialogShown)) {
                    // When the black-screen text's time is up, the overlay fades back in, the same
                    // as skipping it by key.
                    if ((fadeOverlay.active)
                            && (blackTextTimer.getRemaining() == 0L)) {
                        fadeOverlay.reset();
                        fadeOverlay.fadeIn(0, 0, screenWidth, screenHeight);
                        blackTextTimer.stop();
                    }
                    // Opening menus pauses the bird timer; this resumes it once birds are enabled
                    // and no panel is shown.
                    if (birdEnabled) {
                        birdTimer.resume();
                    }
                    // Each expiry schedules the next flight 10 to 30 seconds ahead and launches a
                    // bird from one side of the player, offset by playerScreenY + 60.
                    if (birdTimer.getRemaining() == 0L) {
                        birdTimer.setDuration(ByteUtil.randomInt(10000, 30000));
                        birdTimer.reset();
                        birdTimer.resume();
                        boolean flyRight = ByteUtil.chance(1, 2);
                        Animation birdAnimation =
                                mapAnimation.loadAnimation(flyRight ? "birdfly_right" : "birdfly_left");
                        // The bird's height stays at least m from the map's top and bottom. For a
                        // 320-pixel screen m is 53, so on a 400-pixel map y stays between 53 and
                        // 347.
                        int m = screenHeight / 6;
                        int j = player.getX()
                                - (flyRight ? playerScreenY + 60 : -playerScreenY - 60);
                        int k = Math.min(
                                Math.max(ByteUtil.randomInt(player.getY() - m, player.getY() + m), m),
                                mapLayers.height - m);
                        ByteUtil.chance(2, 3);
                        int drift = ByteUtil.randomInt(-2, 3);
                        birdList.addElement(new Bird(
                                birdAnimation,
                                mapImages,
                                this,
                                j,
                                k,
                                drift));
                        // One flight in three adds a second bird 15 to 30 pixels behind the first
                        // with the same drift.
                        if (ByteUtil.chance(1, 3)) {
                            birdList.addElement(new Bird(
                                    birdAnimation,
                                    mapImages,
                                    this,
                                    j - ByteUtil.randomInt(15, 30),
                                    k - ByteUtil.randomInt(-30, 30),
                                    drift));
                        }
                    }
                    // Companion items that report finished are removed each frame.
                    playerData.getCompanions().removeFinishedItems();
                    updateCamera();
                    // Bars step by Share.screenBorderFadeSpeed toward full height or zero; free
                    // roam waits until they are fully gone.
                    if (blackMargin) {
                        if (blackBarOffset < blackBarHeight) {
                            blackBarOffset = Math.min(blackBarOffset
                                    + Share.screenBorderFadeSpeed, blackBarHeight);
                        }
                    } else if (blackBarOffset > 0) {
                        blackBarOffset = Math.max(blackBarOffset
                                - Share.screenBorderFadeSpeed, 0);
                    }
                    // Player movement runs only in free roam with no dialog or menu; break
                    // movement leaves this block when the player is in a phase other than 0 to 3.
                    movement:
                    if ((targetX == -1) && (targetY == -1) && (blackBarOffset == 0)
                            && (transitionMode == 0) && (pendingScripts.size() == 0)
                            && (!dialogBox.isOpen()) && ((fadeOverlay.isFinished()) || (fadeOverlay.getMode() == 2))
                            && (!menu.inGame) && (!menu.choicePanelShown) && (!menu.shopPanelShown)) {
                        if ((timeEnabled) && (!autoRecover)) {
                            playerData.getCompanions();
                        }
                        // With no key held and no transition, the player is switched to standing;
                        // phase -1 is left alone.
                        if ((player.getPhase() != -1) && (keyState == 0) && (!player.isTransitioning())) {
                            player.changePhase(0, false, true);
                        } else {
                            //站立状态下,放开方向按键,则自动停止
                            if (player.getPhase() == 3) {
                                switch (player.getMode()) {
                                    case 1:
                                        if ((keyState & 0x2) == 0) {
                                            player.changePhase(0, false, true);
                                        }
                                        break;
                                    case 2:
                                        if ((keyState & 0x4) == 0) {
                                            player.changePhase(0, false, true);
                                        }
                                        break;
                                    case 4:
                                        if ((keyState & 0x8) == 0) {
                                            player.changePhase(0, false, true);
                                        }
                                        break;
                                    case 8:
                                        if ((keyState & 0x10) == 0) {
                                            player.changePhase(0, false, true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            //player 的方向 控制
                            int delay = 0;
                            int climbing = 0;
                            if (!isFlying) {
                                // A fly request is consumed at once by clearing all keys. Three
                                // outcomes: take-off is refused by player.enabled, take-off from
                                // the ground, or landing when airborne; a chase blocks both.
                                if ((keyState & 0x8000) != 0) {
                                    keyState = 0;
                                    if (!player.enabled) {
                                        message = "此区域无法飞行！";
                                        messageTimer.setDuration(1000L);
                                        messageTimer.reset();
                                        messageTimer.resume();
                                    } else if ((!player.isPaused()) && (!inChase)) {
                                        // Take-off moves the player to layer 2, starts the cloud
                                        // at a random x near the top of the screen and sets
                                        // isFlying so paint flies it in.
                                        layerIndex = 2;
                                        player.setLayer(2);
                                        landX = ByteUtil.randomInt(10, screenWidth - 10);
                                        landY = 20;
                                        isFlying = true;
                                    } else if (!inChase) {
                                        // A true result from enterLayer on layer 1 means no
                                        // landing here; otherwise the cloud starts just beside the
                                        // player and the player returns to layer 1.
                                        if (player.enterLayer(mapLayers.layers[1], false, false, false, this)) {
                                            message = "请注意，此处不能降落！";
                                            messageTimer.setDuration(1000L);
                                            messageTimer.reset();
                                            messageTimer.resume();
                                        } else if (player.isPaused()) {
                                            landX =
                                                    (player.getX() - getViewX() + 10);
                                            landY =
                                                    (player.getY() - getViewY() - 10);
                                            isFlying = true;
                                            layerIndex = 1;
                                            player.setLayer(1);
                                            mapLayers.layers[2].remove(this.player);
                                            mapLayers.layers[1].add(this.player);
                                        }
                                    } else if (inChase) {
                                        message = "追击中无法飞行！";
                                        messageTimer.setDuration(1000L);
                                        messageTimer.reset();
                                        messageTimer.resume();
                                    }
                                } else {

                                    // Facing follows the first held direction in the order left,
                                    // right, up, down.
                                    if ((keyState & 0x8) != 0) {
                                        player.setMode(4);
                                    } else if ((keyState & 0x10) != 0) {
                                        player.setMode(8);
                                    } else if ((keyState & 0x2) != 0) {
                                        player.setMode(1);
                                    } else if ((keyState & 0x4) != 0) {
                                        player.setMode(2);
                                    }
                                    int m;
                                    // A standing player is switched to its current level and falls
                                    // through to walking speed in the same frame. Carrying a block
                                    // always uses carry speed; phase 3 uses push speed and sets
                                    // climbing, which blocks diagonal moves.
                                    switch (player.getPhase()) {
                                        case 0:
                                            player.changePhase(this.player.getLevel(), false, true);
                                        case 1:
                                            if (player.hasTarget()) {
                                                m = Share.heroCarrySpeed;
                                                delay = Share.autoDetourDistance;
                                            } else {
                                                m = Share.heroWalkSpeed;
                                                delay = Share.autoDetourDistance;
                                            }
                                            break;
                                        case 2:
                                            if (player.hasTarget()) {
                                                m = Share.heroCarrySpeed;
                                                delay = Share.autoDetourDistance;
                                                break;
                                            }
                                            m = Share.getHeroRunSpeed();
                                            delay = Share.autoDetourDistance;
                                            break;
                                        case 3:
                                            m = Share.heroPushSpeed;
                                            climbing = 1;
                                            break;
                                        default:
                                            break movement;
                                    }
                                    // Moves on the exact keyState value; combinations such as up
                                    // and down together (6) do not move.
                                    switch (keyState) {
                                        case 2:
                                            moveActor(player, 1, m, delay, false);
                                            break;
                                        case 4:
                                            moveActor(player, 2, m, delay, false);
                                            break;
                                        case 8:
                                            moveActor(player, 4, m, delay, false);
                                            break;
                                        // Diagonal steps are 70% per axis: speed 6 gives 4 pixels
                                        // up and 4 left. The first axis ignores events, so a
                                        // diagonal step can trigger events only once.
                                        case 10:
                                            if (climbing == 0) {
                                                int i = m * 7 / 10;
                                                moveActor(player, 1, i, 0, true);
                                                moveActor(player, 4, i, 0, false);
                                            }
                                            break;
                                        case 12:
                                            if (climbing == 0) {
                                                int i = m * 7 / 10;
                                                moveActor(player, 2, i, 0, true);
                                                moveActor(player, 4, i, 0, false);
                                            }
                                            break;
                                        case 16:
                                            moveActor(player, 8, m, delay, false);
                                            break;
                                        case 18:
                                            if (climbing == 0) {
                                                int i = m * 7 / 10;
                                                moveActor(player, 1, i, 0, true);
                                                moveActor(player, 8, i, 0, false);
                                            }
                                            break;
                                        case 20:
                                            if (climbing == 0) {
                                                int i = m * 7 / 10;
                                                moveActor(player, 2, i, 0, true);
                                                moveActor(player, 8, i, 0, false);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // Mode 1 counts 10 down to 0 one step per timer expiry, then puts the player
                    // on layer 1 and ends; mode 2 counts up to 10 and holds until the next map
                    // entry resets transitionMode.
                    if (transitionMode != 0) {
                        if (stepTimer.getRemaining() == 0L) {
                            switch (transitionMode) {
                                case 1:
                                    transitionTimer -= 1;
                                    if (transitionTimer == 0) {
                                        mapLayers.layers[1].add(player);
                                        transitionMode = 0;
                                    }
                                    break;
                                case 2:
                                    if (transitionTimer < 10) {
                                        transitionTimer += 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            stepTimer.reset();
                            stepTimer.resume();
                        }
                    }

                    // 房间layer 的运行
                    GameMap map = mapLayers;
                    // Every layer is updated every frame, including disabled ones.
                    for (int i = 0; i < map.layers.length; i++) {
                        map.layers[i].update();
                    }
                    // Widgets on the map's layer named "元素" are checked for collision with the
                    // player, passing this canvas as the third argument.
                    NamedLayer elements = mapLayers.getLayer("元素");
                    for (int i = 0; i < elements.size(); i++) {
                        MapObject element;
                        if ((element = elements.get(i)) instanceof Widget) {
                            player.collides((Widget) element, true, this);
                        }
                    }
                    // k advances only when a bird survives, so removing one does not skip the
                    // next.
                    int k = 0;
                    while (k < birdList.size()) {
                        if (((Bird) birdList.elementAt(k)).update()) {
                            k++;
                            continue;
                        }
                        birdList.removeElementAt(k);
                    }
                    // Update clouds
                    if (cloudEnabled) {
                        // The cloud drifts 2 pixels left each frame once its delay has run out and
                        // while it is within 50 pixels of the view; once outside, it is placed 40
                        // pixels past the right edge at a random height with a new 1 to 10 second
                        // delay.
                        if ((cloudX - getViewX() >= -50)
                                && (cloudX - getViewX() <= context.width + 50)
                                && (cloudY - getViewY() >= -50)
                                && (cloudY - getViewY() <= context.height + 50)) {
                            if (cloudTimer.getRemaining() == 0L) {
                                cloudX -= 2;
                            }
                        } else {
                            cloudX = (getViewX() + context.width + 40);
                            cloudY = (getViewY() + ByteUtil.randomInt(0,
                                    context.height));
                            cloudTimer.setDuration(ByteUtil.randomInt(1000, 10000));
                            cloudTimer.reset();
                            cloudTimer.resume();
                        }
                    }
                } else if (menu.inGame) {
                    // The menu handles keys only when nothing is queued; the one-shot keys 1,
                    // 131072 and 262144 are then cleared so they act once.
                    if (pendingScripts.size() == 0) {
                        menu.handleMenuKey(keyState);
                    }
                    switch (keyState) {
                        case 1:
                        case 131072:
                        case 262144:
                            keyState = 0;
                            break;
                        default:
                            break;
                    }
                } else if (menu.digDialogShown) {
                    menu.handleDigKey(keyState);
                }
            } else if (saveState == 1) {
                // The save itself waits one frame so the saving notice is painted first.
                saveState = 2;
            } else if (saveState == 2) {
                save();
            }
            // The overlay and menu update and the screen repaints even while saving or waiting for
            // a key.
            fadeOverlay.update();
            menu.update();
            context.repaint();
            context.serviceRepaints();
        } catch (Throwable e) {
            context.logError(e, "RolePlayingCanvas.update()", 1);
        }
    }

    /**
     * Draws the loading bar, then the tip lines centred on the screen's middle. With a 12-pixel
     * font and 3 lines, the block is (12 + 5) * 3 = 51 pixels tall and starts 25 pixels above
     * playerScreenY.
     */
    public final void paintLoading(Graphics paramGraphics, int paramInt1, int paramInt2) {
        fadeOverlay.drawProgressBar(paramGraphics, paramInt1, paramInt2, screenWidth, screenHeight);
        paramGraphics.setColor(16777215);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        DialogScreen.drawTaggedLines(paramGraphics,
                0,
                hintLines,
                0,
                hintLines.length,
                15,
                playerScreenY - ((Share.defaultFont.getHeight() + 5) * hintLines.length >> 1),
                Share.defaultFont.getHeight() + 5,
                Share.defaultFont);
    }

    /**
     * Draws one frame: map, birds and cloud into the offscreen buffer, emotes and the flying cloud
     * on top, then the buffer to the screen (distorted or not), followed by guide arrow, overlay,
     * bars, menu, dialog and notices. Any exception is only logged.
     */
    public final void paint(Graphics paramGraphics) {
        try {
            int viewX = getViewX();
            int viewY = getViewY();
            int i;
            int width;
            // When distorted, the map is drawn 10 pixels in on the full buffer width, and
            // drawDistorted's -10 offset lines the buffer back up with the screen.
            if (transitionMode == 0) {
                i = 0;
                width = screenWidth;
            } else {
                i = 10;
                width = bufferWidth;
            }
            int left;
            // A map smaller than the area is centred: for a 240-pixel width and a 200-pixel map,
            // left is 20 and width 200.
            if (mapLayers.width < width) {
                left = width - mapLayers.width >> 1;
                width = mapLayers.width;
            } else {
                left = 0;
            }
            int top;
            int height;
            if (mapLayers.height < screenHeight) {
                top = screenHeight - mapLayers.height >> 1;
                height = mapLayers.height;
            } else {
                top = 0;
                height = screenHeight;
            }
            // The map is redrawn only when no full-screen menu panel is open and no save is
            // running; otherwise the buffer keeps the last frame under the menu.
            if ((!menu.inGame) && (!menu.shopPanelShown) && (!menu.choicePanelShown) && (saveState == 0)) {
                mapBufferGraphics.setClip(0, 0, bufferWidth, screenHeight);
                mapBufferGraphics.setColor(0);
                mapBufferGraphics.fillRect(0, 0, bufferWidth, screenHeight);
                if (quaking) {
                    if (quakeTimer.getRemaining() > 0L) {
                        // Each paint advances one quake phase: 0 shifts left by quakeStepX, 1
                        // right, 2 up by quakeStepY, 3 down.
                        if (quakePhase < 2) {
                            mapLayers.paint(mapBufferGraphics, mapImages,
                                    (quakePhase == 0 ? -quakeStepX : quakeStepX) + i - viewX,
                                    -viewY, left, top, width, height, false);
                        } else {
                            mapLayers.paint(mapBufferGraphics, mapImages,
                                    i - viewX,
                                    -viewY + (quakePhase == 2 ? -quakeStepY : quakeStepY),
                                    left, top, width, height, false);
                        }
                        quakePhase = ((quakePhase + 1) % 4);
                    }
                    // When the quake time is up, a steady frame is drawn and quaking ends.
                    if (quakeTimer.getRemaining() == 0L) {
                        mapLayers.paint(mapBufferGraphics, mapImages, i - viewX, -viewY, left, top, width, height, false);
                        quakeTimer.reset();
                        quaking = false;
                    }
                } else {
                    mapLayers.paint(mapBufferGraphics, mapImages, i - viewX, -viewY, left, top, width, height, false);
                }
                for (int b = 0; b < birdList.size(); b++) { // the birds fly over the map
                    ((Bird) birdList.elementAt(b)).render(mapBufferGraphics, i - viewX, -viewY, left, top, width, height);
                }
                // Plot clouds
                if (cloudEnabled) {
                    Share.getShareAnimation().drawCloud(mapBufferGraphics, cloudX - getViewX(), cloudY - getViewY(), 0, 0, context.width, context.height);
                }
                mapBufferGraphics.setClip(0, 0, context.width, context.height);
            }
            // 表情效果
            Graphics bufferGraphics = mapBufferGraphics;
            // Emotes animate while effectTimer runs and are drawn at their stored world positions,
            // so they move with the view; afterwards their handles are dropped.
            if ((effectActive) && (effectTimer.getRemaining() != 0L)) {
                for (int i3 = 0; i3 < effectHandles.length; i3++) {
                    effectHandles[i3].draw(bufferGraphics, npcImages, effectXs[i3] - getViewX(), effectYs[i3] - getViewY(), 0, 0, context.width, context.height, null);
                    effectHandles[i3].update();
                }
            } else {
                effectActive = false;
                if (effectHandles != null) {
                    for (int i4 = 0; i4 < effectHandles.length; i4++) {
                        effectHandles[i4] = null;
                    }
                } else {
                    effectHandles = null;
                    effectXs = null;
                    effectYs = null;
                }
            }

            // The map name is drawn 6 pixels from the top right; 24 is Graphics.TOP |
            // Graphics.RIGHT.
            if (mapName != null) {
                mapBufferGraphics.setColor(16777215);
                mapBufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                mapBufferGraphics.setFont(Share.defaultFont);
                AppContext.drawText(mapBufferGraphics, 0, mapName, screenWidth - 6, 6, 24);
            }

            if (isFlying) {
                Animation landAnimation;
                // The cloud sequence depends on which side of the screen centre the cloud
                // currently is.
                Frame frame = (landAnimation = yitianyiAnimation.loadAnimation(landX < playerScreenX ? "yun_right" : "yun_left")).getSequence().getCurrentFrame();
                //飞行步骤
                int point_x = this.player.getX() - viewX;
                int point_y = this.player.getY() - viewY;
                if (landAnimation.isFinished()) {
                    landAnimation.restart();
                }
                if (!player.isPaused()) {
                    // When the cloud comes within 15 pixels of the player on both axes, the player
                    // becomes airborne on layer 2 and the take-off ends.
                    if ((Math.abs(landX - point_x) < 15) && (Math.abs(landY - point_y) < 15)) {
                        player.setPaused(true);
                        mapLayers.layers[1].remove(this.player);
                        mapLayers.layers[2].add(this.player);
                        player.changePhase(this.player.getLevel(), false, true);
                        player.applyState();
                        player.enterLayer(mapLayers.layers[2], true, false, false, this);
                        isFlying = false;
                    } else {
                        // Otherwise the cloud covers a fifth of the remaining distance each frame:
                        // 100 pixels away it moves 20, then 16, then 12.
                        int dx = (Math.abs(landX - point_x) / 5);
                        int dy = (Math.abs(landY - point_y) / 5);
                        if (landX < point_x) {
                            landX += dx;
                        } else if (landX > point_x) {
                            landX -= dx;
                        }
                        if (landY < point_y) {
                            landY += dy;
                        } else if (landY > point_y) {
                            landY -= dy;
                        }
                    }
                    frame.draw(mapBufferGraphics, this.npcImages, landX, landY, landX + frame.offsetX, landY + frame.offsetY, frame.width, frame.height, null, null);
                    landAnimation.update();
                } else if (landY == (this.player.getY() - getViewY() - 10)) {
                    player.setPaused(false);
                    player.changePhase(this.player.getLevel(), false, false);
                    player.applyState();
                    player.enterLayer(mapLayers.layers[1], true, false, false, this);
                    mapLayers.layers[2].remove(this.player);
                    mapLayers.layers[1].add(this.player);
                    mapLayers.layers[1].setEnabled(true);
                    isFlying = false;
                }
            }

            if (transitionMode == 0) {
                // 20 is Graphics.TOP | Graphics.LEFT.
                paramGraphics.drawImage(mapBuffer, 0, 0, 20);
            } else {
                AppContext.drawDistorted(paramGraphics,
                        mapBuffer,
                        0,
                        0,
                        bufferWidth,
                        screenHeight,
                        1,
                        transitionTimer,
                        tick += 3L,
                        -10,
                        0,
                        20);
            }

            // 目标指引箭头
            if ((targetX == -1) && (targetY == -1) && (blackBarOffset == 0)
                    && (transitionMode == 0) && (pendingScripts.size() == 0)
                    && ((fadeOverlay.isFinished()) || (fadeOverlay.getMode() == 2))
                    && (!dialogBox.isOpen()) && (!menu.inGame) && (!menu.shopPanelShown)
                    && (!menu.choicePanelShown)) {
                drawGuideIndicator(paramGraphics);
            }
            // The overlay is drawn over the map but under the black-player view, the bars and the
            // menu.
            this.fadeOverlay.drawFrame(paramGraphics, 0, 0, this.screenWidth, this.screenHeight);
            // The screen is filled black and only the player is drawn, at the screen centre.
            if (blackPlayer) {
                paramGraphics.setColor(0);
                paramGraphics.setClip(0, 0, width, height);
                paramGraphics.fillRect(0, 0, width, height);
                player.applyState();
                player.paint(paramGraphics, playerScreenX, this.playerScreenY, 0, 0, screenWidth, screenHeight);
            }
            fadeOverlay.drawText(paramGraphics);
            // Bars are drawn from the top and bottom edges at the current animated height.
            if (blackBarOffset > 0) {
                paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                paramGraphics.setColor(Share.screenBorderColor);
                paramGraphics.fillRect(0, 0, screenWidth, blackBarOffset);
                paramGraphics.fillRect(0,
                        screenHeight - blackBarOffset,
                        screenWidth,
                        blackBarOffset);
            }
            menu.paint(paramGraphics);
            // 渲染对话框
            dialogBox.draw(paramGraphics, playerScreenX, screenHeight - 4, 33, this.portraitImages);
            // Shown while saveState is 1, so the frame before the blocking save already shows it.
            if (saveState != 0) {
                fadeOverlay.drawCenteredText(paramGraphics,
                        "正在存储",
                        playerScreenX,
                        playerScreenY, Share.defaultFont,
                        3);
            }
            // The message is drawn until its timer runs out, then cleared.
            if (message != null) {
                if (messageTimer.getRemaining() > 0L) {
                    fadeOverlay.drawLabel(paramGraphics, message);
                } else {
                    message = null;
                }
            }
            if (waitKeyMask != 0) {
                fadeOverlay.drawCenteredText(paramGraphics,
                        waitText,
                        playerScreenX,
                        playerScreenY,
                        Share.defaultFont,
                        3);
            }
            if (Startup.paused) {
                fadeOverlay.drawCenteredText(paramGraphics,
                        "按*键继续",
                        playerScreenX,
                        playerScreenY,
                        Share.defaultFont,
                        3);
            }
            // The splash starts its timer on the first paint, then fills on every other paint;
            // when the timer reaches 0 it pauses and the splash ends.
            if (splashActive) {
                if (splashTimer.isPaused()) {
                    splashTimer.reset();
                    splashTimer.resume();
                }
                if ((splashTimer.getRemaining() >= 0L)
                        && (!splashTimer.isPaused())) {
                    paramGraphics.setColor(splashColor);
                    paramGraphics.setClip(0, 0, screenWidth,
                            screenHeight);
                    if (flashToggle) {
                        paramGraphics.fillRect(0, 0, screenWidth,
                                screenHeight);
                    }
                    flashToggle = (!flashToggle);
                    if (splashTimer.getRemaining() == 0L) {
                        splashTimer.reset();
                        splashTimer.pause();
                        flashToggle = false;
                        splashActive = false;
                    }
                }
            }
        } catch (Throwable e) {
            context.logError(e, "RolePlayingCanvas.paint(g)", 1);
        }
    }

    // Draws an arrow at the screen edge pointing from the player towards the guide target
    private void drawGuideIndicator(Graphics paramGraphics) {
        // With no guide target nothing is drawn; within 50 pixels on both axes no arrow is drawn
        // either.
        if ((guideX != -1) && (guideY != -1)) {
            System.out.println("DDD");
            int dx = guideX - player.getX();
            int dy = guideY - player.getY();
            int guide_dx = Math.abs(dx);
            int guide_dy = Math.abs(dy);
            if (guide_dx > 50 || guide_dy > 50) {
                int bx = player.getX() - getViewX();
                int by = player.getY() - getViewY();
                // Quadrant of the target: 1 up-right, 2 up-left, 3 down-left, default down-right;
                // dy of 0 counts as up.
                int position = dx > 0 ? (dy > 0 ? 4 : 1) : (dy > 0 ? 3 : 2);
                // Space from the player to each screen edge less a 10-pixel inset, so arrows stay
                // just inside the screen.
                int min_height = by - 10;
                int max_height = screenHeight - by - 10;
                int min_width = bx - 10;
                int max_width = screenWidth - bx - 10;
                // Nearly straight above or below: the arrow sits at the target's x and as far
                // toward it as the inset allows.
                if (guide_dx < 50) {
                    switch (position) {
                        case 1:
                        case 2:
                            menu.drawArrow(paramGraphics, bx + dx, by - Math.min(guide_dy, min_height), 0);
                            break;
                        default:
                            menu.drawArrow(paramGraphics, bx + dx, by + Math.min(guide_dy, max_height), 1);
                            break;
                    }
                } else if (guide_dy < 50) {
                    switch (position) {
                        case 2:
                        case 3:
                            menu.drawArrow(paramGraphics, bx - Math.min(guide_dx, min_width), by + dy, 2);
                            break;
                        default:
                            menu.drawArrow(paramGraphics, bx + Math.min(guide_dx, max_width), by + dy, 3);
                            break;
                    }
                } else {
                    switch (position) {
                        case 1: {//右上方
                            // The ray to the target meets the top edge first when dx / dy <=
                            // max_width / min_height. At screen point (120, 160) on 240 by 320
                            // with dx 200 and dy -400: 200 * 150 <= 400 * 110, so step is 150 and
                            // the arrow goes to (195, 10).
                            if (guide_dx * min_height <= guide_dy * max_width) {
                                int step = Math.min(guide_dy, min_height);
                                menu.drawArrow(paramGraphics, bx + guide_dx * step / guide_dy, by - step, 5);
                                break;
                            }
                            int step = Math.min(guide_dx, max_width);
                            menu.drawArrow(paramGraphics, bx + step, by - guide_dy * step / guide_dx, 5);
                            break;
                        }
                        case 2: {//左上方
                            if (guide_dx * min_height <= guide_dy * min_width) {
                                int step = Math.min(guide_dy, min_height);
                                menu.drawArrow(paramGraphics, bx - guide_dx * step / guide_dy, by - step, 4);
                                break;
                            }
                            int step = Math.min(guide_dx, min_width);
                            menu.drawArrow(paramGraphics, bx - step, by - guide_dy * step / guide_dx, 4);
                            break;
                        }
                        case 3: {//左下方
                            if (guide_dx * max_height <= guide_dy * min_width) {
                                int step = Math.min(guide_dy, max_height);
                                menu.drawArrow(paramGraphics, bx - guide_dx * step / guide_dy, by + step, 6);
                                break;
                            }
                            int step = Math.min(guide_dx, min_width);
                            menu.drawArrow(paramGraphics, bx - step, by + guide_dy * step / guide_dx, 6);
                            break;
                        }
                        default: {//右下方
                            if (guide_dx * max_height <= guide_dy * max_width) {
                                int step = Math.min(guide_dy, max_height);
                                menu.drawArrow(paramGraphics, bx + guide_dx * step / guide_dy, by + step, 7);
                                break;
                            }
                            int step = Math.min(guide_dx, max_width);
                            menu.drawArrow(paramGraphics, bx + step, by + guide_dy * step / guide_dx, 7);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts emote bubbles: entry i plays emote paramArrayOfInt1[i] over owner
     * paramArrayOfInt2[i], where 0 is the player and any other value indexes npcs. Owner arrays
     * must be at least as long as the emote array, and non-zero owners must exist.
     */
    private void showFace(boolean paramBoolean, int[] paramArrayOfInt1,
                          int[] paramArrayOfInt2) {
        if (paramArrayOfInt1.length > 0) {
            effectActive = true;
            effectHandles = new Animation[paramArrayOfInt1.length];
            effectXs = new int[paramArrayOfInt2.length];
            effectYs = new int[paramArrayOfInt2.length];
            for (int i = 0; i < paramArrayOfInt1.length; i++) {

                // Each bubble sits 7 pixels right of its owner and one current-frame height above;
                // for a player at (100, 200) with a 40-pixel frame, at (107, 160).
                if (paramArrayOfInt2[i] == 0) {
                    effectXs[i] = (player.getX() + 7);
                    effectYs[i] =
                            (player.getY() - player
                                    .getAnimation().getSequence().getCurrentFrame().height);
                } else {
                    effectXs[i] =
                            (npcs[paramArrayOfInt2[i]].getX() + 7);
                    effectYs[i] =
                            (npcs[paramArrayOfInt2[i]].getY() - npcs[paramArrayOfInt2[i]]
                                    .getAnimation().getSequence()
                                    .getCurrentFrame().height);
                }
                effectHandles[i] = emoteAnimation.animations[paramArrayOfInt1[i]];
                effectHandles[i].restart();
            }
        }
        // The timer restarts even when no emotes were given.
        effectTimer.reset();
        effectTimer.resume();
    }

    /**
     * Runs once per frame and after a battle. A scripted walk takes priority, then queued
     * statements; it waits while fighting, during a black-text or script.wait delay, and while a
     * script list is still being built.
     */
    private void processScripts() {
        if ((fighting) || (blackTextTimer.getRemaining() > 0L) || (scriptListOpen)) {
            return;
        }
        if ((!menu.inGame) && (!dialogBox.isOpen()) && (pendingScripts.size() <= 0)) {
            playerCanMove = true;
        } else {
            inChase = false;
            playerCanMove = false;
        }
        // The X leg: when the owner is already at targetX, the target is cleared and a finished
        // walk returns the owner to standing.
        if (targetX != -1) {
            int i = targetX - moveTargetOwner.getX();
            if (i == 0) {
                if (moveTargetOwner == player) {
                    if (targetY == -1) {
                        player.changePhase(0, false, true);
                    } else if (targetY == player.getY()) {
                        player.changePhase(0, false, true);
                        targetY = -1;
                    }
                } else if (moveTargetOwner instanceof WalkerSprite) {
                    WalkerSprite npc = (WalkerSprite) moveTargetOwner;
                    if (targetY == -1) {
                        npc.setGait(0);
                    } else if (targetY == npc.getY()) {
                        npc.setGait(0);
                        targetY = -1;
                    }
                }
                targetX = -1;
                return;
            }
            int j = i < 0 ? 4 : 8;
            int k;
            if (moveTargetOwner == player) {
                // The player's speed follows runTo or moveTo: standing switches to walk or run,
                // walking switches to run when running, running drops to walk when not; phase 3
                // keeps push speed.
                switch (player.getPhase()) {
                    case 0:
                        if (running) {
                            player.changePhase(2, false, true);
                            k = Share.getHeroRunSpeed();
                            break;
                        }
                        player.changePhase(1, false, true);
                        k = Share.heroWalkSpeed;
                        break;
                    case 1:
                        if (running) {
                            player.changePhase(2, false, true);
                            k = Share.getHeroRunSpeed();
                            break;
                        }
                        k = Share.heroWalkSpeed;
                        break;
                    case 2:
                        if (running) {
                            k = Share.getHeroRunSpeed();
                            break;
                        }
                        player.changePhase(1, false, true);
                        k = Share.heroWalkSpeed;
                        break;
                    case 3:
                        k = Share.heroPushSpeed;
                        break;
                    default:
                        return;
                }
                player.setMode(j);
                i = Math.abs(i);
                // Full steps are taken until the distance is within one step, then the remainder.
                // From x 100 to 87 at speed 4 the player reaches 96, 92, 88, then 87.
                if (i > k) {
                    moveActor(player, j, k, 0, !triggersEvents);
                    return;
                }
                moveActor(player, j, i, 0, !triggersEvents);
                targetX = -1;
                if (targetY == -1) {
                    player.changePhase(0, false, true);
                }
            } else if (moveTargetOwner instanceof WalkerSprite) {
                // A scripted NPC walks at npcMoveStep with gait 2 for runTo and 1 for moveTo,
                // always ignoring events.
                WalkerSprite npc = (WalkerSprite) moveTargetOwner;
                if (running) {
                    npc.setGait(2);
                } else {
                    npc.setGait(1);
                }
                npc.setFacing(j);
                k = npcMoveStep;
                i = Math.abs(i);
                if (i > k) {
                    moveActor(npc, j, k, 0, true);
                    return;
                }
                moveActor(npc, j, i, 0, true);
                targetX = -1;
                if (targetY == -1) {
                    npc.setGait(0);
                }
            }
        } else if (targetY != -1) {
            int i = targetY - moveTargetOwner.getY();
            if (i == 0) {
                if (moveTargetOwner == player) {
                    player.changePhase(0, false, true);
                } else if (moveTargetOwner instanceof WalkerSprite) {
                    ((WalkerSprite) moveTargetOwner).setGait(0);
                }
                targetY = -1;
                return;
            }
            int n = i < 0 ? 1 : 2;
            int k;
            if (moveTargetOwner == player) {
                switch (player.getPhase()) {
                    case 0:
                        if (running) {
                            player.changePhase(2, false, true);
                            k = Share.getHeroRunSpeed();
                            break;
                        }
                        player.changePhase(1, false, true);
                        k = Share.heroWalkSpeed;
                        break;
                    case 1:
                        if (running) {
                            player.changePhase(2, false, true);
                            k = Share.getHeroRunSpeed();
                            break;
                        }
                        k = Share.heroWalkSpeed;
                        break;
                    case 2:
                        if (running) {
                            k = Share.getHeroRunSpeed();
                            break;
                        }
                        player.changePhase(1, false, true);
                        k = Share.heroWalkSpeed;
                        break;
                    case 3:
                        k = Share.heroPushSpeed;
                        break;
                    default:
                        return;
                }
                player.setMode(n);
                i = Math.abs(i);
                if (i > k) {
                    moveActor(player, n, k, 0, !triggersEvents);
                    return;
                }
                moveActor(player, n, i, 0, !triggersEvents);
                player.changePhase(0, false, true);
                targetY = -1;
                return;
            }
            if (moveTargetOwner instanceof WalkerSprite) {
                WalkerSprite npc = (WalkerSprite) moveTargetOwner;
                if (running) {
                    npc.setGait(2);
                } else {
                    npc.setGait(1);
                }
                npc.setFacing(n);
                k = npcMoveStep;
                i = Math.abs(i);
                if (i > k) {
                    moveActor(npc, n, k, 0, true);
                    return;
                }
                moveActor(npc, n, i, 0, true);
                npc.setGait(0);
                targetY = -1;
            }
        } else if ((!Startup.paused) && (cameraGoalX == -1) && (cameraGoalY == -1)
                && (!dialogBox.isOpen()) && (!player.isPending()) && (!menu.shopPanelShown)) {
            while (pendingScripts.size() > 0) {
                Object[] entry = (Object[]) pendingScripts.firstElement();
                String script = (String) entry[0];
                String str = Share.getCommandName(script);
                pendingScripts.removeElementAt(0);
                // A queued script.wait or script.break whose conditions hold stops the drain; wait
                // also sets blackTextTimer from its argument, which blocks processing until it
                // runs out. With conditions false, it is dropped and the drain continues.
                if ((script.startsWith("script"))
                        && ((str.equals("wait"))
                        || (str.equals("break")))) {
                    if (checkConditions(Share.getBracketArgs(script))) {
                        if (str.equals("wait")) {
                            blackTextTimer.setDuration((int) gameVars.eval(Share
                                    .getArgs(script)[0]));
                            blackTextTimer.reset();
                            blackTextTimer.resume();
                        }
                        return;
                    }
                } else {
                    // Each statement runs with the host it was queued with, and may queue more or
                    // start a walk that stops this drain on the next pass.
                    runScript(script, entry[1]);
                }
            }
        }
    }

    /**
     * Starts the fade that precedes a scene change; with paramBoolean true, this canvas goes to
     * fadeOverlay.play as its second argument, as world.change and game.fightWith use.
     */
    private void startScene(boolean paramBoolean) {
        playerData.getCompanions().tickAll();
        fadeOverlay.play(0, paramBoolean ? this : null);
    }

    /**
     * Only 1 and 2 start a distortion; 1 starts at strength 10 and 2 at 0. Any other value leaves
     * everything unchanged.
     */
    private void setDistortion(int paramInt) {
        switch (paramInt) {
            case 1:
                transitionTimer = 10;
                break;
            case 2:
                transitionTimer = 0;
                break;
            default:
                return;
        }
        playerData.getCompanions().tickAll();
        transitionMode = paramInt;
        stepTimer.reset();
        stepTimer.resume();
    }

    /**
     * Left edge of the view, clamped to the map. On a 480-pixel map with a 240-pixel screen and
     * centre 120, camera x 100 gives 0 and 450 gives 240; a map narrower than the screen gives a
     * negative offset that centres it.
     */
    public final int getViewX() {
        if (mapLayers.width > screenWidth) {
            return Math.max(Math
                            .min(cameraX - playerScreenX, mapLayers.width
                                    - screenWidth),
                    0);
        }
        return (mapLayers.width >> 1) - playerScreenX;
    }

    /**
     * Same clamp as getViewX, but the view sits 15 pixels lower, so the followed sprite appears 15
     * pixels below the screen centre.
     */
    public final int getViewY() {
        if (mapLayers.height > screenHeight) {
            return Math.max(Math
                            .min(cameraY - playerScreenY - 15, mapLayers.height
                                    - screenHeight),
                    0);
        }
        return (mapLayers.height >> 1) - playerScreenY;
    }

    /**
     * Searches only NPCs on the current map; returns null when the id is not present even if npcs
     * holds it.
     */
    private WalkerSprite findNpc(int paramInt) {
        int i = npcList.size();
        for (int j = 0; j < i; j++) {
            WalkerSprite npc = (WalkerSprite) npcList.elementAt(j);
            if (npc.spriteIndex == paramInt) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Opens the main menu screen 9, pauses birds and stops the player.
     */
    private void openMenuEvent(int paramInt) {
        menu.directShop = false;
        menu.inGame = true;
        playerData.getCompanions().tickAll();
        birdTimer.pause();
        menu.openScreen(9);
        player.changePhase(0, false, false);
    }

    /**
     * Loads the animation, config, talk lines, dialog regions and optional portrait for one NPC
     * id; when that id's animation is already loaded it does nothing and returns null. Id 16 uses
     * npc_13.ant, config_npc_4 and talk_npc_2; id 1 uses npc_1, config_npc_2 and talk_npc_1; id 24
     * uses npc_24, config_npc_4 and talk_npc_24.
     */
    private StringTable loadNpcResource(int paramInt) {
        StringTable config = null;
        int posID = paramInt;
        if (npcAnimations[paramInt] == null) {
            try {
                // Ids 14 to 17 share the animation file of 13, and 18 to 22 share the one of 14.
                switch (paramInt) {
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        posID = 13;
                        break;
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        posID = 14;
                        break;
                    default:
                        break;
                }
                npcAnimations[paramInt] = AnimationLoader.load("/npc_" + posID + ".ant");
                posID = paramInt;
                // Ids above 3 share config_npc_4, the rest config_npc_2.
                if (paramInt > 3) {
                    posID = 4;
                } else {
                    posID = 2;
                }
                config =
                        new StringTable(ImageDecoder.readLines("/config_npc_" + posID + ".str"));
                posID = paramInt;
                // Ids up to 2 and 23 to 26 have their own talk file; all others share talk_npc_2.
                if (paramInt > 2) {
                    posID = 2;
                }
                if ((paramInt == 23)
                        || (paramInt == 24)
                        || (paramInt == 25)
                        || (paramInt == 26)) {
                    posID = paramInt;
                }
                npcTalkTexts[paramInt] =
                        ImageDecoder.readLines("/talk_npc_" + posID + ".str");
                npcDialogRegions[paramInt] =
                        Share.parseControlAreas(config.get("对话区域"));
                NamedData.logType(100, "<<--->>id=" + paramInt + " offsetID=" + posID);
                // A portrait animation is loaded only when the config's portrait key has this
                // value.
                if (config.get("对话肖像").equals("有")) {
                    portraitAnimations[paramInt] = AnimationLoader
                            .load("/portrait_npc_" + paramInt + ".ant");
                }
            } catch (Exception localException) {
                // A failure is logged and leaves the tables partly filled for this id.
                context
                        .logError(localException, "RolePlayingCanvas.loadNpcResource("
                                + paramInt
                                + " offsetID="
                                + posID
                                + ")", 1);
                localException.printStackTrace();
            }
        }
        return config;
    }

    /**
     * Only records the request; update performs the save two frames later.
     */
    public final void requestSave(int paramInt) {
        saveState = 1;
        saveSlot = paramInt;
    }

    /**
     * Writes slot saveSlot as two record stores: a title with a 40 by 40 thumbnail, time and map
     * names, and a data record with the whole game state. Every field is read back by loadGame in
     * the same order, so both methods must change together.
     */
    private void save() {
        RecordStore store = null;
        ByteArrayOutputStream localByteArrayOutputStream = null;
        DataOutputStream localDataOutputStream = null;
        // Counts progress only so that the error log shows how far the write got.
        int i = 0;
        try {
            // thumbnail of the area around the player
            int[] thumbnail = new int[1600];
            // Crops the thumbnail 20 pixels left of and 35 above the player on screen, 40 more
            // above when airborne. A player at screen (10, 20) crops from (0, 0).
            int j = player.getX() - getViewX() - 20;
            int k = player.getY() - getViewY() - 35;
            int m = player.isPaused() ? 40 : 0;
            mapBuffer.getRGB(thumbnail,
                    0,
                    40,
                    Math.min(Math.max(0, j), bufferWidth - 40), // a screen position: clamped to the buffer, not the map
                    Math.min(Math.max(0, k - m), screenHeight - 40),
                    40,
                    40);
            // The shared title list is updated in place, so a load menu sees the new slot without
            // reading the store.
            if (Share.titles[saveSlot] == null) {
                Share.titles[saveSlot] = new SaveRecord(saveSlot,
                        thumbnail,
                        System.currentTimeMillis(),
                        mapId,
                        antId,
                        binId);
            } else {
                Share.titles[saveSlot].thumbnail = thumbnail;
                Share.titles[saveSlot].mapId = mapId;
                Share.titles[saveSlot].antId = antId;
                Share.titles[saveSlot].binId = binId;
                Share.titles[saveSlot].setTimestamp(System.currentTimeMillis());
            }
            i++;
            store = RecordStore.openRecordStore("/GYKD_TITLE" + saveSlot, true);
            localByteArrayOutputStream = new ByteArrayOutputStream();
            localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
            localDataOutputStream.writeInt(Share.titles[saveSlot].thumbnail.length);
            int length = Share.titles[saveSlot].thumbnail.length;
            for (int n = 0; n < length; n++) {
                localDataOutputStream.writeInt(Share.titles[saveSlot].thumbnail[n]);
            }
            i++;
            localDataOutputStream.writeLong(Share.titles[saveSlot].getTimestamp());
            localDataOutputStream.writeUTF(Share.titles[saveSlot].mapId);
            localDataOutputStream.writeUTF(Share.titles[saveSlot].antId);
            localDataOutputStream.writeUTF(Share.titles[saveSlot].binId);
            byte[] titleBytes = localByteArrayOutputStream.toByteArray();
            // Record id 1 is the first record of an empty store, so one slot always holds a single
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(titleBytes, 0, titleBytes.length);
            } else {
                store.setRecord(1, titleBytes, 0, titleBytes.length);
            }
            i++;
            localDataOutputStream.close();
            localByteArrayOutputStream.close();
            store.closeRecordStore();
            localDataOutputStream = null;
            localByteArrayOutputStream = null;
            store = null;
            store = RecordStore.openRecordStore("/GYKD_DATA" + saveSlot, true);
            localByteArrayOutputStream = new ByteArrayOutputStream();
            localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
            i++;
            // A leading flag says whether a music name follows.
            if (MusicPlayer.getCurrent() != null) {
                localDataOutputStream.writeBoolean(true);
                localDataOutputStream.writeUTF(MusicPlayer.getCurrent());
            } else {
                localDataOutputStream.writeBoolean(false);
            }
            i++;

            localDataOutputStream.writeInt(avatar);
            localDataOutputStream.writeInt(encounterSteps);
            localDataOutputStream.writeInt(cameraX);
            localDataOutputStream.writeInt(cameraY);
            localDataOutputStream.writeBoolean(timeEnabled);
            localDataOutputStream.writeBoolean(grayscale);
            localDataOutputStream.writeBoolean(autoRecover);
            localDataOutputStream.writeBoolean(isDream);
            localDataOutputStream.writeBoolean(birdEnabled); localDataOutputStream.writeBoolean(cloudEnabled); localDataOutputStream.writeBoolean(isNameMode); // set by the map script, which a load does not run
            i++;

            localDataOutputStream.writeInt(player.getX());
            localDataOutputStream.writeInt(player.getY());
            localDataOutputStream.writeInt(player.getPhase());
            localDataOutputStream.writeInt(player.getMode());
            localDataOutputStream.writeBoolean(player.isPaused());
            i++;

            localDataOutputStream.writeInt(guideX);
            localDataOutputStream.writeInt(guideY);
            i++;

            // 遍历存储 游戏变量
            String[] keys = gameVars.names();
            localDataOutputStream.writeInt(keys.length);
            for (int n = 0; n < keys.length; n++) {
                localDataOutputStream.writeUTF(keys[n]);
                localDataOutputStream.writeLong(gameVars.eval(keys[n]));
            }
            i++;

            // NPC 存储
            for (int n = 0; n < npcAnimations.length; n++) {
                if (npcAnimations[n] != null) {
                    NamedData.logType(100, "存储npcID==" + n);
                }
                localDataOutputStream.writeBoolean(npcAnimations[n] != null);
            }
            i++;
            // For each NPC slot a flag, then its fields; the animation name is written only when
            // that id's animation is loaded, matching loadGame, which reads it under the same test
            // after loading those ids.
            for (j = 0; j < npcs.length; j++) {
                if (npcs[j] != null) {
                    i = 10;
                    localDataOutputStream.writeBoolean(true);
                    localDataOutputStream.writeInt(npcs[j].getX());
                    localDataOutputStream.writeInt(npcs[j].getY());
                    localDataOutputStream.writeInt(npcs[j].spriteIndex);
                    localDataOutputStream.writeBoolean(npcs[j].mirrored);
                    localDataOutputStream.writeBoolean(npcs[j].followsPlayer);
                    i++;
                    NamedData.logType(100, "npcTable  k==" + j);
                    if (npcAnimations[j] != null) {
                        NamedData.logType(100, "npcTable  ==" + npcs[j].getAnimation());
                        localDataOutputStream.writeUTF(npcs[j].getAnimation().name);
                    }
                    i++;
                    localDataOutputStream.writeInt(npcs[j].gait);
                    i++;
                    localDataOutputStream.writeInt(npcs[j].facing);
                    i++;
                    localDataOutputStream.writeInt(npcs[j].stepSize);
                    i++;
                    localDataOutputStream.writeInt(npcs[j].idleTicks);
                    i++;
                    localDataOutputStream.writeInt(npcs[j].randomRoll);
                    i++;
                    localDataOutputStream.writeInt(npcs[j].talkCount);
                    i++;
                    localDataOutputStream.writeInt(npcs[j].pathIndex);
                    i++;
                    localDataOutputStream.writeInt(npcs[j].dx);
                    i++;
                    localDataOutputStream.writeInt(npcs[j].dy);
                    i++;
                    localDataOutputStream.writeBoolean(npcs[j].fast);
                    localDataOutputStream.writeBoolean(npcs[j].ignoresEvents);
                    localDataOutputStream.writeBoolean(npcs[j].active);
                    localDataOutputStream.writeBoolean(npcs[j].reversing);
                    localDataOutputStream.writeBoolean(npcs[j].pathDirty);
                    localDataOutputStream.writeInt(npcs[j].collisionRects.size());
                    i++;
                    m = npcs[j].collisionRects.size();
                    for (int n = 0; n < m; n++) {
                        int[] arrayOfInt = (int[]) npcs[j].collisionRects
                                .elementAt(n);
                        localDataOutputStream.writeInt(arrayOfInt[0]);
                        localDataOutputStream.writeInt(arrayOfInt[1]);
                        localDataOutputStream.writeInt(arrayOfInt[2]);
                        localDataOutputStream.writeInt(arrayOfInt[3]);
                    }
                    i++;
                    localDataOutputStream.writeInt(npcs[j].waypoints.size());
                    m = npcs[j].waypoints.size();
                    for (int n = 0; n < m; n++) {
                        int[] arrayOfInt = (int[]) npcs[j].waypoints.elementAt(n);
                        localDataOutputStream.writeInt(arrayOfInt[0]);
                        localDataOutputStream.writeInt(arrayOfInt[1]);
                    }
                    i++;
                } else {
                    localDataOutputStream.writeBoolean(false);
                }
            }
            i++;
            // npcList is stored as ids into npcs, so only NPCs stored above can be listed.
            localDataOutputStream.writeInt(npcList.size());
            m = npcList.size();
            for (j = 0; j < m; j++) {
                localDataOutputStream.writeInt(((WalkerSprite) npcList.elementAt(j)).spriteIndex);
            }
            localDataOutputStream.writeInt(runeList.size());
            i++;
            m = runeList.size();
            for (j = 0; j < m; j++) {
                ItemFilter rune = (ItemFilter) runeList.elementAt(j);
                localDataOutputStream.writeUTF(rune.getAnimation().name);
                localDataOutputStream.writeInt(rune.getX());
                localDataOutputStream.writeInt(rune.getY());
                localDataOutputStream.writeInt(rune.limit);
            }
            i++;
            localDataOutputStream.writeInt(blockList.size());
            m = blockList.size();
            for (j = 0; j < m; j++) {
                Rock block = (Rock) blockList.elementAt(j);
                localDataOutputStream.writeUTF(block.getAnimation().name);
                localDataOutputStream.writeInt(block.getX());
                localDataOutputStream.writeInt(block.getY());
                localDataOutputStream.writeBoolean(block.isSmall());
                localDataOutputStream.writeInt(block.offsetX);
                localDataOutputStream.writeInt(block.offsetY);
                localDataOutputStream.writeBoolean(block.breakable);
                localDataOutputStream.writeBoolean(block.active);
                localDataOutputStream.writeBoolean(block.broken);
                localDataOutputStream.writeInt(block.getAnimation().getFrameIndex());
            }
            i++;
            localDataOutputStream.writeInt(worldMasks.size());
            m = worldMasks.size();
            for (j = 0; j < m; j++) {
                Renderable mask = (Renderable) worldMasks.elementAt(j);
                localDataOutputStream.writeInt(mask.getX());
                localDataOutputStream.writeInt(mask.getY());
                localDataOutputStream.writeInt(mask.width);
                localDataOutputStream.writeInt(mask.height);
                localDataOutputStream.writeBoolean(mask.enabled);
            }
            i++;
            localDataOutputStream.writeInt(playerData.attackOffset);
            localDataOutputStream.writeInt(playerData.defenseOffset);
            localDataOutputStream.writeInt(playerData.moveSpeed);
            localDataOutputStream.writeInt(playerData.startX);
            localDataOutputStream.writeInt(playerData.startY);
            i++;

            localDataOutputStream.writeUTF(playerData.displayName);
            localDataOutputStream.writeUTF(playerData.expUpgradeCostText);
            localDataOutputStream.writeUTF(playerData.maxHpText);
            localDataOutputStream.writeUTF(playerData.maxSkillText);
            localDataOutputStream.writeUTF(playerData.hpRecoverText);
            localDataOutputStream.writeUTF(playerData.attackText);
            localDataOutputStream.writeUTF(playerData.defenseText);
            localDataOutputStream.writeUTF(playerData.critText);
            localDataOutputStream.writeUTF(playerData.counterText);
            localDataOutputStream.writeUTF(playerData.hitText);
            localDataOutputStream.writeUTF(playerData.moraleText);
            i++;
            // 用户技能存储
            for (j = 0; j < playerData.skills.length; j++) {
                localDataOutputStream.writeUTF(playerData.skills[j].name);
                localDataOutputStream.writeUTF(playerData.skills[j].label);
                localDataOutputStream.writeInt(playerData.skills[j].kind);
                localDataOutputStream.writeInt(playerData.skills[j].cost);
                localDataOutputStream.writeUTF(playerData.skills[j].attackBonus);
                localDataOutputStream.writeUTF(playerData.skills[j].extraBonus);
                localDataOutputStream.writeUTF(playerData.skills[j].sequence);
                localDataOutputStream.writeUTF(playerData.skills[j].parameters);
                localDataOutputStream.writeBoolean(playerData.skills[j].unlocked);
                localDataOutputStream.writeInt(playerData.skills[j].minBonus);
                localDataOutputStream.writeInt(playerData.skills[j].maxBonus);
                localDataOutputStream.writeUTF(playerData.skills[j].note);
            }
            i++;
            // 人物能不能飞行保存
            localDataOutputStream.writeBoolean(player.enabled);
            for (j = 0; j < playerData.meridianOpen.length; j++) {
                for (k = 0; k < playerData.meridianOpen[j].length; k++) {
                    localDataOutputStream.writeBoolean(playerData.isMeridianOpen(j, k));
                    localDataOutputStream.writeUTF(playerData.meridianConfigs[j][k]);
                    NamedData.logType(75, "==SAVE==" + playerData.meridianConfigs[j][k]);
                }
            }
            localDataOutputStream.writeUTF(playerData.getWeapon().id);
            localDataOutputStream.writeUTF(playerData.getArmor().id);
            localDataOutputStream.writeUTF(playerData.getShoes().id);
            localDataOutputStream.writeUTF(playerData.getHelmet().id);
            localDataOutputStream.writeInt(playerData.getLevel());
            localDataOutputStream.writeInt(playerData.getCurrentHp());
            NamedData.logType(76, "SAVE ---------------------------->>>hp=" + playerData.getCurrentHp());
            localDataOutputStream.writeInt(playerData.getCurrentExp());
            localDataOutputStream.writeInt(playerData.getGold());
            localDataOutputStream.writeInt(playerData.getStartingCultivation());
            byte[] skillLevels = playerData.getSlotOccupancy();
            for (j = 0; j < skillLevels.length; j++) {
                localDataOutputStream.writeByte(skillLevels[j]);
            }
            localDataOutputStream.writeByte(playerData.getCurrentTask());
            for (j = 0; j < playerData.effectFlags.length; j++) {
                localDataOutputStream.writeByte(playerData.effectFlags[j]);
            }
            for (j = 0; j < playerData.itemFlags.length; j++) {
                localDataOutputStream.writeByte(playerData.itemFlags[j]);
            }
            // Companion items are stored with their time limits.
            Vector localVector = playerData.getCompanions().items;
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeLong(item.getTimeLimit());
            }
            i++;
            // Inventory buckets are written in the order 0, 2, 3, 1, 4, then weapons, armors,
            // shoes and helmets; loadGame reads the same order.
            localVector = playerData.getInventory().getBucket(0);
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeInt(item.getValueA());
            }
            i++;
            localVector = playerData.getInventory().getBucket(2);
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeInt(item.getValueA());
            }
            i++;
            localVector = playerData.getInventory().getBucket(3);
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeInt(item.getValueA());
            }
            i++;
            localVector = playerData.getInventory().getBucket(1);
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeInt(item.getValueA());
            }
            i++;
            localVector = playerData.getInventory().getBucket(4);
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeInt(item.getValueA());
            }

            localVector = playerData.getInventory().getWeapons();
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeInt(item.getValueA());
            }

            localVector = playerData.getInventory().getArmors();
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeInt(item.getValueA());
            }

            localVector = playerData.getInventory().getShoes();
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeInt(item.getValueA());
            }

            localVector = playerData.getInventory().getHelmets();
            localDataOutputStream.writeInt(localVector.size());
            m = localVector.size();
            for (k = 0; k < m; k++) {
                Item item = (Item) localVector.elementAt(k);
                localDataOutputStream.writeUTF(item.id);
                localDataOutputStream.writeInt(item.getValueA());
            }
            // 存储 地图名称
            if (mapName != null) {
                localDataOutputStream.writeUTF(mapName);
            } else {
                localDataOutputStream.writeUTF("null");
            }
            // 存放 敌人信息
            for (j = 0; j < enemies.length; j++) {
                if (enemies[j] == null) {
                    localDataOutputStream.writeBoolean(false);
                } else {
                    localDataOutputStream.writeBoolean(true);
                    localDataOutputStream.writeInt(enemies[j].originX);
                    localDataOutputStream.writeInt(enemies[j].originY);
                    localDataOutputStream.writeBoolean(enemies[j].dead);
                    localDataOutputStream.writeInt(enemies[j].rangeWidth);
                    localDataOutputStream.writeInt(enemies[j].rangeHeight);
                }
            }
            localDataOutputStream.writeInt(playerData.atkBonus);
            localDataOutputStream.writeInt(playerData.defBonus);
            localDataOutputStream.writeInt(playerData.critBonusExtra);
            localDataOutputStream.writeInt(playerData.moraleBonusExtra);
            localDataOutputStream.writeInt(playerData.hitBonusExtra);
            localDataOutputStream.writeInt(playerData.jiLiSpeedBonus);
            // 写入 保存文件
            byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(arrayOfByte,
                        0,
                        arrayOfByte.length);
            } else {
                store.setRecord(1,
                        arrayOfByte,
                        0,
                        arrayOfByte.length);
            }
        } catch (Throwable localThrowable) {
            context.logError(localThrowable, "RolePlayingCanvas.save()=="
                            + i,
                    1);
        } finally {
            if (localDataOutputStream != null) {
                try {
                    localDataOutputStream.close();
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();
                }
            }
            if (localByteArrayOutputStream != null) {
                try {
                    localByteArrayOutputStream.close();
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
            // The state returns to idle whether or not the write succeeded.
            saveState = 0;
        }
    }

    /**
     * Rebuilds the game from slot saveData.id, reading fields in exactly save()'s order. Runs in
     * the first loading step before the map file is read; addObject then skips the object kinds
     * restored here and the same step places them on the layers.
     */
    private void loadGame() {
        RecordStore localRecordStore = null;
        DataInputStream localDataInputStream = null;
        int j = 0;
        try {
            localRecordStore = RecordStore
                    .openRecordStore("/GYKD_DATA" + saveData.id, true);
            // An empty store leaves everything as the constructor and step 0 set it.
            if (localRecordStore.getNumRecords() > 0) {
                byte[] arrayOfByte = localRecordStore.getRecord(1);
                localDataInputStream = ByteUtil
                        .createDataInput(arrayOfByte, 0, arrayOfByte.length);
                // The saved music is only loaded here; the last loading step starts it.
                if (localDataInputStream.readBoolean()) {
                    MusicPlayer.load(localDataInputStream
                            .readUTF());
                }
                j++;
                avatar = localDataInputStream.readInt();
                encounterSteps = localDataInputStream.readInt();
                cameraX = localDataInputStream.readInt();
                cameraY = localDataInputStream.readInt();
                timeEnabled = localDataInputStream.readBoolean();
                grayscale = localDataInputStream.readBoolean();
                autoRecover = localDataInputStream.readBoolean();
                isDream = localDataInputStream.readBoolean();
                birdEnabled = localDataInputStream.readBoolean(); cloudEnabled = localDataInputStream.readBoolean(); isNameMode = localDataInputStream.readBoolean();
                // The map animation is loaded before runes and blocks below refer to it.
                mapAnimation = AnimationLoader.load("/" + antId + ".ant");
                j++;
                player.setX(localDataInputStream.readInt());
                player.setY(localDataInputStream.readInt());
                player.changePhase(localDataInputStream
                        .readInt(), true, true);
                player.setMode(localDataInputStream.readInt());
                player.setPaused(localDataInputStream.readBoolean());
                NamedData.logType(100, "========load=" + player.getX() + "  =" + player.getY());
                // An airborne save goes back on layer 2; a grounded one on layer 1.
                if (player.isPaused()) {
                    layerIndex = 2;
                    player.setLayer(2);
                    player.changePhase(this.player.getLevel(), true, true);
                    player.applyState();
                } else {
                    layerIndex = 1;
                    player.setLayer(1);
                    player.changePhase(this.player.getLevel(), false, false);
                    player.applyState();
                    isFlying = false;
                }

                guideX = localDataInputStream.readInt();
                guideY = localDataInputStream.readInt();
                j++;
                // Variables are restored by evaluating name=value assignments.
                int q = localDataInputStream.readInt();
                for (int i1 = 0; i1 < q; i1++) {
                    gameVars.eval(
                            localDataInputStream.readUTF() + "="
                                    + localDataInputStream.readLong());
                }
                // NPC resources must be loaded before NPCs are rebuilt, since the animation name
                // below is read only for loaded ids.
                for (int i2 = 0; i2 < npcAnimations.length; i2++) {
                    if (localDataInputStream.readBoolean()) {
                        NamedData.logType(100, "存储中加载npcID==" + i2);
                        loadNpcResource(i2);
                    }
                }
                j++;
                for (int i3 = 0; i3 < npcs.length; i3++) {
                    if (localDataInputStream.readBoolean()) {
                        npcs[i3] = new WalkerSprite(localDataInputStream
                                .readInt(),
                                localDataInputStream
                                        .readInt(),
                                localDataInputStream
                                        .readInt(),
                                localDataInputStream
                                        .readBoolean(),
                                localDataInputStream
                                        .readBoolean());
                        npcs[i3].setScene(this);
                        npcs[i3].setSprites(npcAnimations);
                        npcs[i3]
                                .setCollisionBoxes(npcDialogRegions);
                        npcs[i3].setScripts(npcTalkTexts);
                        npcs[i3].setImages(npcImages);
                        npcs[i3].setBattleCallback(this);
                        if (npcAnimations[i3] != null) {
                            npcs[i3]
                                    .setAnimation(npcAnimations[i3]
                                            .loadAnimation(localDataInputStream.readUTF()));
                        }
                        npcs[i3].gait = localDataInputStream.readInt();
                        npcs[i3].facing = localDataInputStream.readInt();
                        npcs[i3].stepSize = localDataInputStream.readInt();
                        npcs[i3].idleTicks = localDataInputStream.readInt();
                        npcs[i3].randomRoll = localDataInputStream.readInt();
                        npcs[i3].talkCount = localDataInputStream.readInt();
                        npcs[i3].pathIndex = localDataInputStream.readInt();
                        npcs[i3].dx = localDataInputStream.readInt();
                        npcs[i3].dy = localDataInputStream.readInt();
                        npcs[i3].fast = localDataInputStream.readBoolean();
                        npcs[i3].ignoresEvents = localDataInputStream.readBoolean();
                        npcs[i3].active = localDataInputStream.readBoolean();
                        npcs[i3].reversing = localDataInputStream.readBoolean();
                        npcs[i3].pathDirty = localDataInputStream.readBoolean();
                        int i5 = localDataInputStream.readInt();
                        for (int i6 = 0; i6 < i5; i6++) {
                            npcs[i3].addCollisionRect(
                                    localDataInputStream
                                            .readInt(),
                                    localDataInputStream
                                            .readInt(),
                                    localDataInputStream
                                            .readInt(),
                                    localDataInputStream
                                            .readInt());
                        }
                        i5 = localDataInputStream.readInt();
                        for (int i6 = 0; i6 < i5; i6++) {
                            npcs[i3].addWaypoint(
                                    localDataInputStream
                                            .readInt(),
                                    localDataInputStream
                                            .readInt());
                        }
                    }
                }
                j++;
                // The NPC list is rebuilt from stored ids pointing into npcs.
                int i3 = localDataInputStream.readInt();
                for (int i4 = 0; i4 < i3; i4++) {
                    int k = localDataInputStream.readInt();
                    WalkerSprite npc = npcs[k];
                    npcList.addElement(npc);
                }
                int i2 = localDataInputStream.readInt();
                for (int i4 = 0; i4 < i2; i4++) {
                    ItemFilter rune = new ItemFilter(mapAnimation, mapAnimation
                            .loadAnimation(localDataInputStream.readUTF()),
                            localDataInputStream.readInt(),
                            localDataInputStream.readInt(),
                            localDataInputStream.readInt());
                    runeList.addElement(rune);
                }
                j++;
                // 加载block
                i2 = localDataInputStream.readInt();
                // Blocks are rebuilt with their saved flags and frame.
                for (int i4 = 0; i4 < i2; i4++) {
                    Rock block = new Rock(
                            mapAnimation,
                            this.mapAnimation
                                    .loadAnimation(localDataInputStream.readUTF()),
                            this, localDataInputStream.readInt(),
                            localDataInputStream.readInt(),
                            localDataInputStream.readBoolean());
                    block.offsetX = localDataInputStream.readInt();
                    block.offsetY = localDataInputStream.readInt();
                    block.breakable = localDataInputStream.readBoolean();
                    block.active = localDataInputStream.readBoolean();
                    block.broken = localDataInputStream.readBoolean();
                    block.getAnimation().setFrame(localDataInputStream.readInt());
                    blockList.addElement(block);
                }
                j++;
                i2 = localDataInputStream.readInt();
                for (int i4 = 0; i4 < i2; i4++) {
                    Renderable mask = new Renderable(
                            localDataInputStream.readInt(),
                            localDataInputStream.readInt(),
                            localDataInputStream.readInt(),
                            localDataInputStream.readInt());
                    mask.enabled = localDataInputStream.readBoolean();
                    worldMasks.addElement(mask);
                }
                playerData.attackOffset = localDataInputStream.readInt();
                playerData.defenseOffset = localDataInputStream.readInt();
                playerData.moveSpeed = localDataInputStream.readInt();
                playerData.startX = localDataInputStream.readInt();
                playerData.startY = localDataInputStream.readInt();
                j++;
                playerData.displayName = localDataInputStream.readUTF();
                playerData.expUpgradeCostText = localDataInputStream.readUTF();
                playerData.maxHpText = localDataInputStream.readUTF();
                playerData.maxSkillText = localDataInputStream.readUTF();
                playerData.hpRecoverText = localDataInputStream.readUTF();
                playerData.attackText = localDataInputStream.readUTF();
                playerData.defenseText = localDataInputStream.readUTF();
                playerData.critText = localDataInputStream.readUTF();
                playerData.counterText = localDataInputStream.readUTF();
                playerData.hitText = localDataInputStream.readUTF();
                playerData.moraleText = localDataInputStream.readUTF();
                j++;
                for (int i4 = 0; i4 < playerData.skills.length; i4++) {
                    // Each skill slot is replaced by a new Action from the stored fields.
                    playerData.skills[i4] = new Action(
                            localDataInputStream
                                    .readUTF(),
                            localDataInputStream
                                    .readUTF(),
                            localDataInputStream
                                    .readInt(),
                            localDataInputStream
                                    .readInt(),
                            localDataInputStream
                                    .readUTF(),
                            localDataInputStream
                                    .readUTF(),
                            localDataInputStream
                                    .readUTF(),
                            localDataInputStream
                                    .readUTF(),
                            localDataInputStream
                                    .readBoolean(),
                            localDataInputStream
                                    .readInt(),
                            localDataInputStream
                                    .readInt(),
                            localDataInputStream
                                    .readUTF());
                }

                j = 11;
                player.enabled = localDataInputStream.readBoolean();
                for (int i5 = 0; i5 < playerData.meridianOpen.length; i5++) {
                    for (int i6 = 0; i6 < playerData.meridianOpen[i5].length; i6++) {
                        playerData.setMeridian(i5, i6,
                                localDataInputStream.readBoolean());
                        // When Share.isFeePaid(8) holds, every meridian is opened regardless of
                        // the stored flag, which is still read.
                        if (Share.isFeePaid(8)) {
                            playerData.setMeridian(i5, i6, true);
                        }
                        playerData.meridianConfigs[i5][i6] =
                                localDataInputStream.readUTF();
                    }
                }
                // Equipment is reset before the stored pieces are equipped, so their bonuses apply
                // once.
                playerData.resetEquipment();

                NamedData.logType(76, "LOAD ---1--->>>hp=" + playerData.getCurrentHp() + "---" + playerData.getMaxHp());
                playerData.equipWeapon(new Item(localDataInputStream
                        .readUTF()), this);
                playerData.equipArmor(new Item(localDataInputStream
                                .readUTF()),
                        this);
                playerData.equipShoes(new Item(localDataInputStream
                                .readUTF()),
                        this);
                playerData.equipHelmet(new Item(localDataInputStream
                                .readUTF()),
                        this);
                j++;
                NamedData.logType(76, "LOAD ---2--->>>hp=" + playerData.getCurrentHp() + "---" + playerData.getMaxHp());
                playerData.setLevel(localDataInputStream.readInt());
                playerData.setCurrentHp(localDataInputStream.readInt());
                NamedData.logType(76, "LOAD ---3--->>>hp=" + playerData.getCurrentHp() + "---" + playerData.getMaxHp());
                playerData.setCurrentExp(localDataInputStream.readInt());
                playerData.setGold(localDataInputStream.readInt());
                j++;
                playerData.setStartingCultivation(localDataInputStream.readInt());

                byte[] tmpBytes = playerData.getSlotOccupancy();
                for (int i5 = 0; i5 < tmpBytes.length; i5++) {
                    playerData.setSlot(i5, localDataInputStream
                            .readByte());
                }
                playerData.setCurrentTask(localDataInputStream.readByte());
                for (int i5 = 0; i5 < playerData.effectFlags.length; i5++) {
                    playerData.effectFlags[i5] = localDataInputStream.readByte();
                }
                for (int i5 = 0; i5 < playerData.itemFlags.length; i5++) {
                    playerData.itemFlags[i5] = localDataInputStream.readByte();
                }
                Vector localVector = playerData.getCompanions().items;
                int i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    Item item =
                            new Item(localDataInputStream
                                    .readUTF());
                    item.setTimeLimit(localDataInputStream
                            .readLong());
                    // Each companion item has its secondary effect applied again before it is
                    // added.
                    item.applySecondary(this); playerData.getCompanions().addItem(item); // its bonuses (script) and totals, as a battle adds it
                }
                localVector = playerData.getInventory().getBucket(0);
                i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    localVector.addElement(new Item(localDataInputStream.readUTF(), localDataInputStream.readInt()));
                }
                localVector = playerData.getInventory().getBucket(2);
                i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    localVector.addElement(new Item(localDataInputStream.readUTF(), localDataInputStream.readInt()));
                }
                j++;
                localVector = playerData.getInventory().getBucket(3);
                i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    localVector.addElement(new Item(localDataInputStream.readUTF(), localDataInputStream.readInt()));
                }
                localVector = playerData.getInventory().getBucket(1);
                i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    localVector.addElement(new Item(localDataInputStream.readUTF(), localDataInputStream.readInt()));
                }
                localVector = playerData.getInventory().getBucket(4);
                i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    localVector.addElement(new Item(localDataInputStream.readUTF(), localDataInputStream.readInt()));
                }
                localVector = playerData.getInventory().getWeapons();
                i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    // Equipment lists hold the inventory's own entries found by id; the stored
                    // count is read and ignored.
                    localVector.addElement(playerData.getInventory().findItem(localDataInputStream.readUTF())); localDataInputStream.readInt(); // the bag's own entry (ItemStore lists it)
                }
                localVector = playerData.getInventory().getArmors();
                i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    localVector.addElement(playerData.getInventory().findItem(localDataInputStream.readUTF())); localDataInputStream.readInt();
                }
                localVector = playerData.getInventory().getShoes();
                i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    localVector.addElement(playerData.getInventory().findItem(localDataInputStream.readUTF())); localDataInputStream.readInt();
                }
                localVector = playerData.getInventory().getHelmets();
                i5 = localDataInputStream.readInt();
                for (int i6 = 0; i6 < i5; i6++) {
                    localVector.addElement(playerData.getInventory().findItem(localDataInputStream.readUTF())); localDataInputStream.readInt();
                }

                // 加载 地图名称
                String storedName = localDataInputStream.readUTF();
                if (storedName.equals("null")) {
                    mapName = null;
                } else {
                    mapName = storedName;
                }
                // 加载 enemy
                for (int i6 = 0; i6 < enemies.length; i6++) {
                    if (!localDataInputStream.readBoolean()) {
                        enemies[i6] = null;
                    } else {
                        enemies[i6] = new Monster(monsterAnimation, npcImages, localDataInputStream.readInt(), localDataInputStream.readInt(), this, player);
                        enemies[i6].dead = localDataInputStream.readBoolean();
                        enemies[i6].setRange(localDataInputStream
                                        .readInt(),
                                localDataInputStream.readInt());
                        enemies[i6].owner = this;

                        NamedData.logType(61, "load()==" + i6 + " enemy=" + enemies[i6].originX + "  " + enemies[i6].originY);
                    }
                    NamedData.logType(59, "load()==" + i6 + " enemy=" + enemies[i6]);
                }
                playerData.atkBonus = localDataInputStream.readInt();
                playerData.defBonus = localDataInputStream.readInt();
                playerData.critBonusExtra = localDataInputStream.readInt();
                playerData.moraleBonusExtra = localDataInputStream.readInt();
                playerData.hitBonusExtra = localDataInputStream.readInt();
                playerData.jiLiSpeedBonus = localDataInputStream.readInt();
            }
        } catch (Throwable e) {
            context.logError(e,
                    "RolePlayingCanvas.load()===" + j, 1);
        } finally {
            if (localDataInputStream != null) {
                try {
                    localDataInputStream.close();
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();
                }
            }
            if (localRecordStore != null) {
                try {
                    localRecordStore.closeRecordStore();
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }
    }

    public final GameMap getMap() {
        return mapLayers;
    }

    public final Vector getBlocks() {
        return blockList;
    }

    /**
     * A moved block touching a squirrel sets it running again when the block is small and
     * frightens it otherwise.
     */
    public final void onBlockMoved(Rock block) {
        if (block != null) {
            int i = squirrelList.size();
            for (int j = 0; j < i; j++) {
                Squirrel squirrel = (Squirrel) squirrelList.elementAt(j);
                if (block.collides(squirrel, true, null)) {
                    if (block.isSmall()) {
                        squirrel.resumeRun();
                    } else {
                        squirrel.startFear();
                    }
                }
            }
        }
    }

    /**
     * paramBoolean1 sets the target; paramBoolean2 true makes the bars animate by starting at the
     * opposite extreme, false jumps to the end. Showing with animation starts at 0 and update
     * grows them toward blackBarHeight.
     */
    private void setBlackMargin(boolean paramBoolean1, boolean paramBoolean2) {
        blackMargin = paramBoolean1;
        if (paramBoolean2) {
            if (!blackMargin) {
                blackBarOffset = blackBarHeight;
            } else {
                blackBarOffset = 0;
            }
        } else if (blackMargin) {
            blackBarOffset = blackBarHeight;
        } else {
            blackBarOffset = 0;
        }
    }

    /**
     * Returns true only when every condition holds; empty strings are skipped and an empty array
     * passes. Conditions are trimmed in place in the caller's array, and an unknown condition
     * fails.
     */
    public final boolean checkConditions(String[] paramArrayOfString) {
        for (int i2 = 0; i2 < paramArrayOfString.length; i2++) {
            paramArrayOfString[i2] = paramArrayOfString[i2].trim();
            if (paramArrayOfString[i2].length() > 0) {
                // encounter() holds once the step counter is zero or below, as after
                // onEnemyEncounter sets -1.
                if (paramArrayOfString[i2].equals("encounter()")) {
                    if (encounterSteps > 0) {
                        return false;
                    }
                } else if (paramArrayOfString[i2].equals("player.dir==up")) {
                    if (player.getMode() != 1) {
                        return false;
                    }
                } else if (paramArrayOfString[i2].equals("player.dir==down")) {
                    if (player.getMode() != 2) {
                        return false;
                    }
                } else if (paramArrayOfString[i2].equals("player.dir==left")) {
                    if (player.getMode() != 4) {
                        return false;
                    }
                } else if (paramArrayOfString[i2].equals("player.dir==right")) {
                    if (player.getMode() != 8) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("eventMarked")) {
                    // eventMarked fails when the event variable is 0; !eventMarked fails only when
                    // it is exactly 1.
                    if (gameVars.eval("event"
                            + Share.getPipeArgs(paramArrayOfString[i2])[0]) == 0L) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("!eventMarked")) {
                    if (gameVars.eval("event"
                            + Share.getPipeArgs(paramArrayOfString[i2])[0]) == 1L) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("feeMarked")) {
                    if (!Share.isFeePaid(Integer.parseInt(Share
                            .getPipeArgs(paramArrayOfString[i2])[0]))) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("!feeMarked")) {
                    if (Share.isFeePaid(Integer.parseInt(Share
                            .getPipeArgs(paramArrayOfString[i2])[0]))) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("npc.randomicityIsGreaterThan")) {
                    // NPC conditions take the NPC id and a threshold; the NPC must exist in npcs.
                    // Greater and lesser are strict: randomicityIsGreaterThan with 5 fails for a
                    // roll of 5.
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    WalkerSprite npc =
                            npcs[((int) gameVars
                                    .eval(arrayOfString[0]))];
                    if (npc.randomRoll <= (int) gameVars
                            .eval(arrayOfString[1])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("npc.randomicityIsLesserThan")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    WalkerSprite npc =
                            npcs[((int) gameVars
                                    .eval(arrayOfString[0]))];
                    if (npc.randomRoll >= (int) gameVars
                            .eval(arrayOfString[1])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("npc.talkCountIsGreaterThan")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    WalkerSprite npc =
                            npcs[((int) gameVars
                                    .eval(arrayOfString[0]))];
                    if (npc.talkCount <= (int) gameVars
                            .eval(arrayOfString[1])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("npc.talkCountIsLesserThan")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    WalkerSprite npc =
                            this.npcs[((int) gameVars
                                    .eval(arrayOfString[0]))];
                    if (npc.talkCount >= (int) gameVars
                            .eval(arrayOfString[1])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.itemCountIsGreaterThan")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    // Item conditions count by item id; itemExists fails when the count is 0.
                    if (playerData.getInventory().getCount(new Item(arrayOfString[0])) <= (int) gameVars
                            .eval(arrayOfString[1])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.itemCountIsLesserThan")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (playerData.getInventory().getCount(new Item(arrayOfString[0])) >= (int) gameVars
                            .eval(arrayOfString[1])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.itemExists")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (playerData.getInventory().getCount(new Item(arrayOfString[0])) == 0) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.LvIsGreaterThan")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (playerData.getLevel() <= (int) gameVars
                            .eval(arrayOfString[0])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.LvIsLesserThan")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (playerData.getLevel() >= (int) gameVars
                            .eval(arrayOfString[0])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.goldIsGreaterThan")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (playerData.getGold() <= (int) gameVars
                            .eval(arrayOfString[0])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.goldIsLesserThan")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (playerData.getGold() >= (int) gameVars
                            .eval(arrayOfString[0])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.weaponIs")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (!playerData.getWeapon().id.equals(arrayOfString[0])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.armorIs")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (!playerData.getArmor().id.equals(arrayOfString[0])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.shoesIs")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (!playerData.getShoes().id.equals(arrayOfString[0])) {
                        return false;
                    }
                } else if (paramArrayOfString[i2]
                        .startsWith("player.periaptIs")) {
                    String[] arrayOfString =
                            Share.getPipeArgs(paramArrayOfString[i2]);
                    if (!playerData.getHelmet().id.equals(arrayOfString[0])) {
                        return false;
                    }
                } else {
                    // Falling through, only player.state==WALK is accepted, and it holds only in
                    // phase 1.
                    if (!paramArrayOfString[i2]
                            .equals("player.state==WALK")) {
                        return false;
                    }
                    if (player.getPhase() != 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Applies a map object's own script when the map is built and returns what goes on the map:
     * the object, a replacement NPC, rune, block or squirrel, or null to leave it out. Statements
     * prefixed "element" choose the replacement; "npc", "rune" and "squirrel" statements then
     * configure it. Exceptions are logged and the current object is returned.
     */
    public final MapObject addObject(MapObject object) {
        try {
            String aspose;
            if (object.script != null && (aspose = ((String) object.script).trim()).length() > 0) {
                // The player's position is exposed to conditions and expressions before any
                // statement runs.
                gameVars.eval("player.x=" + player.getX());
                gameVars.eval("player.y=" + player.getY());
                if (aspose.endsWith(";")) {
                    aspose = aspose.substring(0, aspose.length() - 1);
                }
                WalkerSprite currentNpc = null;
                ItemFilter currentRune = null;
                Squirrel currentSquirrel = null;
                String[] statements = Share.splitSegments(aspose);
                for (int i = 0; i < statements.length; i++) {
                    statements[i] = statements[i].trim();
                    String func = Share.getCommandName(statements[i]);
                    String[] arg = Share.getArgs(statements[i]);
                    System.out.println("# " + statements[i]);
                    if (!checkConditions(Share.getBracketArgs(statements[i]))) {
                        continue;
                    }
                    if (statements[i].startsWith("element")) {
                        // Enemies are placed only for a new map, since a loaded save restores its
                        // enemies.
                        if (func.equals("addToEnemy")) {
                            if (saveData == null) {
                                int j = (int) gameVars.eval(arg[0]);
                                if ((npcImages != null) && (monsterAnimation != null)) {
                                    enemies[j] = new Monster(monsterAnimation, npcImages, object.getX(), object.getY(), this, player);
                                    enemies[j].owner = this;
                                    if (arg.length >= 3) {
                                        enemies[j].setRange((int) gameVars.eval(arg[1]),
                                                (int) gameVars.eval(arg[2]));
                                    }
                                }
                            }
                        } else if (func.equals("addToNpc")) {
                            // During a save load, NPCs, runes and blocks come from the save, so
                            // the map's own copies are dropped.
                            if (saveData != null) {
                                return null;
                            }
                            int k = (int) gameVars.eval(arg[0]);
                            StringTable config = loadNpcResource(k);
                            currentNpc = findNpc(k);
                            // NPCs 78 and 79 are taken off the list and rebuilt fresh each time.
                            if ((k == 78) || (k == 79)) {
                                npcList.removeElement(currentNpc);
                                currentNpc = null;
                            }
                            if (currentNpc == null) {
                                // An NPC created on an earlier map is reused: moved to this
                                // object, its fixed path reset to this point and its talk count
                                // zeroed.
                                if ((currentNpc = npcs[k]) != null && (k != 78) && (k != 79)) {
                                    int x = object.getX();
                                    int y = object.getY();
                                    currentNpc.setX(x);
                                    currentNpc.setY(y);
                                    currentNpc.fixedPath.removeAllElements();
                                    currentNpc.fixedPath.addElement(new int[]{x, y});
                                    currentNpc.talkCount = 0;
                                } else {
                                    currentNpc = new WalkerSprite(object.getX(), object.getY(), k,
                                            config.get("左右移动").equals("是"),
                                            config.get("上下移动").equals("是"));
                                    currentNpc.setScene(this);
                                    currentNpc.setSprites(npcAnimations);
                                    currentNpc.setCollisionBoxes(npcDialogRegions);
                                    currentNpc.setScripts(npcTalkTexts);
                                    currentNpc.setImages(npcImages);
                                    currentNpc.setBattleCallback(this);
                                    npcs[k] = currentNpc;
                                }
                                npcList.addElement(currentNpc);
                            }
                            object = currentNpc;
                        } else if (func.equals("changeToRune")) {
                            if (saveData != null) {
                                return null;
                            }
                            currentRune = new ItemFilter(mapAnimation, ((Widget) object).getAnimation(), object.getX(), object.getY(), (int) gameVars.eval(arg[0]));
                            runeList.addElement(currentRune);
                            object = currentRune;
                        } else if (func.equals("changeToBlock")) {
                            if (saveData != null) {
                                return null;
                            }
                            // Blocks are matched by order with those already in blockList; only
                            // missing ones are created, with arg[0] "true" as the Rock's last
                            // argument.
                            int j = blockIndex++;
                            MapObject block = j < blockList.size() ? (Rock) blockList.elementAt(j) : null;
                            if (block == null) {
                                block = new Rock(mapAnimation, ((Widget) object).getAnimation(), this, object.getX(), object.getY(), arg[0].equals("true"));
                                blockList.addElement(block);
                            }
                            object = block;
                        } else if (func.equals("changeToSquirrel")) {
                            // A squirrel appears with probability Share.squirrelAppearChance
                            // percent, and not when it would overlap the player or a block.
                            if (ByteUtil.chance(Share.squirrelAppearChance, 100)) {
                                currentSquirrel = new Squirrel(mapAnimation, this, object.getX(), object.getY());
                                if (player.collides(currentSquirrel, true, null)) {
                                    return null;
                                }
                                int m = blockList.size();
                                for (int j = 0; j < m; j++) {
                                    if (((Rock) blockList
                                            .elementAt(j))
                                            .collides(currentSquirrel, false, null)) {
                                        return null;
                                    }
                                }
                                squirrelList.addElement(currentSquirrel);
                                object = currentSquirrel;
                            } else {
                                return null;
                            }
                        } else if (func.equals("remove")) {
                            // Removing an NPC also drops its loaded resources, so save() records
                            // it as unloaded.
                            if (object != null) {
                                if ((object instanceof WalkerSprite)) {
                                    int id = ((WalkerSprite) object).spriteIndex;
                                    npcAnimations[id] = null;
                                    portraitAnimations[id] = null;
                                    npcDialogRegions[id] = null;
                                    npcTalkTexts[id] = null;
                                    npcList.removeElement(object);
                                } else if ((object instanceof Squirrel)) {
                                    squirrelList.removeElement(object);
                                } else if ((object instanceof Rock)) {
                                    blockList.removeElement(object);
                                } else if ((object instanceof ItemFilter)) {
                                    runeList.removeElement(object);
                                }
                            }
                            return null;
                        }
                    } else if (statements[i].startsWith("npc")) {
                        // NPC statements apply to the NPC chosen by an earlier addToNpc in the
                        // same script.
                        if (currentNpc != null) {
                            if (func.equals("addInitialPosition")) {
                                currentNpc.moveSafely((int) gameVars.eval(arg[0]), (int) gameVars.eval(arg[1]));
                            } else if (func.equals("addActivityRegion")) {
                                currentNpc.addCollisionRect((int) gameVars.eval(arg[0]), (int) gameVars.eval(arg[1]), (int) gameVars.eval(arg[2]), (int) gameVars.eval(arg[3]));
                            } else if (func.equals("addNode")) {
                                currentNpc.addWaypoint((int) gameVars.eval(arg[0]), (int) gameVars.eval(arg[1]));
                            } else if (func.equals("setVelocity")) {
                                currentNpc.stepSize = (int) gameVars.eval(arg[0]);
                            } else if (func.equals("setState")) {
                                if (arg[0].equals("walk")) {
                                    currentNpc.setGait(1);
                                } else if (arg[0].equals("stand")) {
                                    currentNpc.setGait(0);
                                } else if (arg[0].equals("run")) {
                                    currentNpc.setGait(2);
                                }
                            } else if (func.equals("setDirection")) {
                                currentNpc.setFacing(Share.parseDirection(arg[0]));
                            } else if (func.equals("setSequence")) {
                                currentNpc.playAnimation(arg[0]);
                            } else if (func.equals("setPosition")) {
                                currentNpc.setPosition((int) gameVars.eval(arg[0]), (int) gameVars.eval(arg[1]));
                            } else if (func.equals("setAiEnabled")) {
                                if (arg[0].equals("true")) {
                                    currentNpc.setActive(true);
                                } else {
                                    currentNpc.setActive(false);
                                }
                            } else if (func.equals("setAiAction")) {
                                if (arg[0].equals("walk")) {
                                    currentNpc.fast = false;
                                } else if (arg[0].equals("run")) {
                                    currentNpc.fast = true;
                                }
                            } else if (func.equals("removeNode")) {
                                currentNpc.waypoints.removeAllElements();
                                currentNpc.dx = 0;
                                currentNpc.dy = 0;
                                currentNpc.pathIndex = 0;
                                currentNpc.pathDirty = false;
                            } else if (func.equals("setIgnoreEvent")) {
                                currentNpc.ignoresEvents = arg[0].equals("true");
                            }
                        }
                    } else if (statements[i].startsWith("rune")) {
                        if ((currentRune != null) &&
                                (func.equals("setSequence"))) {
                            currentRune.setValue(arg[0]);
                        }
                    } else if ((statements[i].startsWith("squirrel")) &&
                            (currentSquirrel != null)) {
                        if (func.equals("addInitialPosition")) {
                            currentSquirrel.moveTo((int) gameVars.eval(arg[0]), (int) gameVars.eval(arg[1]));
                        } else if (func.equals("addVisibilityRegion")) {
                            currentSquirrel.notifyGuards((int) gameVars.eval(arg[0]), (int) gameVars.eval(arg[1]), (int) gameVars.eval(arg[2]), (int) gameVars.eval(arg[3]));
                            // A squirrel whose visibility region already overlaps the player is
                            // left out.
                            if (player.collides(currentSquirrel, true, null)) {
                                return null;
                            }
                        } else if (func.equals("addEastNode")) {
                            currentSquirrel.addTarget((int) gameVars.eval(arg[0]), (int) gameVars.eval(arg[1]), 0);
                        } else if (func.equals("addWestNode")) {
                            currentSquirrel.addTarget((int) gameVars.eval(arg[0]), (int) gameVars.eval(arg[1]), 1);
                        }
                    }
                }
            }
            Animation animation;
            // Widgets start on a random frame of their animation: randomInt(1, n) - 1 for n
            // placements.
            if ((object instanceof Widget)
                    && (animation = ((Widget) object).getAnimation()) != null
                    && animation.placements.length > 0) {
                animation.setFrame(ByteUtil.randomInt(1, animation.placements.length) - 1);
            }
            return object;
        } catch (Exception localException) {
            context.logError(localException,
                    "RolePlayingCanvas.addtoNPC", 1);
            return object;
        }
    }

    /**
     * Runs a script: statements are split, their conditions checked, and each is dispatched by
     * prefix (door, world, player, npc, squirrel, item, user, rune, camera, dialogBox, guide,
     * script, game, midi, system) with paramObject2 as the host. Between openScriptList and
     * closeScriptList, statements are queued for processScripts instead.
     */
    public final void runScript(Object paramObject1, Object paramObject2) {
        String str1 = ((String) paramObject1).trim();
        if (str1.length() > 0) {
            // The player's position is exposed to conditions and expressions before any statement
            // runs.
            gameVars.eval("player.x=" + player.getX());
            gameVars.eval("player.y=" + player.getY());
            if (str1.endsWith(";")) {
                str1 = str1
                        .substring(0, str1.length() - 1);
            }
            String[] arrayOfString1 = Share.splitSegments(str1);
            for (int i = 0; i < arrayOfString1.length; i++) {
                boolean opening = false;
                arrayOfString1[i] = arrayOfString1[i].trim();
                String str2 = Share.getCommandName(arrayOfString1[i]);
                // openScriptList starts a block with skipping on; the statement itself is then run
                // normally, and only when its conditions hold does the script branch turn skipping
                // off. A block whose opener fails is dropped up to closeScriptList.
                if (arrayOfString1[i].startsWith("script")) {
                    if (str2.equals("openScriptList")) {
                        scriptListOpen = true;
                        scriptListSkip = true;
                        opening = true;
                    } else if (str2.equals("closeScriptList")) {
                        scriptListOpen = false;
                        scriptListSkip = false;
                        continue;
                    }
                }
                // Queued statements keep their host so they act on the same object when run later.
                if ((scriptListOpen) && (!opening)) {
                    if (!scriptListSkip) {
                        pendingScripts.addElement(new Object[]{arrayOfString1[i], paramObject2});
                        playerData.getCompanions().tickAll();
                    }
                } else {
                    String[] arrayOfString2 = Share.getArgs(arrayOfString1[i]);
                    System.out.println("(--" + scriptListOpen + " " + opening + "--)" + arrayOfString1[i]);
                    // Statements whose conditions fail are skipped without stopping the rest.
                    if (!checkConditions(Share.getBracketArgs(arrayOfString1[i]))) {
                        continue;
                    }
                    // door.open and door.close swap in a copy of the map's door animation on a
                    // host widget.
                    if (arrayOfString1[i].startsWith("door")) {
                        if (str2.equals("open")) {
                            if ((paramObject2 instanceof Widget)) {
                                ((Widget) paramObject2)
                                        .setAnimation(Animation.copyOf(mapAnimation
                                                .loadAnimation("door_open")));
                            }
                        } else if ((str2.equals("close"))
                                && ((paramObject2 instanceof Widget))) {
                            ((Widget) paramObject2)
                                    .setAnimation(Animation.copyOf(mapAnimation
                                            .loadAnimation("door_close")));
                        }
                    } else if (arrayOfString1[i]
                            .startsWith("world")) {
                        // An existing mask with the same rectangle is re-enabled rather than added
                        // again.
                        if (str2.equals("addMask")) {
                            int p_x1 = (int) gameVars.eval(arrayOfString2[0]);
                            int p_y1 = (int) gameVars.eval(arrayOfString2[1]);
                            int p_x2 = (int) gameVars.eval(arrayOfString2[2]);
                            int p_y2 = (int) gameVars.eval(arrayOfString2[3]);
                            boolean found = false;
                            int m = worldMasks.size();
                            for (int j = 0; j < m; j++) {
                                Renderable area_1 = (Renderable) worldMasks.elementAt(j);
                                if ((area_1.getX() == p_x1)
                                        && (area_1.getY() == p_y1)
                                        && (area_1.width == p_x2)
                                        && (area_1.height == p_y2)) {
                                    area_1.enabled = true;
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                Renderable mask = new Renderable(p_x1, p_y1, p_x2, p_y2);
                                mapLayers.layers[2].add(mask);
                                worldMasks.addElement(mask);
                            }
                        } else if (str2.equals("showSplash")) {
                            splashColor = (int) gameVars.eval(arrayOfString2[0]);
                            splashActive = true;
                        } else if (str2.equals("isZhenDong")) {
                            //震动处理
                            long tmpDuration = (int) gameVars.eval(arrayOfString2[0]);
                            quakeStepX = (int) gameVars.eval(arrayOfString2[1]);
                            quakeStepY = (int) gameVars.eval(arrayOfString2[2]);
                            quaking = true;
                            quakeTimer = new CountdownTimer(tmpDuration);
                            quakeTimer.reset();
                            quakeTimer.resume();
                        } else if (str2.equals("removeAllMask")) {
                            int n = worldMasks.size();
                            for (int j = 0; j < n; j++) {
                                ((Renderable) worldMasks.elementAt(j)).enabled = false;
                            }
                        } else if (str2.equals("change")) {
                            // Arguments: map file, image bundle, animation, spawn x, spawn y and
                            // facing. The current names are kept as last* so that unchanged images
                            // and animations survive; reloadMap makes the unload drop per-map
                            // actors.
                            String str3 = arrayOfString2[0];
                            String str4 = arrayOfString2[1];
                            String str5 = arrayOfString2[2];
                            int i1 = (int) gameVars.eval(arrayOfString2[3]);
                            int i2 = (int) gameVars.eval(arrayOfString2[4]);
                            int i3 = Share.parseDirection(arrayOfString2[5]);
                            startScene(true);
                            lastBinId = binId;
                            lastAntId = antId;
                            mapId = str3;
                            binId = str4;
                            antId = str5;
                            spawnX = i1;
                            spawnY = i2;
                            spawnDir = i3;
                            reloadMap = true;
                        } else if (str2.equals("fadeOut")) {//渐出效果
                            startScene(false);
                        } else if (str2.equals("maskIn")) {
                            int kx1 = (int) gameVars.eval(arrayOfString2[0]);
                            int kx2 = (int) gameVars.eval(arrayOfString2[1]);
                            int kx3 = (int) gameVars.eval(arrayOfString2[2]);
                            int kx4 = (int) gameVars.eval(arrayOfString2[3]);
                            fadeOverlay.fadeIn(kx1, kx2, kx3, kx4);
                        } else if (str2.equals("maskOut")) {
                            int kx1 = (int) gameVars.eval(arrayOfString2[0]);
                            int kx2 = (int) gameVars.eval(arrayOfString2[1]);
                            int kx3 = (int) gameVars.eval(arrayOfString2[2]);
                            int kx4 = (int) gameVars.eval(arrayOfString2[3]);
                            fadeOverlay.showBox(kx1, kx2, kx3, kx4);
                        } else if (str2.equals("setBlackText")) {
                            // The screen is covered, blackTextTimer is set from the eighth
                            // argument, and the text starts; update fades back when the timer
                            // ends, and queued statements wait meanwhile.
                            fadeOverlay.showBox(0, 0, screenWidth, screenHeight);
                            int ix1 = (int) gameVars.eval(arrayOfString2[0]);
                            int ix2 = (int) gameVars.eval(arrayOfString2[1]);
                            int ix3 = (int) gameVars.eval(arrayOfString2[2]);
                            int ix4 = (int) gameVars.eval(arrayOfString2[3]);
                            int ikf = (int) gameVars.eval(arrayOfString2[4]);
                            String kmsg = arrayOfString2[5];
                            long keyc = gameVars.eval(arrayOfString2[6]);
                            blackTextTimer.reset();
                            blackTextTimer.setDuration(gameVars.eval(arrayOfString2[7]));
                            blackTextTimer.resume();
                            fadeOverlay.startText(ix1, ix2, ix3, ix4, ikf, kmsg, keyc);
                        } else if (str2.equals("closeBlackText")) {//关闭黑屏的文字
                            fadeOverlay.reset();
                            fadeOverlay.fadeIn(0, 0, screenWidth, screenHeight);
                            blackTextTimer.stop();
                        } else if (str2.equals("showBlackPlayer")) {
                            fadeOverlay.showBox(0, 0, screenWidth, screenHeight);
                            blackPlayer = true;
                        } else if (str2.equals("closeBlackPlayer")) {
                            blackPlayer = false;
                            fadeOverlay.fadeIn(0, 0, screenWidth, screenHeight);
                        } else if (str2.equals("setMapName")) {//设置地图名称
                            mapName = arrayOfString2[0].trim();
                        } else if (str2.equals("distort")) {
                            if (arrayOfString2[0].equals("weaken")) {
                                setDistortion(1);
                            } else if (arrayOfString2[0].equals("enhance")) {
                                setDistortion(2);
                            }
                        } else if (str2.equals("setTimeEnabled")) {
                            timeEnabled = arrayOfString2[0]
                                    .equals("true");
                        } else if (str2.equals("setBirdEnabled")) {
                            birdEnabled = arrayOfString2[0].equals("true");
                        } else if (str2.equals("setCloudEnabled")) {
                            cloudEnabled = arrayOfString2[0].equals("true");
                        }
                    } else if (arrayOfString1[i].startsWith("player")) {
                        // player statements change the hero, its stats and its inventory directly.
                        if (str2.equals("setNpcIgnoreCollisions")) {
                            ignoredNpc = npcs[(int) gameVars.eval(arrayOfString2[0])];
                        } else if (str2.equals("setFLY")) {
                            player.enabled = arrayOfString2[0].equals("true");
                        } else if (str2.equals("setTaskThread")) {//设置任务
                            int ix1 = (int) gameVars.eval(arrayOfString2[0]);
                            int ix2 = arrayOfString2[1].equals("true") ? 2 : 1;
                            playerData.effectFlags[ix1] = (byte) ix2;
                            playerData.setCurrentTask(ix1);
                        } else if (str2.equals("setTask")) {
                            int ix1 = (int) gameVars.eval(arrayOfString2[0]);
                            int ix2 = arrayOfString2[1].equals("true") ? 2 : 1;
                            playerData.itemFlags[ix1] = (byte) ix2;
                        } else if (str2.equals("setLanding")) {//设置降落
                            // Lands an airborne player at once: it returns to layer 1, walking,
                            // without the cloud approach.
                            if (player.isPaused()) {
                                landX = (player.getX() - getViewX() + 10);
                                landY = (player.getY() - getViewY() - 10);
                                layerIndex = 1;
                                player.setLayer(1);
                                mapLayers.layers[2].remove(this.player);
                                mapLayers.layers[1].add(this.player);
                                mapLayers.layers[1].setEnabled(true);
                                player.setPaused(false);
                                player.changePhase(player.getLevel(), false, false);
                                player.applyState();
                                isFlying = false;
                            }
                        } else if (str2.equals("moveTo")) {
                            // Arguments: x, y and whether the walk triggers events; processScripts
                            // then walks the player on later frames.
                            running = false;
                            moveTargetOwner = this.player;
                            triggersEvents = arrayOfString2[2]
                                    .equals("true");
                            targetX = (int) gameVars.eval(arrayOfString2[0]);
                            targetY = (int) gameVars.eval(arrayOfString2[1]);
                        } else if (str2.equals("runTo")) {
                            running = true;
                            moveTargetOwner = this.player;
                            triggersEvents = arrayOfString2[2]
                                    .equals("true");
                            targetX = (int) gameVars.eval(arrayOfString2[0]);
                            targetY = (int) gameVars.eval(arrayOfString2[1]);
                        } else if (str2.equals("move")) {//移动
                            // up and down go through moveActor; left and right call move directly
                            // with both ignore flags set. The second argument is parsed as a plain
                            // integer, not through gameVars.
                            int paramIndex = Integer.parseInt(arrayOfString2[1]);
                            if (arrayOfString2[0].equals("up")) {
                                moveActor(this.player, 1, paramIndex, Share.autoDetourDistance, true);
                            } else if (arrayOfString2[0].equals("down")) {
                                moveActor(this.player, 2, paramIndex, Share.autoDetourDistance, true);
                            } else if (arrayOfString2[0].equals("left")) {
                                this.player.move(mapLayers.layers[layerIndex], 4, paramIndex, Share.autoDetourDistance, paramIndex, true, true, true);
                            } else if (arrayOfString2[0].equals("right")) {
                                this.player.move(mapLayers.layers[layerIndex], 8, paramIndex, Share.autoDetourDistance, paramIndex, true, true, true);
                            }
                        } else if (str2.equals("takeTheStairs")) {
                            // Moves half a step of the current speed in the given direction and
                            // records the result in pendingX and pendingY for the next moveActor.
                            int m = 0;
                            switch (this.player.getPhase()) {
                                case 1:
                                    if (this.player.hasTarget()) {
                                        m = Share.heroCarrySpeed;
                                    } else {
                                        m = Share.heroWalkSpeed;
                                    }
                                    break;
                                case 2:
                                    if (this.player.hasTarget()) {
                                        m = Share.heroCarrySpeed;
                                    } else {
                                        m = Share.getHeroRunSpeed();
                                    }
                                    break;
                                case 3:
                                    m = Share.heroPushSpeed;
                                    break;
                                default:
                                    break;
                            }
                            player.stop();
                            moveActor(player, Share.parseDirection(arrayOfString2[0]), m >> 1, 0, true);
                            pendingX = player.getX();
                            pendingY = player.getY();
                        } else if (str2.equals("playAnimation")) {
                            player.loadEffect(arrayOfString2[0]);
                        } else if (str2.equals("setSequence")) {
                            player.loadEffectAt(arrayOfString2[0], arrayOfString2[1].equals("true") ? -1 : 1);
                        } else if (str2.equals("setState")) {
                            if (arrayOfString2[0].equals("walk")) {
                                player.changePhase(1, false, true);
                            } else if (arrayOfString2[0].equals("stand")) {
                                player.changePhase(0, false, true);
                            } else if (arrayOfString2[0].equals("run")) {
                                player.changePhase(2, false, true);
                            }
                        } else if (str2.equals("setDirection")) {
                            player.setMode(Share.parseDirection(arrayOfString2[0]));
                        } else if (str2.equals("setPosition")) {
                            player.setPosition((int) gameVars.eval(arrayOfString2[0]),
                                    (int) gameVars.eval(arrayOfString2[1]));
                            // The script variables follow the new position at once for later
                            // statements.
                            gameVars.eval("player.x=" + player.getX());
                            gameVars.eval("player.y=" + player.getY());
                        } else if (str2.equals("addItem")) {
                            playerData.getInventory().addItem(new Item(arrayOfString2[0]));
                        } else if (str2.equals("removeItem")) {
                            playerData.getInventory().removeItem(new Item(arrayOfString2[0]), 1);
                        } else if (str2.equals("addGold")) {
                            playerData.addGold((int) gameVars.eval(arrayOfString2[0]));
                        } else if (str2.equals("reduceGold")) {
                            playerData.setGold(playerData.getGold()
                                    - (int) gameVars.eval(arrayOfString2[0]));
                        } else if (str2.equals("setGold")) {
                            playerData.setGold((int) gameVars.eval(arrayOfString2[0]));
                        } else if (str2.equals("healing")) {
                            playerData.setCurrentHp(playerData.getMaxHp());
                        } else if (str2.equals("setAvatar")) {
                            avatar = (int) gameVars.eval(arrayOfString2[0]);
                        } else if (str2.equals("addhuixin")) {
                            playerData.addCritBonus((int) gameVars.eval(arrayOfString2[0]));
                        } else if (str2.equals("addfanji")) {
                            playerData.addCounterBonus((int) gameVars.eval(arrayOfString2[0]));
                        } else if (str2.equals("addmingzhong")) {
                            playerData.addHitBonus((int) gameVars.eval(arrayOfString2[0]));
                        } else if (str2.equals("addzhanyi")) {
                            playerData.addMoraleBonus((int) gameVars.eval(arrayOfString2[0]));
                        } else if (str2.equals("addHP")) {
                            playerData.addMaxHp(Integer.parseInt(arrayOfString2[0]));
                        } else if (str2.equals("addAtk")) {
                            playerData.addAttackPower(Integer.parseInt(arrayOfString2[0]));
                        } else if (str2.equals("addDef")) {
                            playerData.addDefensePower(Integer.parseInt(arrayOfString2[0]));
                        } else if (str2.equals("addPermanentWillPower")) {
                            playerData.addMorale(Integer.parseInt(arrayOfString2[0]));
                        } else if (str2.equals("levelup")) {
                            // levelup raises the level five times.
                            int m = 0;
                            while (m < 5) {
                                playerData.levelUp();
                                m++;
                            }
                        } else if (str2.equals("isName")) {
                            isNameMode = arrayOfString2[0].equals("true");
                        }
                    } else if (arrayOfString1[i].startsWith("npc")) {
                        // npc.reverse with one argument acts on the host NPC; all other npc
                        // statements take an NPC id first and are skipped when that NPC is not on
                        // the map.
                        if ((str2.equals("reverse")) &&
                                (arrayOfString2.length == 1)) {
                            if ((paramObject2 instanceof WalkerSprite)) {
                                ((WalkerSprite) paramObject2)
                                        .setReversing(arrayOfString2[0].equals("true"));
                            }
                        } else {
                            WalkerSprite npc = findNpc((int) gameVars.eval(arrayOfString2[0]));
                            if (npc == null) {
                                continue;
                            }
                            // Arguments: id, x, y, step and an optional flag letting the NPC
                            // ignore obstacles; without it, the flag is reset to false.
                            if (str2.equals("moveTo")) {//移动
                                running = false;
                                moveTargetOwner = npc;
                                targetX = (int) gameVars.eval(arrayOfString2[1]);
                                targetY = (int) gameVars.eval(arrayOfString2[2]);
                                npcMoveStep = (int) gameVars.eval(arrayOfString2[3]);
                                if (arrayOfString2.length == 5) {
                                    npcIgnoresObstacles = arrayOfString2[4].equals("true");
                                } else {
                                    npcIgnoresObstacles = false;
                                }
                            } else if (str2.equals("runTo")) {
                                running = true;
                                moveTargetOwner = npc;
                                targetX = (int) gameVars.eval(arrayOfString2[1]);
                                targetY = (int) gameVars.eval(arrayOfString2[2]);
                                npcMoveStep = (int) gameVars.eval(arrayOfString2[3]);
                            } else if (str2.equals("setState")) {
                                if (arrayOfString2[1].equals("walk")) {
                                    npc.setGait(1);
                                } else if (arrayOfString2[1]
                                        .equals("stand")) {
                                    npc.setGait(0);
                                } else if (arrayOfString2[1].equals("run")) {
                                    npc.setGait(2);
                                }
                            } else if (str2.equals("setDirection")) {
                                npc.setFacing(Share.parseDirection(arrayOfString2[1]));
                            } else if (str2.equals("setPosition")) {
                                npc.setPosition((int) gameVars.eval(arrayOfString2[1]), (int) gameVars.eval(arrayOfString2[2]));
                            } else if (str2.equals("setSequence")) {
                                npc.playAnimation(arrayOfString2[1]);
                            } else if (str2.equals("setAiEnabled")) {
                                if (arrayOfString2[1].equals("true")) {
                                    npc.setActive(true);
                                } else {
                                    npc.setActive(false);
                                }
                            } else if (str2.equals("setAiAction")) {
                                if (arrayOfString2[1].equals("walk")) {
                                    npc.fast = false;
                                } else if (arrayOfString2[1].equals("run")) {
                                    npc.fast = true;
                                }
                            } else if (str2.equals("reverse")) {
                                npc.setReversing(arrayOfString2[1].equals("true"));
                            } else if (str2.equals("setIgnoreEvent")) {
                                npc.ignoresEvents = arrayOfString2[1].equals("true");
                            }
                        }
                    } else if (arrayOfString1[i].startsWith("squirrel")) {
                        if ((str2.equals("guard")) &&
                                ((paramObject2 instanceof Squirrel))) {
                            ((Squirrel) paramObject2).startFear();
                        }
                    } else if (arrayOfString1[i].startsWith("item")) {
                        // item statements act only when the host is an Item. remove uses up one: a
                        // stack above 1 is decreased, otherwise the item leaves the inventory.
                        if ((paramObject2 instanceof Item)) {
                            //消耗
                            if (str2.equals("remove")) {
                                Item item;
                                if ((item = (Item) paramObject2).getValueA() > 1) {
                                    item.setValueA(item.getValueA() - 1);
                                } else {
                                    playerData.getInventory().removeItem(item, 1);
                                }
                            } else if (str2.equals("setHpAdj")) {
                                ((Item) paramObject2).setValueB((int) gameVars.eval(arrayOfString2[0]));
                            } else if (str2.equals("setJiLiAdj")) {
                                ((Item) paramObject2).setValueC((int) gameVars.eval(arrayOfString2[0]));
                            } else if (str2.equals("setJiLiSpeedAdj")) {
                                ((Item) paramObject2).setValueD((int) gameVars.eval(arrayOfString2[0]));
                            } else if (str2.equals("setAtkAdj")) {
                                ((Item) paramObject2).addAttack((int) gameVars.eval(arrayOfString2[0]));
                            } else if (str2.equals("setDefAdj")) {
                                ((Item) paramObject2).setValueF((int) gameVars.eval(arrayOfString2[0]));
                            } else if (str2.equals("setFanJiAdj")) {
                                ((Item) paramObject2).setValueG((int) gameVars.eval(arrayOfString2[0]));
                            } else if (str2.equals("setZhanYiAdj")) {
                                ((Item) paramObject2).setValueH((int) gameVars.eval(arrayOfString2[0]));
                            } else if (str2.equals("setHuiXinAdj")) {
                                ((Item) paramObject2).setValueI((int) gameVars.eval(arrayOfString2[0]));
                            } else if (str2.equals("setMingZhongAdj")) {
                                ((Item) paramObject2).setValueJ((int) gameVars.eval(arrayOfString2[0]));
                            } else if (str2.equals("setLuckAdj")) {
                                ((Item) paramObject2).setValueK((int) gameVars.eval(arrayOfString2[0]));
                            }
                        }
                    } else if (arrayOfString1[i].startsWith("user")) {
                        // user statements add to temporary bonuses that save() stores separately
                        // from base stats.
                        if (str2.equals("addHP")) {
                            playerData.setCurrentHp(playerData.getCurrentHp()
                                    + (int) gameVars.eval(arrayOfString2[0]));
                        } else if (str2.equals("addAtk")) {
                            playerData.atkBonus += (int) gameVars.eval(arrayOfString2[0]);
                        } else if (str2.equals("addDef")) {
                            playerData.defBonus += (int) gameVars.eval(arrayOfString2[0]);
                        } else if (str2.equals("addHuiXin")) {
                            playerData.critBonusExtra += (int) gameVars.eval(arrayOfString2[0]);
                        } else if (str2.equals("addMingZhong")) {
                            playerData.hitBonusExtra += (int) gameVars.eval(arrayOfString2[0]);
                        } else if (str2.equals("addZhanYi")) {
                            playerData.moraleBonusExtra += (int) gameVars.eval(arrayOfString2[0]);
                        } else if (str2.equals("addJiLiSpeed")) {
                            playerData.jiLiSpeedBonus += (int) gameVars.eval(arrayOfString2[0]);
                        }
                    } else if (arrayOfString1[i].startsWith("rune")) {
                        // With one argument it sets the host rune's value; with two it sets every
                        // rune whose limit equals the first.
                        if (str2.equals("setSequence")) {
                            if (arrayOfString2.length == 1) {
                                if ((paramObject2 instanceof ItemFilter)) {
                                    ((ItemFilter) paramObject2)
                                            .setValue(arrayOfString2[0]);
                                }
                            } else {
                                int m = (int) gameVars.eval(arrayOfString2[0]);
                                int count = runeList.size();
                                for (int i1 = 0; i1 < count; i1++) {
                                    ItemFilter rune = (ItemFilter) runeList
                                            .elementAt(i1);
                                    if (rune.limit == m) {
                                        rune.setValue(arrayOfString2[1]);
                                    }
                                }
                            }
                        }
                    } else if (arrayOfString1[i].startsWith("camera")) {
                        // Focusing snaps the camera to the target and cancels any goal.
                        if (str2.equals("setFocusOnPlayer")) {
                            cameraTarget = player;
                            cameraX = cameraTarget.getX();
                            cameraY = cameraTarget.getY();
                            cameraGoalX = -1;
                            cameraGoalY = -1;
                        } else if (str2.equals("setFocusOnNpc")) {
                            WalkerSprite npc = findNpc((int) gameVars.eval(arrayOfString2[0]));
                            if (npc != null) {
                                cameraTarget = npc;
                                cameraX = cameraTarget.getX();
                                cameraY = cameraTarget.getY();
                                cameraGoalX = -1;
                                cameraGoalY = -1;
                            }
                        } else if (str2.equals("setPosition")) {//设置位置
                            // Setting a position leaves no target, so the camera stays there.
                            cameraTarget = null;
                            cameraX = (int) gameVars.eval(arrayOfString2[0]);
                            cameraY = (int) gameVars.eval(arrayOfString2[1]);
                            cameraGoalX = -1;
                            cameraGoalY = -1;
                        } else if (str2.equals("moveTo")) {//移动
                            // moveTo slides toward the goal at the given speed; once reached, the
                            // camera stays there since no target is set.
                            cameraTarget = null;
                            cameraGoalX = (int) gameVars.eval(arrayOfString2[0]);
                            cameraGoalY = (int) gameVars.eval(arrayOfString2[1]);
                            cameraSpeed = (int) gameVars.eval(arrayOfString2[2]);
                        }
                    } else if (arrayOfString1[i].startsWith("dialogBox")) {
                        if (str2.equals("setPlace")) {
                            dialogBox.setPlace((int) gameVars.eval(arrayOfString2[0]),
                                    (int) gameVars.eval(arrayOfString2[1]),
                                    (int) gameVars.eval(arrayOfString2[2]),
                                    (int) gameVars.eval(arrayOfString2[3]));
                        } else if (str2.equals("showDialogBox")) {//显示对话框
                            // Arguments: side ("type_right" puts it right), text and an optional
                            // portrait. Three arguments take a sequence from the player's portrait
                            // animation; four take the NPC id and a sequence from that NPC's
                            // portrait animation.
                            dialogBox.setRight(arrayOfString2[0].equals("type_right"));
                            dialogBox.setText(arrayOfString2[1]);
                            if (arrayOfString2.length < 3) {
                                dialogBox.setPortraitVisible(false);
                            } else if (arrayOfString2.length == 3) {
                                dialogBox.setPortrait(portraitYitianyiAnimation.loadAnimation(arrayOfString2[2]));
                                dialogBox.setPortraitVisible(true);
                            } else {
                                dialogBox.setPortrait(portraitAnimations[(int) gameVars.eval(arrayOfString2[2])].loadAnimation(arrayOfString2[3]));
                                dialogBox.setPortraitVisible(true);
                            }
                            player.changePhase(0, false, false);
                            dialogBox.setOpen(true);
                            playerData.getCompanions().tickAll();
                        } else if (str2.equals("hideDialog")) {//隐藏对话框
                            dialogBox.setOpen(false);
                        }
                    } else if (arrayOfString1[i].startsWith("guide")) {
                        // Only setTarget changes the guide; other guide statements do nothing
                        // here.
                        if (!str2.equals("setText") && str2.equals("setTarget")) {
                            guideX = (int) gameVars.eval(arrayOfString2[0]);
                            guideY = (int) gameVars.eval(arrayOfString2[1]);
                        }
                    } else if (arrayOfString1[i].startsWith("script")) {
                        // script.load caches every line of a file; script.include runs the line
                        // given by its second argument from the cache or file, recursively with
                        // the same host.
                        if (str2.equals("load")) {
                            try {
                                scriptCache.put(arrayOfString2[0],
                                        ImageDecoder.readLines("/"
                                                + arrayOfString2[0]
                                                + ".str"));
                            } catch (IOException localIOException) {
                                context.logError(localIOException, "RolePlayingCanvas.parse(script,host)", 1);
                            }
                        } else if (str2.equals("include")) {
                            try {
                                Object cached = scriptCache.get(arrayOfString2[0]);
                                if (cached == null) {
                                    runScript(ImageDecoder.readLine("/" + arrayOfString2[0] + ".str", (int) gameVars.eval(arrayOfString2[1])), paramObject2);
                                } else {
                                    runScript(((String[]) cached)[((int) gameVars.eval(arrayOfString2[1]))], paramObject2);
                                }
                            } catch (IOException localIOException) {
                                context.logError(localIOException, "RolePlayingCanvas.parse(script,host)", 1);
                            }
                        } else if (str2.equals("openScriptList")) {
                            scriptListSkip = false;
                        }
                    } else if (arrayOfString1[i].startsWith("game")) {
                        if (str2.equals("markEvent")) {
                            gameVars.eval("event" + arrayOfString2[0] + "=1");
                        } else if (str2.equals("unmarkEvent")) {
                            gameVars.eval("event" + arrayOfString2[0] + "=0");
                        } else if (str2.equals("backToMenu")) {
                            MusicPlayer.stop();
                            context.setScreen(new SwitchCanvas(2));
                        } else if (str2.equals("fightWith")) {
                            // A battle starts only when the fade has finished or is in mode 2; the
                            // arguments are kept for onEvent.
                            if ((fadeOverlay.isFinished())
                                    || (fadeOverlay.getMode() == 2)) {
                                fighting = true;
                                fightArgs = arrayOfString2;
                                player.changePhase(0, false, true);
                                encounterSteps = ByteUtil.randomInt(10, 20);
                                startScene(true);
                            }
                        } else if (str2.equals("branch")) {
                            playerData.getCompanions().tickAll();
                            birdTimer.pause();
                            try {
                                menu.showChoice(
                                        arrayOfString2[0],
                                        ImageDecoder.readLine(
                                                "/" + arrayOfString2[1] + ".str",
                                                (int) gameVars.eval(arrayOfString2[2])),
                                        arrayOfString2[3],
                                        ImageDecoder.readLine(
                                                "/str/" + arrayOfString2[4] + ".str",
                                                (int) gameVars.eval(arrayOfString2[5])));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (str2.equals("gray")) {
                            grayscale = arrayOfString2[0]
                                    .equals("true");
                        } else if (str2.equals("end")) {
                            MusicPlayer.stop();
                            MusicPlayer.load(null);
                            context.setScreen(new SwitchCanvas(3));
                        } else if (str2.equals("isGoToMenu")) {
                            goToMenu = arrayOfString2[0]
                                    .equals("true");
                        } else if (str2.equals("luckyDraw")) {
                            luckyDraw();
                        } else if (str2.equals("waitForKey")) {
                            // The first argument lists keys separated by "|"; for example
                            // "up|fire" gives the mask 2 | 1 = 3. Any key in the mask clears the
                            // wait.
                            String[] arrayOfString3 =
                                    ByteUtil.split(
                                            arrayOfString2[0],
                                            "|");
                            waitText = arrayOfString2[1];
                            waitKeyMask = 0;
                            for (int n = 0; n < arrayOfString3.length; n++) {
                                if (arrayOfString3[n].equals("0")) {
                                    waitKeyMask |= 32;
                                } else if (arrayOfString3[n].equals("1")) {
                                    waitKeyMask |= 64;
                                } else if (arrayOfString3[n].equals("2")) {
                                    waitKeyMask |= 128;
                                } else if (arrayOfString3[n].equals("3")) {
                                    waitKeyMask |= 256;
                                } else if (arrayOfString3[n].equals("4")) {
                                    waitKeyMask |= 512;
                                } else if (arrayOfString3[n].equals("5")) {
                                    waitKeyMask |= 1024;
                                } else if (arrayOfString3[n].equals("6")) {
                                    waitKeyMask |= 2048;
                                } else if (arrayOfString3[n].equals("7")) {
                                    waitKeyMask |= 4096;
                                } else if (arrayOfString3[n].equals("8")) {
                                    waitKeyMask |= 8192;
                                } else if (arrayOfString3[n].equals("9")) {
                                    waitKeyMask |= 16384;
                                } else if (arrayOfString3[n].equals("*")) {
                                    waitKeyMask |= 32768;
                                } else if (arrayOfString3[n].equals("#")) {
                                    waitKeyMask |= 65536;
                                } else if (arrayOfString3[n].equals("left")) {
                                    waitKeyMask |= 8;
                                } else if (arrayOfString3[n].equals("right")) {
                                    waitKeyMask |= 16;
                                } else if (arrayOfString3[n].equals("up")) {
                                    waitKeyMask |= 2;
                                } else if (arrayOfString3[n].equals("down")) {
                                    waitKeyMask |= 4;
                                } else if (arrayOfString3[n].equals("fire")) {
                                    waitKeyMask |= 1;
                                } else if (arrayOfString3[n].equals("shoft_right")) {
                                    waitKeyMask |= 262144;
                                } else if (arrayOfString3[n].equals("shoft_left")) {
                                    waitKeyMask |= 131072;
                                }
                            }
                        }
                    } else if (arrayOfString1[i].startsWith("midi")) {
                        // midi.play arguments are the file name without ".mid" and the loop count.
                        if (str2.equals("play")) {
                            MusicPlayer.stop();
                            MusicPlayer.load(null);
                            MusicPlayer.setLoopCount((int) gameVars.eval(arrayOfString2[1]));
                            MusicPlayer.load("/" + arrayOfString2[0] + ".mid");
                            MusicPlayer.play();
                        } else if (str2.equals("stop")) {
                            MusicPlayer.stop();
                            MusicPlayer.load(null);
                        }
                    } else if (arrayOfString1[i].startsWith("system")) {
                        if (str2.equals("showFee")) {
                            Integer.parseInt(arrayOfString2[0]);
                            GameScreen.chargePoint();
                        } else if (str2.equals("hideFee")) {
                            menu.clearPause();
                        } else if (str2.equals("showFace")) {
                            // Arguments come in pairs of emote id and owner, where owner 0 is the
                            // player; an odd last argument is ignored.
                            int pairCount = arrayOfString2.length / 2;
                            int[] faceIds = new int[pairCount];
                            int[] owners = new int[pairCount];
                            for (int i1 = 0; i1 < pairCount; i1++) {
                                faceIds[i1] = (int) gameVars.eval(arrayOfString2[(i1 * 2)]);
                                owners[i1] = (int) gameVars.eval(arrayOfString2[(i1 * 2 + 1)]);
                            }
                            showFace(true, faceIds, owners);
                        } else if (str2.equals("showInfo")) {
                            message = arrayOfString2[0];
                            messageTimer.setDuration(gameVars.eval(arrayOfString2[1]));
                            messageTimer.reset();
                            messageTimer.resume();
                        } else if (str2.equals("showBlackMargin")) {
                            player.changePhase(0, false, false);
                            setBlackMargin(true, arrayOfString2[0].equals("true"));
                        } else if (str2.equals("hideBlackMargin")) {
                            setBlackMargin(false, arrayOfString2[0].equals("true"));
                        } else if (str2.equals("trade")) {
                            // The first argument lists item ids separated by "|", each added to a
                            // fresh store.
                            String[] arrayOfString3 =
                                    ByteUtil.split(arrayOfString2[0], "|");
                            ItemStore store = new ItemStore();
                            for (int n = 0; n < arrayOfString3.length; n++) {
                                store.addItem(new Item(arrayOfString3[n]));
                                System.out.println("item[n]  " + arrayOfString3[n]);
                            }
                            playerData.getCompanions().tickAll();
                            birdTimer.pause();
                            menu.openShop(store, true);
                        } else if (str2.equals("returnToMainMenu")) {
                            MusicPlayer.stop();
                            MusicPlayer.load(null);
                            context.setScreen(new SwitchCanvas(2));
                        } else if (str2.equals("hideMenu")) {
                            // Closes the main menu and its choice and shop panels directly.
                            menu.inGame = false;
                            menu.shopPanelShown = false;
                            menu.choicePanelShown = false;
                        } else if (str2.equals("markFee")) {
                            Share.setFeePaid(Integer.parseInt(arrayOfString2[0]));
                        } else if (str2.equals("unmarkFee")) {
                            Share.clearFeePaid(Integer.parseInt(arrayOfString2[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds two items from Item.randomNamed and Item.randomFallback, each with valueA 2, and shows
     * a one-second message naming both.
     */
    public final void luckyDraw() {
        Item Kitem = Item.randomNamed();
        Item Kitem2 = Item.randomFallback();
        Kitem.setValueA(2);
        Kitem2.setValueA(2);
        playerData.getInventory().addItem(Kitem);
        playerData.getInventory().addItem(Kitem2);
        message = "获得" + Kitem.id + "x2和" + Kitem2.id + "x2";
        messageTimer.setDuration(1000L);
        messageTimer.reset();
        messageTimer.resume();
    }


    public final void release() {
    }

    /**
     * Called after a fade; with fighting set it leaves for the battle screen, otherwise it unloads
     * the map and shows this canvas again so the loading steps build the next map.
     */
    public final void onEvent(Animation animation) {
        if (fighting) {
            // Six or fewer arguments: map file, two more names, music for a midi.play statement, a
            // value and an optional sixth value that defaults to 1.
            if (fightArgs.length <= 6) {
                MusicPlayer.stop();
                MusicPlayer.load(null);
                unloadResources();
                if (fightArgs.length == 6) {
                    context.setScreen(new SwitchCanvas(isDream ? null : this, fightArgs[0], fightArgs[1], fightArgs[2], true, null, "midi.play(" + fightArgs[3] + ",-1);", (int) gameVars.eval(fightArgs[4]), avatar, playerData, (int) gameVars.eval(fightArgs[5])));
                } else {
                    context.setScreen(new SwitchCanvas(isDream ? null : this, fightArgs[0], fightArgs[1], fightArgs[2], true, null, "midi.play(" + fightArgs[3] + ",-1);", (int) gameVars.eval(fightArgs[4]), avatar, playerData, 1));
                }
            } else {
                // More arguments: the battle script is line fightArgs[5] of file fightArgs[4],
                // from the cache when loaded; an eighth argument replaces the default 1.
                try {
                    Object cached = scriptCache.get(fightArgs[4]);
                    String str;
                    if (cached == null) {
                        str = ImageDecoder.readLine("/" + fightArgs[4] + ".str", (int) this.gameVars.eval(fightArgs[5]));
                    } else {
                        str = ((String[]) cached)[((int) this.gameVars.eval(fightArgs[5]))];
                    }
                    MusicPlayer.stop();
                    MusicPlayer.load(null);
                    unloadResources();
                    if (fightArgs.length == 7) {
                        this.context.setScreen(new SwitchCanvas(this.isDream ? null : this,
                                this.fightArgs[0], this.fightArgs[1],
                                this.fightArgs[2], true, this.fightArgs[3], str,
                                (int) this.gameVars.eval(this.fightArgs[6]), this.avatar,
                                this.playerData, 1));
                    } else {
                        this.context.setScreen(new SwitchCanvas(this.isDream ? null : this,
                                this.fightArgs[0], this.fightArgs[1],
                                this.fightArgs[2], true, this.fightArgs[3], str,
                                (int) this.gameVars.eval(this.fightArgs[6]), this.avatar,
                                this.playerData, (int) this.gameVars.eval(this.fightArgs[7])));
                    }
                } catch (IOException localIOException) {
                    this.context.logError(localIOException, "RolePlayingCanvas.parse(script,host)", 1);
                }
            }
            // Blank previous names make the image bundle differ on return, so the map images freed
            // by unloadResources are created again.
            lastAntId = "";
            lastBinId = "";
            return;
        }
        MusicPlayer.stop();
        MusicPlayer.load(null);
        birdTimer.reset();
        unloadMap();
        context.setScreen(this);
    }

    /**
     * The default player sheet is swapped for the chosen avatar sheet: with avatar 2, sheet 1 is
     * drawn from sheet 3; avatar 0 keeps sheet 1.
     */
    public final void drawImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
                               int transform, int destX, int destY, int anchor) {
        // the avatar sheet replaces the default player image
        if (image == npcImages[1]) {
            image = npcImages[avatar + 1];
        }
        AppContext.drawRegion(graphics, image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    public final void pause() {
        context.pause();
    }

    public final void resume() {
        context.resume();
    }

    public final void resumeMusic() {
        MusicPlayer.play();
    }

    /**
     * On interruption, the main menu opens when in free roam; the game is then paused with keys
     * cleared and music stopped until the "*" key.
     */
    public final void interrupt() {
        if ((targetX == -1) && (targetY == -1) && (blackBarOffset == 0) && (transitionMode == 0)
                && (pendingScripts.size() == 0) && (!dialogBox.isOpen()) && ((fadeOverlay.isFinished()) ||
                (fadeOverlay.getMode() == 2)) && (!menu.inGame) && (!menu.choicePanelShown) && (!menu.shopPanelShown)) {
            openMenuEvent(9);
        }
        Startup.paused = true;
        keyState = 0;
        MusicPlayer.stop();
    }

    /**
     * An encounter while walking makes encounter() conditions pass, puts the player back on layer
     * 1, takes the enemy off the map and ends any chase; while flying it has no effect.
     */
    public final void onEnemyEncounter(Monster enemy) {
        if ((enemy != null) && (!isFlying)) {
            encounterSteps = -1;
            player.enterLayer(mapLayers.layers[1], true, false, false, this);
            mapLayers.layers[1].remove(enemy);
            inChase = false;
        }
    }

}
