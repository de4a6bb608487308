/*
 * Runs one battle screen on a MIDP canvas. It loads the battle's images and animations one step at
 * a time, builds the hero and up to two enemies, and draws each frame into an off-screen buffer.
 * It also turns key presses into battle commands and runs a small command script language.
 * loadResource(0) must run before the unit-image steps, because those steps query the hero and
 * enemies it creates; the last step places the units and starts the fight through
 * setBattleActive(true). The fighters receive this object as their callback, and they use it to
 * move the camera, start timers and effects, and report experience, gold and items. The phase
 * field picks what paint and update do, and script commands share one VariableStore with the
 * conditions and key gating.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.BattleCallback;
import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import game.engine.core.app.CountdownTimer;
import game.engine.core.util.ByteUtil;
import game.engine.core.util.ImageDecoder;
import game.engine.core.util.StringTable;
import game.engine.core.util.VariableStore;

/**
 * Implements BattleCallback because the hero and enemy objects built during loading receive this
 * instance and call back into it. The static game field is assigned in the constructor and is
 * shared by every instance.
 */
public final class BattleCanvas extends BaseCanvas implements BattleCallback
{
    /**
     * One frame is composed here, then copied to the screen at the slide offset. It is 5 pixels
     * wider and taller than the screen, so a copy shifted 5 left or 3 up still fills the visible
     * area.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private ItemUser hero;
    /**
     * Holds two enemy slots. After the last load step, a lone enemy always sits in slot 0;
     * setBattleActive later nulls any slot whose enemy has died.
     */
    private EnemyUnit[] enemies;
    /**
     * Holds the fighter whose turn is playing, set through setActiveUnit and cleared when a new
     * round starts. scrollTo, moveCameraTo, the turn HUD and the black-screen drain all behave
     * differently while it is the hero.
     */
    private Fighter activeUnit;
    /**
     * Holds the hero and both enemies in drawing order. update re-sorts it after the hit pause,
     * and the sort pushes null slots to the end.
     */
    private Fighter[] units;
    private AnimationLoader uiAnimation;
    private AnimationLoader introAnimation;
    private AnimationLoader simonPortraitAnimation;
    private AnimationLoader magicAnimation;
    /**
     * Indexed directly by enemy id, so any id picked from the enemy groups must be below this
     * array's length of 50.
     */
    private AnimationLoader[] enemyAnimations;
    /**
     * Indexed by the numeric npc ids listed in npcIds, so those ids must be below Share.npcCount.
     */
    private AnimationLoader[] portraitAnimations;
    private AnimationLoader fightAnimation;
    /**
     * The four image arrays are sized by ImageDecoder.countLines of their listing files.
     * loadResource fills slot i from entry i of the matching .bin archive, and only when some
     * loaded animation uses frame i, so slots no animation needs stay null.
     */
    private Image[] uiImages;
    private Image[] unitImages;
    private Image[] backgroundImages;
    private Image[] portraitImages;
    /**
     * World x coordinate drawn at the screen's horizontal centre; every unit and the background
     * are offset by it in paint.
     */
    private int cameraX;
    /**
     * Distance the camera still has to travel during an eased scroll, and the number of update
     * frames left for it; see scrollTo and the easing step in update.
     */
    private int scrollSpeed;
    private int scrollFrames;
    /**
     * FIFO of Object[]{command, host} pairs that runScript collected while a script list was open;
     * processScriptQueue drains it.
     */
    private Vector scriptQueue;
    /**
     * Maps a script name given to script.load to the lines read from "/name.str", so that
     * script.include can run one line without reading the file again.
     */
    private Hashtable scriptCache;
    private boolean battleActive;
    /**
     * scriptListOpen makes runScript queue its commands and stops processScriptQueue from
     * draining. scriptListDeferred marks a list whose opening command has not yet passed its
     * conditions, and while it is set, commands are dropped.
     */
    private boolean scriptListOpen;
    private boolean scriptListDeferred;
    private RolePlayingCanvas parentScene;
    private VariableStore variables;
    private BattleScreen battleMenu;
    private DialogScreen renderer;
    private static AppContext game;
    private String enemyGroup1;
    private String enemyGroup2;
    private String[] stageNameParts;
    private String npcIds;
    private String startScript;
    /**
     * When positive, unit image slot 1 is loaded from archive entry 23 + imageOffset instead of
     * entry 1.
     */
    private int imageOffset;
    /**
     * Passed to ByteUtil.chance together with 100 each time the player tries to escape.
     */
    private int escapeRate;
    /**
     * Makes the command scroll reset the first time the hero's jiLi gauge is full;
     * setBattleActive(false) sets it again for the next round.
     */
    private boolean menuInit;
    /**
     * resultTimer paces the result panels; waitTimer holds script.wait; hitTimer pauses unit
     * updates and drives the rage icon; fadeTimer is started by startFade and stopped in paint
     * once it runs out.
     */
    private CountdownTimer resultTimer;
    private CountdownTimer waitTimer;
    private CountdownTimer hitTimer;
    private CountdownTimer fadeTimer;
    private DialogBox dialog;
    private HeroProfile player;
    /**
     * Holds 0 while fighting and 1 while the result panels show. setPhase(2) leaves for another
     * screen at once.
     */
    private int phase;
    /**
     * Hero level captured at construction; setPhase(1) compares it with the level after experience
     * is added to pick the level-up text.
     */
    private int initialLevel;
    private int expGained;
    private int goldGained;
    private Vector rewardItems;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    private String[] resultLines;
    private String[] levelUpLines;
    private String[] itemLines;
    private CountdownTimer messageTimer;
    /**
     * waitKeyMask is a bit set built by game.waitForKey. While it is non-zero, input and script
     * processing stop and waitKeyPrompt is drawn. pressedKey/keyPending hand the key from
     * onKeyPressed to the next update.
     */
    private String waitKeyPrompt;
    private int waitKeyMask;
    private int pressedKey;
    private boolean keyPending;
    private int rowHeight;
    private String[] titleLines;
    /**
     * Added to enemy level ranges as battleLevel - 1, and compared with maxRounds to choose how
     * widely unit images are preloaded.
     */
    private int battleLevel = 1;
    private int maxRounds;
    /**
     * When true, left/right rotate the command menu and confirm runs the faced command. When
     * false, left/right pick enemy 0 or 1 as the hero's target.
     */
    private boolean autoAttack = true;
    /**
     * Text shown for messageTimer's duration by showFloatingText, then cleared in paint.
     */
    private String floatingText;
    /**
     * While set, paint replaces the background with black, startShake triples its duration, and
     * update drains the hero's valor.
     */
    private boolean blackScreen;
    private CountdownTimer shakeTimer;
    /**
     * shaking flashes the buffer red on alternate frames until shakeTimer runs out;
     * resumeAfterShake then switches to phase 1.
     */
    private boolean resumeAfterShake;
    private boolean shaking;
    private boolean flashToggle;
    /**
     * While slideActive, paint alternates slideX (horizontal) or slideY (vertical) between 0 and a
     * small negative offset until slideTimer ends.
     */
    private boolean slideActive;
    private CountdownTimer slideTimer;
    private int slideX;
    private int slideY;
    private boolean slideHorizontal;
    private boolean resourcesLoaded;
    /**
     * Selects one of four result panel animations in phase 1 (0 to 3); the last ends with
     * returnToMap.
     */
    private int resultStage;
    public boolean standalone;
    /**
     * Set by applyStatBonus from the item it consumes, and zeroed at the start of every round by
     * setBattleActive(true).
     */
    public int weaponCritBonus;
    public int weaponMoraleBonus;

    public BattleCanvas(final RolePlayingCanvas parentScene, final String enemyGroup1, final String enemyGroup2, final String stageName, final boolean fromMap, final String npcIds, final String startScript, final int escapeRate, final int imageOffset, final HeroProfile player, final int maxRounds) {
        try {
            // Prints the battle's enemy groups, stage name and npc ids separated by slashes as a
            // debug trace.
            System.out.println(new StringBuffer().append(enemyGroup1).append("/").append(enemyGroup2).append("/").append(stageName).append("/").append(npcIds).append("").toString());
            this.parentScene = parentScene;
            this.enemyGroup1 = enemyGroup1;
            this.enemyGroup2 = enemyGroup2;
            // Splits the stage name on "_": the first part names the fight animation, and the
            // first two parts name the enemy tables.
            this.stageNameParts = ByteUtil.split(stageName, "_");
            this.npcIds = npcIds;
            this.startScript = startScript;
            this.imageOffset = imageOffset;
            this.escapeRate = escapeRate;
            this.player = player;
            this.maxRounds = maxRounds;
            // shakeTimer starts at 200 ms and slideTimer at 300 ms; startShake may override the
            // shake duration.
            this.shakeTimer = new CountdownTimer(200L);
            this.slideTimer = new CountdownTimer(300L);
            this.initialLevel = player.getLevel();
            BattleCanvas.game = AppContext.getInstance();
            this.renderer = Share.getShareAnimation();
            this.variables = new VariableStore();
            this.scriptQueue = new Vector();
            this.scriptCache = new Hashtable();
            // Fixed sizes: two enemy slots, three drawable units (hero plus two enemies), and 50
            // enemy animation slots addressed by id.
            this.enemies = new EnemyUnit[2];
            this.units = new Fighter[3];
            this.enemyAnimations = new AnimationLoader[50];
            this.uiImages = new Image[ImageDecoder.countLines("/ui.str")];
            this.backgroundImages = new Image[ImageDecoder.countLines("/zhandoubeijing.str")];
            this.portraitImages = new Image[ImageDecoder.countLines("/portrait.str")];
            this.unitImages = new Image[ImageDecoder.countLines("/zhandourenwu.str")];
            this.portraitAnimations = new AnimationLoader[Share.npcCount];
            this.resultTimer = new CountdownTimer(3000L);
            this.waitTimer = new CountdownTimer(0L);
            this.hitTimer = new CountdownTimer(1500L);
            this.fadeTimer = new CountdownTimer(900L);
            this.messageTimer = new CountdownTimer(1000L);
            // Built while screenWidth and screenHeight still hold zero, so setSize below repeats
            // the sizing once those fields hold the real screen size.
            this.dialog = new DialogBox(Share.dialogBgColor, this.screenWidth - 8, this.screenHeight >> 2, Share.defaultFont, Share.dialogLineSpacing);
            this.rewardItems = new Vector();
            this.screenWidth = BattleCanvas.game.width;
            this.screenHeight = BattleCanvas.game.height;
            this.centerX = BattleCanvas.game.centerX;
            this.centerY = BattleCanvas.game.centerY;
            this.menuInit = true;
            this.dialog.setSize(this.screenWidth - 8, this.screenHeight >> 2);
            // setPhase has no case for 0, so this only records that the battle phase is active.
            this.setPhase(0);
            this.rowHeight = this.screenHeight / 5;
            // One loading tip from Share.tipsInLoading, chosen through ByteUtil.randomInt, is
            // wrapped to 30 pixels less than the screen width for paintLoading.
            this.titleLines = ByteUtil.wrapText(Share.tipsInLoading[ByteUtil.randomInt(0, Share.tipsInLoading.length - 1)], this.screenWidth - 30, Share.defaultFont);
        }
        catch (Throwable t) {
            // Any failure during setup is only logged, leaving the object partly built; the log
            // text repeats the constructor arguments so the battle can be identified.
            BattleCanvas.game.logError(t, new StringBuffer().append("FightCanvas(rpg,").append(enemyGroup1).append(",").append(enemyGroup2).append(",").append(stageName).append(",").append(fromMap).append(")").toString(), 1);
        }
    }

    /**
     * Returns one load step per image slot plus two: step 0 for setup and a last step for placing
     * units. For example, 10 UI, 4 background, 30 unit and 20 portrait slots give 66 steps,
     * numbered 0 to 65.
     */
    public final int getResourceCount() {
        return this.uiImages.length + this.backgroundImages.length + this.unitImages.length + this.portraitImages.length + 2;
    }

    /**
     * Maps n onto the image arrays in a fixed order. With the sizes above, n = 1..10 load UI slots
     * 0..9, 11..14 background slots 0..3, 15..44 unit slots, 45..64 portrait slots, and 65 runs
     * the final setup. Returns false after logging when a step throws.
     */
    public final boolean loadResource(int n) {
        // Counts the sub-stages passed so the error log can tell which part of a step failed.
        int step = 0;
        try {
            if (n == 0) {
                ++step;
                this.resourcesLoaded = false;
                // Publishes the screen size as script variables, so later expressions such as
                // Share.systemBoxX and the battle positions can refer to screen.width and
                // screen.height.
                this.variables.eval(new StringBuffer().append("screen.width=").append(this.screenWidth).toString());
                this.variables.eval(new StringBuffer().append("screen.height=").append(this.screenHeight).toString());
                this.renderer.setPosition((int)this.variables.eval(Share.systemBoxX), (int)this.variables.eval(Share.systemBoxY));
                this.uiAnimation = AnimationLoader.load("/zhandouUI.ant");
                this.introAnimation = AnimationLoader.load("/yitianyizhandou.ant");
                ++step;
                // The stage animation is named after the first part of the stage name, so a stage
                // "forest_2" loads "/fight_forest.ant".
                this.fightAnimation = AnimationLoader.load(new StringBuffer().append("/fight_").append(this.stageNameParts[0]).append(".ant").toString());
                // Without a parent scene the hero is given the lines of /tips_in_battle.str;
                // inside a map scene it gets null instead.
                if (this.parentScene == null) {
                    this.standalone = true;
                    this.hero = new ItemUser(this.introAnimation, this, this.player, ImageDecoder.readLines("/tips_in_battle.str"));
                }
                else {
                    this.standalone = false;
                    this.hero = new ItemUser(this.introAnimation, this, this.player, null);
                }
                ++step;
                // Must come after the hero is created, because initEnemies stores the hero in
                // units[0] and hands the unit image array to every unit.
                this.initEnemies();
                this.magicAnimation = AnimationLoader.load("/magic.ant");
                ++step;
                this.battleMenu = new BattleScreen(this.uiAnimation, this.uiImages, this.player, this);
                // npcIds lists portrait ids separated by "|"; for example "3|-1|7" loads
                // portrait_npc_3, the simon portrait and portrait_npc_7, while blank entries are
                // skipped and non-numeric ones throw.
                if (this.npcIds != null) {
                    final String[] split = ByteUtil.split(this.npcIds, "|");
                    for (int i = 0; i < split.length; ++i) {
                        split[i] = split[i].trim();
                        if (split[i].length() > 0) {
                            final int npcId;
                            // -1 stands for the hero's own portrait
                            if ((npcId = Integer.parseInt(split[i])) == -1) {
                                this.simonPortraitAnimation = AnimationLoader.load("/portrait_simon.ant");
                            }
                            else {
                                this.portraitAnimations[npcId] = AnimationLoader.load(new StringBuffer().append("/portrait_npc_").append(npcId).append(".ant").toString());
                            }
                        }
                    }
                }
            }
            else if (n <= this.uiImages.length) {
                final int index = n - 1;
                // Only frames the UI animation actually uses are decoded, so unused UI slots stay
                // null and cost no memory.
                if (this.uiAnimation.hasFrame(index)) {
                    final byte[] data = Share.loadNamedData("", "zhandouUI.bin", index).data;
                    this.uiImages[index] = Image.createImage(data, 0, data.length);
                }
            }
            else if (n <= this.uiImages.length + this.backgroundImages.length) {
                ++step;
                final int index = n - this.uiImages.length - 1;
                // Background slots are decoded only if the stage's fight animation uses that
                // frame.
                if (this.fightAnimation.hasFrame(index)) {
                    final byte[] data2 = Share.loadNamedData("", "zhandoubeijing.bin", index).data;
                    this.backgroundImages[index] = Image.createImage(data2, 0, data2.length);
                }
            }
            else if (n <= this.uiImages.length + this.backgroundImages.length + this.unitImages.length) {
                ++step;
                final int index = n - this.uiImages.length - this.backgroundImages.length - 1;
                // While battleLevel is below maxRounds, an image is loaded if the hero needs it or
                // any enemy id in either group could need it. After that, only the hero and the
                // two enemies actually created are checked.
                if (this.battleLevel < this.maxRounds) {
                    if (this.hero.isLoaded(index) || this.isEnemyImageUsed(index)) {
                        NamedData namedData;
                        // Slot 1 is redirected when imageOffset is positive; for example
                        // imageOffset 2 reads archive entry 25 into slot 1. Entries ending in .png
                        // are decoded as images, .pix entries through ImageDecoder into an RGB
                        // image with alpha, and any other name leaves the slot null.
                        if ((namedData = Share.loadNamedData("", "zhandourenwu.bin", (index == 1 && this.imageOffset > 0) ? (23 + this.imageOffset) : index)).name.endsWith(".png")) {
                            this.unitImages[index] = Image.createImage(namedData.data, 0, namedData.data.length);
                        }
                        else if (namedData.name.endsWith(".pix")) {
                            final ImageDecoder decode = ImageDecoder.decode(ByteUtil.createDataInput(namedData.data, 0, namedData.data.length));
                            this.unitImages[index] = Image.createRGBImage(decode.pixels, decode.width, decode.height, true);
                        }
                    }
                }
                else if (this.hero.isLoaded(index) || (this.enemies[0] != null && this.enemies[0].isLoaded(index)) || (this.enemies[1] != null && this.enemies[1].isLoaded(index))) {
                    ++step;
                    NamedData namedData2;
                    if ((namedData2 = Share.loadNamedData("", "zhandourenwu.bin", (index == 1 && this.imageOffset > 0) ? (23 + this.imageOffset) : index)).name.endsWith(".png")) {
                        this.unitImages[index] = Image.createImage(namedData2.data, 0, namedData2.data.length);
                    }
                    else if (namedData2.name.endsWith(".pix")) {
                        final ImageDecoder decode2 = ImageDecoder.decode(ByteUtil.createDataInput(namedData2.data, 0, namedData2.data.length));
                        this.unitImages[index] = Image.createRGBImage(decode2.pixels, decode2.width, decode2.height, true);
                    }
                }
            }
            else if (n <= this.uiImages.length + this.backgroundImages.length + this.unitImages.length + this.portraitImages.length) {
                ++step;
                final int index = n - this.uiImages.length - this.backgroundImages.length - this.unitImages.length - 1;
                // A portrait slot is loaded if the simon portrait or any loaded npc portrait
                // animation uses that frame.
                if ((this.simonPortraitAnimation != null && this.simonPortraitAnimation.hasFrame(index)) || Share.anyMatches(this.portraitAnimations, index)) {
                    final byte[] data3 = Share.loadNamedData("", "portrait.bin", index).data;
                    this.portraitImages[index] = Image.createImage(data3, 0, data3.length);
                }
            }
            else {
                ++step;
                // The final step runs only after every image step, so the fighters can be placed
                // and the fight started with all images present.
                this.buffer = Image.createImage(this.screenWidth + 5, this.screenHeight + 5);
                this.bufferGraphics = this.buffer.getGraphics();
                // Home positions come from expressions in Share and may use the screen size
                // variables set in step 0; each enemy is aimed at the hero.
                this.hero.setHome((int)this.variables.eval(Share.heroBattleX), 0 + (int)this.variables.eval(Share.heroBattleY));
                if (this.enemies[0] != null) {
                    this.enemies[0].setTarget(this.hero);
                    this.enemies[0].setHome((int)this.variables.eval(Share.enemy1BattleX), 0 + (int)this.variables.eval(Share.enemy1BattleY));
                }
                if (this.enemies[1] != null) {
                    this.enemies[1].setTarget(this.hero);
                    this.enemies[1].setHome((int)this.variables.eval(Share.enemy2BattleX), 0 + (int)this.variables.eval(Share.enemy2BattleY));
                }
                // Orders the two enemies by isTargetable, swapping them when the first reports the
                // second as targetable.
                if (this.enemies[0] != null && this.enemies[0].isTargetable(this.enemies[1])) {
                    final EnemyUnit enemyUnit = this.enemies[0];
                    this.enemies[0] = this.enemies[1];
                    this.enemies[1] = enemyUnit;
                }
                // A lone enemy created in slot 1 is moved to slot 0, so the hero's first target
                // below is never null when at least one enemy exists.
                if (this.enemies[0] == null) {
                    this.enemies[0] = this.enemies[1];
                    this.enemies[1] = null;
                }
                this.hero.setTarget(this.enemies[0]);
                // Cleared so that no hit pause is pending when the first round begins.
                this.hitTimer.stop();
                this.setCameraX(this.hero.getX());
                // Runs the round-start checks and resets; battleActive starts false, so the change
                // is always seen here. The opening scripts run after it.
                this.setBattleActive(true);
                this.runScript(this.startScript, this);
                // Standalone battles run the first line of /battle.str. Otherwise an empty string
                // is passed, which runScript ignores because its trimmed length is zero.
                this.runScript((this.parentScene == null) ? ImageDecoder.readLine("/battle.str", 0) : "", this);
            }
            return true;
        }
        catch (Throwable t) {
            // The log names the step counter reached. System.gc is requested before reporting
            // failure, so a retry can run with memory freed.
            BattleCanvas.game.logError(t, new StringBuffer().append("FightCanvas.loadResource(").append(step).append(")").toString(), 1);
            System.gc();
            return false;
        }
    }

    /**
     * Tells whether unit image frame n is used by any enemy that either group could produce, by
     * loading each candidate's fight animation and asking hasFrame.
     */
    private boolean isEnemyImageUsed(final int n) {
        // Up to six distinct positive ids are collected; -1 marks a free slot. An id already
        // present is not added twice, and once all six hold different ids, further ids are not
        // recorded.
        final int[] array = {-1, -1, -1, -1, -1, -1};
        final String[] split = ByteUtil.split(this.enemyGroup1, "|");
        for (int i = 0; i < split.length; ++i) {
            final int id;
            if ((id = Integer.parseInt(split[i])) > 0) {
                for (int j = 0; j < array.length; ++j) {
                    // For groups "3|3|5" and "-1|7" the array becomes {3, 5, 7, -1, -1, -1}; -1
                    // and 0 are skipped by the > 0 test.
                    if (array[j] == id || array[j] < 0) {
                        array[j] = id;
                        break;
                    }
                }
            }
        }
        final String[] split2 = ByteUtil.split(this.enemyGroup2, "|");
        for (int k = 0; k < split2.length; ++k) {
            final int id2;
            if ((id2 = Integer.parseInt(split2[k])) > 0) {
                for (int l = 0; l < array.length; ++l) {
                    if (array[l] == id2 || array[l] < 0) {
                        array[l] = id2;
                        break;
                    }
                }
            }
        }
        boolean found = false;
        AnimationLoader load = null;
        // Stops at the first animation that has frame n. A file that fails to load is logged and
        // the search continues with the next id.
        for (int n2 = 0; n2 < array.length && !found; ++n2) {
            if (array[n2] > 0) {
                try {
                    load = AnimationLoader.load(new StringBuffer().append("/fight_enemy_").append(array[n2]).append(".ant").toString());
                }
                catch (IOException ex) {
                    BattleCanvas.game.logError(ex, new StringBuffer().append("enemyIDImagesUsed(").append(array[n2]).append(")").toString(), 1);
                }
                if (load != null) {
                    found = (load.hasFrame(n) || found);
                }
            }
        }
        return found;
    }

    /**
     * Picks one enemy id at random from each "|"-separated group. It then builds each chosen enemy
     * from its animation and its stage-specific string table, and fills units with the hero and
     * both enemies.
     */
    private void initEnemies() throws IOException {
        int enemy1Id;
        int enemy2Id;
        // pick random ids until at least one enemy slot is filled
        do {
            final String[] split;
            // For a group "2|5|-1" any of 2, 5 or -1 may be drawn; -1 leaves that slot empty, and
            // the loop repeats only while both picks are -1.
            enemy1Id = Integer.parseInt((split = ByteUtil.split(this.enemyGroup1, "|"))[ByteUtil.randomInt(0, split.length - 1)].trim());
            final String[] split2;
            enemy2Id = Integer.parseInt((split2 = ByteUtil.split(this.enemyGroup2, "|"))[ByteUtil.randomInt(0, split2.length - 1)].trim());
        } while (enemy1Id == -1 && enemy2Id == -1);
        NamedData.logType(100, new StringBuffer().append("enemy1Id=").append(enemy1Id).append("  enemy2Id=").append(enemy2Id).toString());
        // The table file is "/<part0>_<part1>_enemy_<id>.str" when the stage name has exactly two
        // parts and "/<part0>_enemy_<id>.str" otherwise, so "forest_2" with id 7 gives
        // "/forest_2_enemy_7.str".
        if (enemy1Id >= 0) {
            this.enemyAnimations[enemy1Id] = AnimationLoader.load(new StringBuffer().append("/fight_enemy_").append(enemy1Id).append(".ant").toString());
            NamedData.logType(100, new StringBuffer().append("怪一的str：").append((this.stageNameParts.length == 2) ? new StringBuffer().append(this.stageNameParts[0]).append("_").append(this.stageNameParts[1]).toString() : this.stageNameParts[0]).append("_enemy_").append(enemy1Id).append(".str").toString());
            final StringTable stringTable;
            (stringTable = new StringTable(new StringBuffer().append("/").append((this.stageNameParts.length == 2) ? new StringBuffer().append(this.stageNameParts[0]).append("_").append(this.stageNameParts[1]).toString() : this.stageNameParts[0]).append("_enemy_").append(enemy1Id).append(".str").toString())).put("最低等级", new StringBuffer().append("").append(this.variables.eval(new StringBuffer().append(stringTable.get("最低等级")).append("+").append(this.battleLevel - 1).toString())).toString());
            stringTable.put("最高等级", new StringBuffer().append("").append(this.variables.eval(new StringBuffer().append(stringTable.get("最高等级")).append("+").append(this.battleLevel - 1).toString())).toString());
            this.enemies[0] = new EnemyUnit(this.enemyAnimations, enemy1Id, stringTable, this, this.player);
        }
        // The second enemy is built the same way from enemyGroup2; any id below 0 leaves
        // enemies[1] null.
        if (enemy2Id >= 0) {
            this.enemyAnimations[enemy2Id] = AnimationLoader.load(new StringBuffer().append("/fight_enemy_").append(enemy2Id).append(".ant").toString());
            NamedData.logType(100, new StringBuffer().append("怪二的str：").append((this.stageNameParts.length == 2) ? new StringBuffer().append(this.stageNameParts[0]).append("_").append(this.stageNameParts[1]).toString() : this.stageNameParts[0]).append("_enemy_").append(enemy2Id).append(".str").toString());
            final StringTable stringTable2;
            (stringTable2 = new StringTable(new StringBuffer().append("/").append((this.stageNameParts.length == 2) ? new StringBuffer().append(this.stageNameParts[0]).append("_").append(this.stageNameParts[1]).toString() : this.stageNameParts[0]).append("_enemy_").append(enemy2Id).append(".str").toString())).put("最低等级", new StringBuffer().append("").append(this.variables.eval(new StringBuffer().append(stringTable2.get("最低等级")).append("+").append(this.battleLevel - 1).toString())).toString());
            stringTable2.put("最高等级", new StringBuffer().append("").append(this.variables.eval(new StringBuffer().append(stringTable2.get("最高等级")).append("+").append(this.battleLevel - 1).toString())).toString());
            this.enemies[1] = new EnemyUnit(this.enemyAnimations, enemy2Id, stringTable2, this, this.player);
        }
        this.units[0] = this.hero;
        this.units[1] = this.enemies[0];
        this.units[2] = this.enemies[1];
        // Every unit receives the unitImages array here, before later load steps decode its
        // entries.
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i] != null) {
                this.units[i].setImages(this.unitImages);
            }
        }
    }

    public final void show() {
        this.renderer.play(2, null);
    }

    public final void onHide() {
        this.renderer.releaseSprites();
    }

    /**
     * Draws the progress bar and then the wrapped tip text centred vertically. With a 12-pixel
     * font the row height is 17, so three lines start at centerY - (17 * 3 >> 1) = centerY - 25.
     */
    public final void paintLoading(final Graphics graphics, final int n, final int n2) {
        this.renderer.drawProgressBar(graphics, n, n2, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        DialogScreen.drawTaggedLines(graphics, 0, this.titleLines, 0, this.titleLines.length, 15, this.centerY - (((Share.defaultFont.getHeight()) + 5) * this.titleLines.length >> 1), Share.defaultFont.getHeight() + 5, Share.defaultFont);
    }

    /**
     * Draws a titled 200x130 panel whose clip stays at the panel's top-left even when the contents
     * are shifted. With an overlay, the text is inset 5 pixels; the title is centred 100 pixels
     * right of the panel edge and pushes the lines down 25 pixels.
     */
    private void drawDialogPanel(final Graphics graphics, final String s, final String[] array, final int color, final boolean b, int n, int n2, final int n3, final int n4) {
        final int n5 = n;
        final int n6 = n2;
        if (b) {
            this.renderer.drawOverlay(graphics, n, n2, 200, 130);
            n += 5;
            n2 += 5;
        }
        graphics.setClip(n5, n6, 200, 130);
        if (s != null) {
            graphics.setColor(color);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title's top centre sits at the
            // given point.
            DialogScreen.drawColoredString(graphics, 16777215, s, n5 + 100, n2, 17);
            n2 += 25;
        }
        if (array != null) {
            graphics.setColor(color);
            // Tagged lines are drawn 20 pixels apart, with red as the second colour argument for
            // marked-up text.
            DialogScreen.drawTaggedLines(graphics, 16711680, array, 0, array.length, n, n2, 20, Share.defaultFont);
        }
    }

    /**
     * Builds the frame in layers: background or black, shake or slide effects, units and hit
     * effects, target marker, frame overlay, result or HUD panels, floating text. It then copies
     * the buffer and draws menus, dialog and prompts straight onto the screen graphics.
     */
    public final void paint(final Graphics graphics) {
        try {
            // World positions map to the screen as centerX + x - cameraX; with cameraX 100,
            // centerX 120 and a unit at x 130 the unit is drawn at 150.
            final int n = this.cameraX;
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.setClip(0, 0, this.screenWidth + 5, this.screenHeight + 5);
            this.bufferGraphics.fillRect(0, 0, this.screenWidth + 5, this.screenHeight + 5);
            if (!this.blackScreen) {
                this.fightAnimation.loadAnimation("changjing").draw(this.bufferGraphics, this.backgroundImages, -n + this.centerX, 0, 0, 0, this.screenWidth, this.screenHeight, null);
            }
            else {
                this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
            // While shake time remains, every second frame is painted solid red. When the timer
            // reports zero, shaking ends, and phase 1 starts if startShake asked for it. A paused
            // timer is restarted instead.
            if (this.shaking) {
                if (this.shakeTimer.getRemaining() > 0L) {
                    if (this.flashToggle) {
                        this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        this.bufferGraphics.setColor(16711680);
                        this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        this.flashToggle = false;
                    }
                    else {
                        this.flashToggle = true;
                    }
                }
                else if (this.shakeTimer.getRemaining() == 0L) {
                    this.shakeTimer.stop();
                    this.shaking = false;
                    if (this.resumeAfterShake) {
                        this.setPhase(1);
                    }
                }
                else if (this.shakeTimer.isPaused()) {
                    this.shakeTimer.reset();
                    this.shakeTimer.start();
                }
            }
            else if (this.slideActive) {
                if (this.slideTimer.getRemaining() > 0L) {
                    if (this.slideHorizontal) {
                        this.slideX = ((this.slideX == 0) ? (this.slideX - 5) : 0);
                    }
                    else {
                        this.slideY = ((this.slideY == 0) ? (this.slideY - 3) : 0);
                    }
                }
                else if (this.slideTimer.getRemaining() == 0L || this.slideTimer.isPaused()) {
                    this.slideX = 0;
                    this.slideY = 0;
                    this.slideActive = false;
                }
            }
            final Graphics canvasGraphics = this.bufferGraphics;
            final int n2 = 0 - n;
            // Units are drawn in array order, so the ordering that update keeps decides which
            // fighter overlaps which.
            for (int i = 0; i < this.units.length; ++i) {
                if (this.units[i] != null) {
                    final int x = this.units[i].getX();
                    final int y = this.units[i].getY();
                    final int n3 = n2 + x;
                    this.units[i].paint(canvasGraphics, this.centerX + n3, y, 0, 0, this.screenWidth, this.screenHeight);
                    this.units[i].paintHitEffects(canvasGraphics, this.centerX + n3, y, this.battleMenu);
                }
            }
            // The target marker is drawn in a separate pass after all units, so no fighter covers
            // it. It appears only in phase 0, while the fight is active and the hero is alive.
            for (int j = 0; j < this.units.length; ++j) {
                if (this.units[j] != null) {
                    final int x2 = this.units[j].getX();
                    final int y2 = this.units[j].getY();
                    final int n4 = n2 + x2;
                    if (this.phase == 0) {
                        if (this.battleActive && this.units[j] == this.hero.getTarget() && this.hero.isAlive()) {
                            this.battleMenu.drawTargetIcon(canvasGraphics, this.centerX + n4, y2 - 30);
                        }
                    }
                }
            }
            if (this.phase == 0) {
                // During a hit pause the whole screen gets the renderer's overlay; otherwise its
                // frame is drawn.
                if (this.hitTimer.getRemaining() > 0L) {
                    this.renderer.drawOverlay(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight);
                }
                else {
                    this.renderer.drawFrame(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight);
                }
            }
            // The fade timer is stopped once it has run out, so startFade can start it again.
            if (!this.fadeTimer.isPaused() && this.fadeTimer.getRemaining() == 0L) {
                this.fadeTimer.stop();
            }
            this.bufferGraphics.setColor(16777215);
            this.renderer.paint(this.bufferGraphics);
            this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            switch (this.phase) {
                case 0: {
                    // In phase 0 nothing is drawn here once the hero is dead. With the fight
                    // active, the HUD shows each live enemy and the hero, plus the command scroll
                    // when the jiLi gauge is full and autoAttack is on.
                    if (this.hero.isAlive()) {
                        if (this.battleActive) {
                            if (this.enemies[0] != null && this.enemies[0].isAlive()) {
                                this.battleMenu.drawBattleHud(this.bufferGraphics, this.enemies[0].getName(), this.enemies[0].getHp(), this.enemies[0].getMaxHp(), this.enemies[0].getJiLi(), this.enemies[0].getMaxJiLi(), 0, 0, 1);
                            }
                            if (this.enemies[1] != null && this.enemies[1].isAlive()) {
                                // The second enemy's HUD uses position 2 when the first enemy is
                                // alive and moves up to position 1 when it is not.
                                this.battleMenu.drawBattleHud(this.bufferGraphics, this.enemies[1].getName(), this.enemies[1].getHp(), this.enemies[1].getMaxHp(), this.enemies[1].getJiLi(), this.enemies[1].getMaxJiLi(), 0, 0, (this.enemies[0] != null && this.enemies[0].isAlive()) ? 2 : 1);
                            }
                            this.battleMenu.drawBattleHud(this.bufferGraphics, this.hero.getName(), this.hero.getHp(), this.hero.getMaxHp(), this.hero.getJiLi(), this.hero.getMaxJiLi(), 0, 0, 0);
                            if (this.hero.getJiLi() == this.hero.getMaxJiLi()) {
                                // The scroll is reset only once per full gauge; menuInit stays
                                // false until setBattleActive(false) ends the round.
                                if (this.menuInit) {
                                    this.battleMenu.resetScroll();
                                    this.menuInit = false;
                                }
                                if (this.autoAttack) {
                                    this.battleMenu.drawScroll(this.bufferGraphics);
                                }
                            }
                            break;
                        }
                        // while a turn plays out, show the acting unit and its target
                        Fighter actor = this.activeUnit;
                        // Needs a non-null activeUnit whenever the fight is inactive. The HUD
                        // follows the target instead when that target is the one attacking.
                        if (actor.getTarget().isInAttack()) {
                            actor = actor.getTarget();
                        }
                        final Fighter target = actor.getTarget();
                        if (actor == this.hero) {
                            // When the hero acts, its HUD also shows valor and the pending-attack
                            // icons, and its target is shown in enemy position 1.
                            this.battleMenu.drawBattleHud(this.bufferGraphics, this.hero.getName(), this.hero.getHp(), this.hero.getMaxHp(), this.hero.getJiLi(), this.hero.getMaxJiLi(), this.hero.getValor(), this.hero.getMaxValor(), 0);
                            this.battleMenu.drawTargetIcons(this.bufferGraphics, this.hero.getPendingAttacks());
                            this.battleMenu.drawBattleHud(this.bufferGraphics, target.getName(), target.getHp(), target.getMaxHp(), target.getJiLi(), target.getMaxJiLi(), 0, 0, 1);
                        }
                        else {
                            this.battleMenu.drawBattleHud(this.bufferGraphics, actor.getName(), actor.getHp(), actor.getMaxHp(), actor.getJiLi(), actor.getMaxJiLi(), 0, 0, 1);
                            this.battleMenu.drawBattleHud(this.bufferGraphics, this.hero.getName(), this.hero.getHp(), this.hero.getMaxHp(), this.hero.getJiLi(), this.hero.getMaxJiLi(), 0, 0, 0);
                        }
                        // The rage icon slides in during the first 200 ms of a hit. With a 1500 ms
                        // timer it is drawn at screenWidth while 1400 ms or more remain, at
                        // centerX from 1300 ms, and at 0 after that.
                        if (this.hitTimer.getRemaining() > 0L) {
                            if (this.hitTimer.getRemaining() >= this.hitTimer.getDuration() - 100L) {
                                this.battleMenu.drawRageIcon(this.bufferGraphics, this.screenWidth);
                                break;
                            }
                            if (this.hitTimer.getRemaining() >= this.hitTimer.getDuration() - 200L) {
                                this.battleMenu.drawRageIcon(this.bufferGraphics, this.centerX);
                                break;
                            }
                            this.battleMenu.drawRageIcon(this.bufferGraphics, 0);
                        }
                    }
                    break;
                }
                case 1: {
                    // Result panels run as four timed stages: 300 ms slide in, 2000 ms hold, 300
                    // ms swap to the item panel, 2000 ms hold, then returnToMap.
                    switch (this.resultStage) {
                        case 0: {
                            // The title panel's y runs from 20 - 150 = -130 at the start to 20
                            // when the timer ends, and the second panel from 320 down to 170. The
                            // text columns slide from x 245 to 25.
                            this.drawDialogPanel(this.bufferGraphics, "战斗结束", null, 16777215, true, 20, (int)(20L - 150L * this.resultTimer.getRemaining() / this.resultTimer.getDuration()), 200, 130);
                            this.drawDialogPanel(this.bufferGraphics, null, null, 255, true, 20, (int)(170L + 150L * this.resultTimer.getRemaining() / this.resultTimer.getDuration()), 200, 130);
                            this.drawDialogPanel(this.bufferGraphics, null, this.resultLines, 16777215, false, (int)(25L + 220L * this.resultTimer.getRemaining() / this.resultTimer.getDuration()), 50, 200, 130);
                            this.drawDialogPanel(this.bufferGraphics, null, this.levelUpLines, 16776960, false, (int)(25L + 220L * this.resultTimer.getRemaining() / this.resultTimer.getDuration()), 175, 200, 130);
                            // Each stage reloads resultTimer with the next stage's duration and
                            // restarts it.
                            if (this.resultTimer.getRemaining() == 0L) {
                                ++this.resultStage;
                                this.resultTimer.setDuration(2000L);
                                this.resultTimer.reset();
                                this.resultTimer.start();
                                break;
                            }
                            break;
                        }
                        case 1: {
                            this.drawDialogPanel(this.bufferGraphics, "战斗结束", this.resultLines, 16777215, true, 20, 20, 200, 130);
                            this.drawDialogPanel(this.bufferGraphics, null, this.levelUpLines, 16776960, true, 20, 170, 200, 130);
                            if (this.resultTimer.getRemaining() == 0L) {
                                ++this.resultStage;
                                this.resultTimer.setDuration(300L);
                                this.resultTimer.reset();
                                this.resultTimer.start();
                                break;
                            }
                            break;
                        }
                        case 2: {
                            // The result panel leaves to the left (x from 20 to -200) while the
                            // item panel enters from the right (x from 240 to 20) over 300 ms.
                            this.drawDialogPanel(this.bufferGraphics, "战斗结束", this.resultLines, 16777215, true, (int)(20L - 220L * (this.resultTimer.getDuration() - this.resultTimer.getRemaining()) / this.resultTimer.getDuration()), 20, 200, 130);
                            this.drawDialogPanel(this.bufferGraphics, "获得物品", this.itemLines, 255, true, (int)(20L + 220L * this.resultTimer.getRemaining() / this.resultTimer.getDuration()), 20, 200, 130);
                            this.drawDialogPanel(this.bufferGraphics, null, this.levelUpLines, 16776960, true, 20, 170, 200, 130);
                            if (this.resultTimer.getRemaining() == 0L) {
                                ++this.resultStage;
                                this.resultTimer.setDuration(2000L);
                                this.resultTimer.reset();
                                this.resultTimer.start();
                                break;
                            }
                            break;
                        }
                        case 3: {
                            this.drawDialogPanel(this.bufferGraphics, "获得物品", this.itemLines, 16711680, true, 20, 20, 200, 130);
                            this.drawDialogPanel(this.bufferGraphics, null, this.levelUpLines, 16776960, true, 20, 170, 200, 130);
                            if (this.resultTimer.getRemaining() == 0L) {
                                // When the last hold ends, the battle screen is left for the
                                // parent scene or a new SwitchCanvas.
                                this.returnToMap();
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            // Floating text uses the same three-step slide as the rage icon, timed by the 1000 ms
            // messageTimer, and is cleared once the timer has run out.
            if (this.floatingText != null) {
                if (this.messageTimer.getRemaining() > 0L) {
                    if (this.messageTimer.getRemaining() >= this.messageTimer.getDuration() - 100L) {
                        this.battleMenu.drawCenteredWidget(this.bufferGraphics, this.floatingText, this.screenWidth);
                    }
                    else if (this.messageTimer.getRemaining() >= this.messageTimer.getDuration() - 200L) {
                        this.battleMenu.drawCenteredWidget(this.bufferGraphics, this.floatingText, this.centerX);
                    }
                    else {
                        this.battleMenu.drawCenteredWidget(this.bufferGraphics, this.floatingText, 0);
                    }
                }
                else {
                    this.floatingText = null;
                }
            }
            // Menus and dialog are drawn onto the screen graphics after the buffer copy, so they
            // do not move with the slide offset.
            graphics.drawImage(this.buffer, this.slideX, this.slideY, 0);
            // Only one menu is drawn, picked in the same order that update uses to route keys:
            // panel, then busy item menu, then skill menu, otherwise the message line.
            if (this.battleMenu.isPanelOpen()) {
                this.battleMenu.drawShopMenu(graphics, 40, 67);
            }
            else if (this.battleMenu.isBusy()) {
                this.battleMenu.drawItemMenu(graphics, 40, 67);
            }
            else if (this.battleMenu.isSkillMode()) {
                this.battleMenu.drawSkillMenu(graphics, 40, 67);
            }
            else {
                this.battleMenu.drawMessage(graphics, true);
            }
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, placing the dialog centred 4 pixels
            // above the screen bottom.
            this.dialog.draw(graphics, this.centerX, this.screenHeight - 4, 33, this.portraitImages);
            // While paused, only the resume prompt is added, and the key-wait prompt is skipped.
            if (Startup.paused) {
                this.renderer.drawCenteredText(graphics, "按*键继续", this.centerX, this.centerY, Share.defaultFont, 3);
                return;
            }
            if (this.waitKeyMask != 0) {
                this.renderer.drawCenteredText(graphics, this.waitKeyPrompt, this.centerX, this.centerY, Share.defaultFont, 3);
            }
        }
        catch (Throwable t) {
            BattleCanvas.game.logError(t, "FightCanvas.paint(g)", 1);
        }
    }

    /**
     * Restarts the jitter from zero offsets; paint flips them each frame for slideTimer's 300 ms.
     */
    public final void startSlide(final boolean slideHorizontal) {
        this.slideHorizontal = slideHorizontal;
        this.slideTimer.reset();
        this.slideTimer.start();
        this.slideY = 0;
        this.slideX = 0;
        this.slideActive = true;
    }

    /**
     * A positive n replaces the shake duration and is tripled during a black screen (200 becomes
     * 600 ms); n of 0 or less keeps the previous duration. resumeAfterShake makes paint switch to
     * phase 1 when the shake ends.
     */
    public final void startShake(final boolean resumeAfterShake, final long n) {
        if (n > 0L) {
            long duration;
            if (this.blackScreen) {
                duration = 3L * n;
            }
            else {
                duration = n;
            }
            this.shakeTimer.setDuration(duration);
        }
        this.shakeTimer.reset();
        this.shakeTimer.start();
        this.shaking = true;
        this.resumeAfterShake = resumeAfterShake;
    }

    public final void onKeyReleased(final int n, final int n2) {
        InputHandler.release(n2);
    }

    /**
     * Records the raw key for InputHandler, then decides whether update should see it. Code 0 is
     * ignored, and while paused only 32768 resumes play and music.
     */
    public final void onKeyPressed(final int n, final int n2) {
        InputHandler.press(n2);
        if (n == 0) {
            return;
        }
        if (Startup.paused) {
            // 32768 is the same bit that game.waitForKey assigns to "*".
            if (n == 32768) {
                Startup.paused = false;
                MusicPlayer.play();
            }
            return;
        }
        // In a standalone battle whose intro is pending and whose dialog is closed, keys are
        // swallowed unless event809 is 0 and event803 is 1.
        if (this.waitKeyMask == 0 && this.isIntroPending() && !this.dialog.isOpen() && this.standalone && (this.variables.eval("event809") != 0L || this.variables.eval("event803") != 1L)) {
            return;
        }
        // A key matching any bit of the wait mask ends the wait. That same key is then passed on
        // as pressedKey, because the mask is already zero when checked next.
        if ((this.waitKeyMask & n) != 0x0) {
            this.waitKeyMask = 0;
        }
        if (this.waitKeyMask == 0) {
            this.pressedKey = n;
            this.keyPending = true;
        }
    }

    /**
     * The intro counts as pending while the script variable event808 is 0; game.markEvent with 808
     * ends it.
     */
    public final boolean isIntroPending() {
        return this.variables.eval("event808") == 0L;
    }

    /**
     * Sets event809 once the hero reports finished, which lets keys through in the standalone gate
     * of onKeyPressed.
     */
    public final boolean tryMarkVictoryEvent() {
        if (this.hero.isFinished()) {
            this.variables.eval("event809=1");
            return true;
        }
        return false;
    }

    /**
     * Uses the skill bound to quick slot n. A negative occupancy means an empty slot, and
     * occupancy 0 uses skill 0 directly. Otherwise the skill's parameters must hold exactly four
     * comma-separated item ids.
     */
    private void useAvailableItem(final int n) {
        final byte[] slotOccupancy;
        final byte b;
        if ((b = (slotOccupancy = this.player.getSlotOccupancy())[n]) < 0) {
            return;
        }
        if (b == 0) {
            this.hero.useSkill(b);
            return;
        }
        final ItemStore inventory = this.player.getInventory();
        final String[] split;
        if ((split = ByteUtil.split(this.hero.getSkill(b).parameters, ",")).length != 4) {
            return;
        }
        // With parameters "a,b,c,d", the skill fires if a, b or c is in the inventory with a
        // positive value A. If none is, it is blocked when d is present and fires when d is
        // absent.
        if (inventory.findItem(split[0]) != null && inventory.findItem(split[0]).getValueA() > 0) {
            this.hero.useSkill(b);
            return;
        }
        if (inventory.findItem(split[1]) != null && inventory.findItem(split[1]).getValueA() > 0) {
            this.hero.useSkill(b);
            return;
        }
        if (inventory.findItem(split[2]) != null && inventory.findItem(split[2]).getValueA() > 0) {
            this.hero.useSkill(b);
            return;
        }
        if (inventory.findItem(split[3]) != null) {
            return;
        }
        this.hero.useSkill(b);
    }

    public final boolean applyStatBonus(final String s) {
        final ItemStore inventory = this.player.getInventory();
        if (s == null || s.equals("null")) {
            return true;
        }
        // For "x,y,z" only x and y are looked up. Each id not found zeroes both bonuses before the
        // next is tried, so the bonuses end at 0 when neither is present.
        final String[] split = ByteUtil.split(s, ",");
        for (int i = 0; i < split.length - 1; ++i) {
            if (inventory.findItem(split[i]) != null) {
                final Item item;
                int level;
                if (!Share.isFeePaid(5)) {
                    level = (item = inventory.findItem(split[i])).getValueA() - 1;
                }
                else {
                    level = (item = inventory.findItem(split[i])).getValueA() - 0;
                }
                if (level < 0) {
                    item.setValueA(0);
                }
                else {
                    item.setValueA(level);
                }
                System.out.println(new StringBuffer().append("灵力值").append(item.getValueA()).toString());
                System.out.println(new StringBuffer().append("名字").append(item.id).toString());
                item.applyPrimary(this.hero);
                this.weaponCritBonus = item.getValueI();
                this.weaponMoraleBonus = item.getValueH();
                return true;
            }
            this.weaponCritBonus = 0;
            this.weaponMoraleBonus = 0;
        }
        return true;
    }

    /**
     * Calls hero.kill on every enemy still present in either slot.
     */
    public final void assignEnemyTargets(final int n) {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
                this.hero.kill(this.enemies[i]);
            }
        }
    }

    /**
     * Stops and unloads music. It then shows the parent scene, or a new SwitchCanvas when the
     * battle is standalone.
     */
    private void returnToMap() {
        MusicPlayer.stop();
        MusicPlayer.load(null);
        if (this.parentScene == null) {
            BattleCanvas.game.setScreen(new SwitchCanvas(null, false));
            return;
        }
        BattleCanvas.game.setScreen(this.parentScene);
    }

    /**
     * Each frame handles at most one pending key, updates menus and the renderer, runs scripts and
     * units when nothing blocks them, advances the camera easing and then requests a repaint.
     * Nothing happens beyond input polling while paused.
     */
    public final void update() {
        try {
            InputHandler.poll();
            if (Startup.paused) {
                MusicPlayer.stop();
                return;
            }
            final int pressedKey = this.pressedKey;
            // The key is consumed once. Routing goes to the open dialog first, then the panel,
            // busy menu and skill menu, and only then to the battle commands of phase 0.
            if (this.keyPending) {
                this.keyPending = false;
                if (this.dialog.isOpen()) {
                    // In a dialog only game action 1 advances to the next page; other keys are
                    // discarded.
                    if (BattleCanvas.game.getGameAction(pressedKey) == 1) {
                        this.dialog.next();
                    }
                }
                else if (this.battleMenu.isPanelOpen()) {
                    BattleCanvas.game.getGameAction(pressedKey);
                    this.battleMenu.handleConfirm();
                }
                else if (this.battleMenu.isBusy()) {
                    BattleCanvas.game.getGameAction(pressedKey);
                    this.battleMenu.handleAction(this.hero);
                }
                else if (this.battleMenu.isSkillMode()) {
                    BattleCanvas.game.getGameAction(pressedKey);
                    this.battleMenu.handleKeys();
                }
                else if (this.phase == 0) {
                    // Raw codes 64 to 2048 are six quick-item keys mapped to slots 0 to 5. Their
                    // bit values match waitForKey's "1" to "6".
                    switch (pressedKey) {
                        case 64: {
                            this.useAvailableItem(0);
                            break;
                        }
                        case 128: {
                            this.useAvailableItem(1);
                            break;
                        }
                        case 256: {
                            this.useAvailableItem(2);
                            break;
                        }
                        case 512: {
                            this.useAvailableItem(3);
                            break;
                        }
                        case 1024: {
                            this.useAvailableItem(4);
                            break;
                        }
                        case 2048: {
                            this.useAvailableItem(5);
                            break;
                        }
                        // Codes 32, 4096, 8192 and 16384 open selection, skill mode, the panel or
                        // try to escape, and only when the fight is active and the hero's jiLi
                        // gauge is full.
                        case 32: {
                            if (this.battleActive && this.hero.getJiLi() == this.hero.getMaxJiLi()) {
                                this.battleMenu.resetSelection();
                                this.battleMenu.beginSelection();
                                break;
                            }
                            break;
                        }
                        case 4096: {
                            if (this.battleActive && this.hero.getJiLi() == this.hero.getMaxJiLi()) {
                                this.battleMenu.resetSelection();
                                this.battleMenu.enterSkillMode();
                                this.battleMenu.resetScroll();
                                break;
                            }
                            break;
                        }
                        case 8192: {
                            if (this.battleActive && this.hero.getJiLi() == this.hero.getMaxJiLi()) {
                                this.battleMenu.resetSelection();
                                this.battleMenu.openPanel();
                                break;
                            }
                            break;
                        }
                        case 16384: {
                            if (this.battleActive && this.hero.getJiLi() == this.hero.getMaxJiLi()) {
                                this.battleMenu.resetSelection();
                                // A successful escape saves the hero's current HP to the profile
                                // before leaving. A failure empties the jiLi gauge, so the hero
                                // must wait for another full gauge.
                                if (ByteUtil.chance(this.escapeRate, 100)) {
                                    this.player.setCurrentHp(this.hero.getHp());
                                    this.returnToMap();
                                    break;
                                }
                                this.hero.setJiLi(0);
                                this.showMessage("逃跑失败");
                                break;
                            }
                            break;
                        }
                        // Other keys act through their game action and only while the fight is
                        // active.
                        default: {
                            if (this.battleActive) {
                                switch (BattleCanvas.game.getGameAction(pressedKey)) {
                                    case 2: {
                                        // In manual mode the hero is aimed at the chosen enemy
                                        // only if it is alive, and the camera eases to the current
                                        // target either way.
                                        if (!this.autoAttack) {
                                            if (this.enemies[0] != null && this.enemies[0].isAlive()) {
                                                this.hero.setTarget(this.enemies[0]);
                                            }
                                            this.scrollTo(this.hero.getTarget().getX());
                                            break;
                                        }
                                        this.battleMenu.rotateLeft();
                                        break;
                                    }
                                    case 4: {
                                        if (!this.autoAttack) {
                                            if (this.enemies[1] != null && this.enemies[1].isAlive()) {
                                                this.hero.setTarget(this.enemies[1]);
                                            }
                                            this.scrollTo(this.hero.getTarget().getX());
                                            break;
                                        }
                                        this.battleMenu.rotateRight();
                                        break;
                                    }
                                    // Confirm runs the command the menu faces: 0 skill mode, 1 the
                                    // panel, 2 selection, 3 and 4 both an escape attempt.
                                    case 131072:
                                    case 1: {
                                        if (this.battleActive && this.hero.getJiLi() == this.hero.getMaxJiLi() && this.autoAttack) {
                                            this.scrollTo(this.hero.getX());
                                            switch (this.battleMenu.getFacing()) {
                                                case 0: {
                                                    this.battleMenu.resetSelection();
                                                    this.battleMenu.enterSkillMode();
                                                    this.battleMenu.resetScroll();
                                                    break;
                                                }
                                                case 1: {
                                                    this.battleMenu.resetSelection();
                                                    this.battleMenu.openPanel();
                                                    break;
                                                }
                                                case 2: {
                                                    this.battleMenu.resetSelection();
                                                    this.battleMenu.beginSelection();
                                                    break;
                                                }
                                                case 3: {
                                                    this.battleMenu.resetSelection();
                                                    if (ByteUtil.chance(this.escapeRate, 100)) {
                                                        this.player.setCurrentHp(this.hero.getHp());
                                                        this.returnToMap();
                                                        break;
                                                    }
                                                    this.hero.setJiLi(0);
                                                    this.showMessage("逃跑失败");
                                                    break;
                                                }
                                                case 4: {
                                                    this.battleMenu.resetSelection();
                                                    if (ByteUtil.chance(this.escapeRate, 100)) {
                                                        this.player.setCurrentHp(this.hero.getHp());
                                                        this.returnToMap();
                                                        break;
                                                    }
                                                    this.hero.setJiLi(0);
                                                    this.showMessage("逃跑失败");
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                    // Action 8 switches to manual targeting and looks at the
                                    // target; action 16 switches back to auto and looks at the
                                    // hero.
                                    case 8: {
                                        this.autoAttack = false;
                                        this.scrollTo(this.hero.getTarget().getX());
                                        break;
                                    }
                                    case 16: {
                                        this.autoAttack = true;
                                        this.scrollTo(this.hero.getX());
                                        break;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            this.battleMenu.update();
            this.renderer.update();
            this.renderer.refresh();
            boolean handled = false;
            // Scripts and unit updates run only when no wait key, menu or dialog blocks them.
            if (!Startup.paused && this.waitKeyMask == 0) {
                if (!this.battleMenu.isPanelOpen() && !this.battleMenu.isSkillMode() && !this.battleMenu.isBusy() && !this.dialog.isOpen()) {
                    this.processScriptQueue();
                    // Units update only after the hit pause has ended and the script queue is
                    // empty.
                    if (this.hitTimer.getRemaining() == 0L && this.scriptQueue.size() == 0) {
                        for (int i = 0; i < this.units.length; ++i) {
                            if (this.units[i] != null) {
                                this.units[i].update();
                            }
                        }
                        // insertion sort by drawing depth; empty slots move to the end
                        for (int j = 1; j < this.units.length; ++j) {
                            int k = j;
                            while (k > 0) {
                                final Fighter fighter = this.units[k - 1];
                                final Fighter fighter2 = this.units[k];
                                // A null left neighbour, or one reporting its right neighbour as
                                // targetable, swaps with it. With three slots the inner loop
                                // always walks back to index 1.
                                if (fighter == null || fighter.isTargetable(fighter2)) {
                                    final Fighter fighter3 = fighter;
                                    this.units[k - 1] = fighter2;
                                    this.units[k] = fighter3;
                                }
                                --k;
                            }
                        }
                    }
                    // During a black screen the hero's own turn drains 10 valor per frame and ends
                    // the black screen at 0, so 100 maximum valor lasts 10 frames. On an enemy
                    // turn it ends at once and all valor is removed.
                    if (this.blackScreen && this.hitTimer.getRemaining() == 0L && !this.dialog.isOpen()) {
                        if (this.activeUnit == this.hero) {
                            this.hero.reduceValor(10);
                            if (this.hero.getValor() == 0) {
                                this.blackScreen = false;
                            }
                        }
                        else {
                            this.blackScreen = false;
                            this.hero.reduceValor(this.hero.getMaxValor());
                        }
                    }
                    handled = true;
                }
            }
            // With skill mode open, the script queue still drains, but units stay frozen.
            if (!handled && !Startup.paused && this.waitKeyMask == 0 && !this.battleMenu.isPanelOpen() && this.battleMenu.isSkillMode() && !this.battleMenu.isBusy() && !this.dialog.isOpen()) {
                this.processScriptQueue();
                handled = true;
            }
            // When the menu has requested exit, queued script commands keep running, and the
            // request is cleared once the queue is empty.
            if (!handled && this.battleMenu.exitRequested && this.scriptQueue.size() > 0) {
                this.processScriptQueue();
                if (this.scriptQueue.size() == 0) {
                    this.battleMenu.exitRequested = false;
                }
            }
            // ease the camera towards its target over the remaining frames
            if (this.scrollFrames > 0) {
                if (this.scrollFrames > 1) {
                    // Each frame but the last moves 60% of the remaining distance, and the last
                    // frame moves the rest. For 100 pixels: +60 (40 left), +24 (16 left), +16.
                    final int n = this.scrollSpeed * 6 / 10;
                    this.scrollSpeed -= n;
                    this.cameraX += n;
                }
                else {
                    this.cameraX += this.scrollSpeed;
                }
                --this.scrollFrames;
            }
            BattleCanvas.game.repaint();
            BattleCanvas.game.serviceRepaints();
        }
        catch (Throwable t) {
            BattleCanvas.game.logError(t, "FightCanvas.update()", 1);
        }
    }

    /**
     * Named sprites for effects come from /magic.ant.
     */
    public final Animation getSprite(final String s) {
        return this.magicAnimation.loadAnimation(s);
    }

    public final Action getStats() {
        return this.hero.getCurrentAction();
    }

    /**
     * Steps the camera toward x = n by at most min(n2, Share.cameraMaxMoveSpeed) per call, and
     * never moves when n2 is negative. It returns whether the camera already stood on the target
     * before this call, so a caller sees true one call after arrival.
     */
    public final boolean moveCameraTo(final int n, final int n2) {
        final int current = this.cameraX;
        int target = n;
        // When the hero is acting, its queued action differs from its current one and the camera
        // is to the right, the target shifts right by half the hero's stepSize, for example +20
        // for a step of 40.
        if (this.activeUnit == this.hero && this.activeUnit.getQueuedAction() != this.hero.getCurrentAction() && current > target) {
            target += this.hero.stepSize / 2;
        }
        if (n2 >= 0) {
            if (current < target) {
                this.setCameraX(Math.min(current + Math.min(n2, Share.cameraMaxMoveSpeed), target));
            }
            else if (current > target) {
                this.setCameraX(Math.max(current - Math.min(n2, Share.cameraMaxMoveSpeed), target));
            }
        }
        return current == target;
    }

    public final BattleScreen getBattleMenu() {
        return this.battleMenu;
    }

    /**
     * Starts a 3-frame eased scroll; the request is ignored while the hero is the active unit.
     */
    public final void scrollTo(final int n) {
        if (this.activeUnit != this.hero) {
            this.scrollSpeed = n - this.cameraX;
            this.scrollFrames = 3;
        }
    }

    /**
     * Cancels any eased scroll so the camera stays exactly at the given x.
     */
    public final void setCameraX(final int cameraX) {
        this.scrollFrames = 0;
        this.cameraX = cameraX;
    }

    public final int getCameraX() {
        return this.cameraX;
    }

    public final void setActiveUnit(final Fighter activeUnit) {
        this.activeUnit = activeUnit;
    }

    public final Fighter getActiveUnit() {
        return this.activeUnit;
    }

    /**
     * Restarts the fade only if it is not already running.
     */
    public final void startFade() {
        if (this.fadeTimer.isPaused()) {
            this.fadeTimer.reset();
            this.fadeTimer.start();
        }
    }

    /**
     * While this timer runs, update holds unit updates, isIdle returns false and paint shows the
     * overlay and rage icon.
     */
    public final void startHitTimer() {
        this.hitTimer.reset();
        this.hitTimer.start();
    }

    /**
     * True only in phase 0 with no menu, dialog, pause, hit pause or queued script.
     */
    public final boolean isIdle() {
        if (this.phase == 0) {
            if (!this.battleMenu.isPanelOpen() && !this.battleMenu.isSkillMode() && !Startup.paused) {
                if (!this.battleMenu.isBusy() && !this.dialog.isOpen() && this.hitTimer.getRemaining() == 0L && this.scriptQueue.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void resumeMusic() {
        MusicPlayer.play();
    }

    public final void pause() {
        BattleCanvas.game.pause();
        MusicPlayer.stop();
    }

    public final void resume() {
        BattleCanvas.game.resume();
    }

    /**
     * Clears input and ticks every unit's stats, then pauses the game and music; play resumes only
     * through the 32768 key in onKeyPressed.
     */
    public final void interrupt() {
        InputHandler.clear();
        InputHandler.reset();
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i] != null) {
                this.units[i].stats.tickAll();
            }
        }
        Startup.paused = true;
        MusicPlayer.stop();
    }

    public final boolean isBattleActive() {
        return this.battleActive;
    }

    /**
     * Acts only when the value changes. Turning on first checks for defeat or victory and
     * otherwise resets everything for a new round. Turning off closes the menus.
     */
    public final void setBattleActive(final boolean battleActive) {
        if (this.battleActive != battleActive) {
            this.battleActive = battleActive;
            if (battleActive) {
                if (this.hero.isDead()) {
                    this.setPhase(2);
                    return;
                }
                boolean allDefeated;
                // Victory needs every existing enemy to be dead; empty slots count as defeated.
                if ((this.enemies[0] != null && !this.enemies[0].isDead()) || (this.enemies[1] != null && !this.enemies[1].isDead())) {
                    allDefeated = false;
                }
                else {
                    allDefeated = true;
                }
                if (allDefeated) {
                    this.blackScreen = false;
                    this.enemies[0] = null;
                    this.enemies[1] = null;
                    this.setPhase(1);
                    return;
                }
                // A new round recentres on the hero's home, clears the active unit and black
                // screen, zeroes weapon bonuses, empties the hero's valor and returns to auto
                // mode.
                this.setCameraX(this.hero.getHomeX());
                this.activeUnit = null;
                this.blackScreen = false;
                this.weaponCritBonus = 0;
                this.weaponMoraleBonus = 0;
                this.hero.reduceValor(this.hero.getMaxValor());
                this.autoAttack = true;
                // Dead enemies are removed from both units and enemies, so the HUD and targeting
                // no longer see them.
                for (int i = 0; i < this.units.length; ++i) {
                    if (this.units[i] != null) {
                        this.units[i].resetState();
                        if (this.units[i].isDead() && this.units[i] instanceof EnemyUnit) {
                            if (this.enemies[0] == this.units[i]) {
                                this.enemies[0] = null;
                            }
                            else if (this.enemies[1] == this.units[i]) {
                                this.enemies[1] = null;
                            }
                            this.units[i] = null;
                        }
                    }
                }
                // If the hero's target has died, it is moved to the first remaining enemy; the
                // victory check above ensures at least one remains.
                if (this.hero.getTarget().isDead()) {
                    if (this.enemies[0] != null) {
                        this.hero.setTarget(this.enemies[0]);
                        return;
                    }
                    if (this.enemies[1] != null) {
                        this.hero.setTarget(this.enemies[1]);
                    }
                }
            }
            else {
                // Ending a round closes every battle menu and lets the command scroll reset on the
                // next full gauge.
                this.battleMenu.resetSelection();
                this.battleMenu.clearBusy();
                this.battleMenu.exitSkillMode();
                this.menuInit = true;
            }
        }
    }

    public final boolean isBlackScreen() {
        return this.blackScreen;
    }

    public final void setBlackScreen(final boolean blackScreen) {
        this.blackScreen = blackScreen;
    }

    /**
     * Experience, gold and items only accumulate here; they are multiplied and handed to the
     * profile in setPhase(1).
     */
    public final void addExp(final int n) {
        this.expGained += n;
    }

    public final void addGold(final int n) {
        this.goldGained += n;
    }

    public final void addReward(final Item item) {
        if (item != null) {
            this.rewardItems.addElement(item);
        }
    }

    public final void showFloatingText(final String floatingText) {
        // Two fixed labels are never shown as floating text; any other text restarts messageTimer.
        if (!floatingText.equals("普通攻击") && !floatingText.equals("闪避")) {
            this.floatingText = floatingText;
            this.messageTimer.reset();
            this.messageTimer.start();
        }
    }

    public final void showMessage(final String s) {
        this.battleMenu.showMessage(s);
    }

    public final RolePlayingCanvas getScene() {
        return this.parentScene;
    }

    /**
     * Phase 1 applies rewards and starts the result panels, and phase 2 leaves for a defeat
     * screen. A standalone battle leaves immediately in both cases, without rewards.
     */
    private void setPhase(final int phase) {
        this.phase = phase;
        switch (phase) {
            case 1: {
                if (this.parentScene == null) {
                    MusicPlayer.stop();
                    MusicPlayer.load(null);
                    BattleCanvas.game.setScreen(new SwitchCanvas(null, false));
                    break;
                }
                this.player.getCompanions().tickAll();
                this.player.setCurrentHp(this.hero.getHp());
                // Gold and experience are multiplied by 8 when Share.isFeePaid(1), otherwise by 4
                // when Share.isFeePaid(0); for example 25 experience with only flag 0 set becomes
                // 100.
                this.goldGained = (Share.isFeePaid(1) ? (this.goldGained << 3) : (Share.isFeePaid(0) ? (this.goldGained << 2) : this.goldGained));
                this.expGained = (Share.isFeePaid(1) ? (this.expGained << 3) : (Share.isFeePaid(0) ? (this.expGained << 2) : this.expGained));
                this.player.addGold(this.goldGained);
                this.player.gainExp(this.expGained);
                this.player.getInventory().addAll(this.rewardItems);
                String s = new StringBuffer().append("获得阅历  ").append(this.expGained).toString();
                if (this.goldGained > 0) {
                    s = new StringBuffer().append(s).append("\n获得金钱  ").append(this.goldGained).toString();
                }
                this.resultLines = ByteUtil.split(s, "\n");
                String s2 = "";
                if (this.rewardItems.size() > 0) {
                    // Items are listed two per line with colour tags from Share.colorTable, so
                    // three items give the lines "A  B" and "C".
                    for (int i = 0; i < this.rewardItems.size(); i += 2) {
                        s2 = new StringBuffer().append(s2).append("<").append(Share.colorTable[((Item)this.rewardItems.elementAt(i)).colorTier]).append(">").append(((Item)this.rewardItems.elementAt(i)).id).append("</>  ").toString();
                        if (i + 1 < this.rewardItems.size()) {
                            s2 = new StringBuffer().append(s2).append("<").append(Share.colorTable[((Item)this.rewardItems.elementAt(i + 1)).colorTier]).append(">").append(((Item)this.rewardItems.elementAt(i + 1)).id).append("</>\n").toString();
                        }
                    }
                }
                this.itemLines = ByteUtil.split(s2, "\n");
                String s3;
                // An unchanged level shows the experience still needed, except at level 40 or
                // above without flag 13, which gets a cap message. A changed level gets the
                // level-up text.
                if (this.initialLevel == this.player.getLevel()) {
                    if (this.player.getLevel() >= 40 && !Share.isFeePaid(13)) {
                        s3 = "你已经达到等级极限！";
                    }
                    else {
                        s3 = new StringBuffer().append("升级还剩阅历 ").append(this.player.getExpThreshold() - this.player.getCurrentExp()).toString();
                    }
                }
                else {
                    s3 = "你的等级提升了！\n你获得了25点修为值！\n请到修为界面查看！";
                }
                // Reaching level 40 sets flag 104 once.
                if (this.player.getLevel() >= 40 && !Share.isFeePaid(104)) {
                    Share.setFeePaid(104);
                }
                this.levelUpLines = ByteUtil.split(s3, "\n");
                AppContext.smallFont.getHeight();
                Share.defaultFont.getHeight();
                this.renderer.play(1, null);
                // Stage 0 of the result panels lasts 300 ms, matching the slide-in in paint.
                this.resultTimer.setDuration(300L);
                this.resultTimer.reset();
                this.resultTimer.start();
                this.resultStage = 0;
                break;
            }
            case 2: {
                // RolePlayingCanvas.goToMenu takes priority and is cleared after use. Otherwise a
                // standalone battle returns, and a map battle shows SwitchCanvas(2).
                if (RolePlayingCanvas.goToMenu) {
                    this.returnToMap();
                    RolePlayingCanvas.goToMenu = false;
                    break;
                }
                this.player.getCompanions().tickAll();
                if (this.parentScene == null) {
                    this.returnToMap();
                }
                else {
                    MusicPlayer.stop();
                    MusicPlayer.load(null);
                    BattleCanvas.game.setScreen(new SwitchCanvas(2));
                }
                break;
            }
        }
    }

    /**
     * Runs queued commands in order until the queue empties or a wait/break entry whose conditions
     * pass is reached. Nothing runs while waitTimer is counting or a script list is still open.
     */
    private void processScriptQueue() {
        if (this.waitTimer.getRemaining() > 0L || this.scriptListOpen) {
            return;
        }
        while (this.scriptQueue.size() > 0) {
            final Object[] array = (Object[])this.scriptQueue.firstElement();
            final String s = (String)array[0];
            final String methodName = Share.getCommandName(s);
            this.scriptQueue.removeElementAt(0);
            // wait and break entries are removed before their conditions are checked; one that
            // fails is dropped and draining continues. wait also starts waitTimer with its
            // evaluated argument in milliseconds.
            if (s.startsWith("script")) {
                if (methodName.equals("wait") || methodName.equals("break")) {
                    System.out.println("updata -->" + s);
                    if (!this.checkConditions(Share.getBracketArgs(s))) {
                        continue;
                    }
                    if (methodName.equals("wait")) {
                        this.waitTimer.setDuration((int)this.variables.eval(Share.getArgs(s)[0]));
                        this.waitTimer.reset();
                        this.waitTimer.start();
                    }
                    break;
                }
            }
            // Each queued command runs with the host object stored beside it when it was queued.
            this.runScript(s, array[1]);
        }
    }

    /**
     * Every non-empty bracket argument must hold. "eventMarked|N" needs event N to be non-zero,
     * and "!eventMarked|N" needs it not equal to 1. Any other text fails. An empty list passes,
     * and arguments are trimmed in place.
     */
    private boolean checkConditions(final String[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = array[i].trim();
            if (array[i].length() > 0) {
                if (array[i].startsWith("eventMarked")) {
                    if (this.variables.eval(new StringBuffer().append("event").append(Share.getPipeArgs(array[i])[0]).toString()) == 0L) {
                        return false;
                    }
                }
                else {
                    if (!array[i].startsWith("!eventMarked")) {
                        return false;
                    }
                    if (this.variables.eval(new StringBuffer().append("event").append(Share.getPipeArgs(array[i])[0]).toString()) == 1L) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Splits the script into segments and, per segment, either queues it inside an open script
     * list or runs it when its conditions pass. Commands are chosen by the segment's prefix
     * (dialogBox, script, game, player, system, midi) and its command name.
     */
    public final void runScript(final Object o, final Object o2) {
        if (o != null) {
            String s;
            if ((s = ((String)o).trim()).length() > 0) {
                // One trailing ";" is removed before splitting, so "a;b;" and "a;b" give the same
                // segments.
                if (s.endsWith(";")) {
                    s = s.substring(0, s.length() - 1);
                }
                final String[] splitBySemicolon = Share.splitSegments(s);
                for (int i = 0; i < splitBySemicolon.length; ++i) {
                    boolean justOpened = false;
                    splitBySemicolon[i] = splitBySemicolon[i].trim();
                    final String extractMethodName = Share.getCommandName(splitBySemicolon[i]);
                    if (splitBySemicolon[i].startsWith("script")) {
                        // The opening segment is marked justOpened, so it falls through to the run
                        // branch below, where passing conditions clear scriptListDeferred.
                        if (extractMethodName.equals("openScriptList")) {
                            this.scriptListOpen = true;
                            this.scriptListDeferred = true;
                            justOpened = true;
                        }
                        else if (extractMethodName.equals("closeScriptList")) {
                            this.scriptListOpen = false;
                            this.scriptListDeferred = false;
                            System.out.println(splitBySemicolon[i]);
                            continue;
                        }
                    }
                    // commands inside an open script list are queued instead of run
                    if (this.scriptListOpen && !justOpened) {
                        // While the opening command's conditions have not passed,
                        // scriptListDeferred stays set and list commands are dropped rather than
                        // queued, until closeScriptList.
                        if (!this.scriptListDeferred) {
                            System.out.println(new StringBuffer().append("<< ").append(splitBySemicolon[i]).toString());
                            this.scriptQueue.addElement(new Object[] { splitBySemicolon[i], o2 });
                        }
                    }
                    else {
                        final String[] args = Share.getArgs(splitBySemicolon[i]);
                        System.out.println(splitBySemicolon[i]);
                        if (this.checkConditions(Share.getBracketArgs(splitBySemicolon[i]))) {
                            if (splitBySemicolon[i].startsWith("dialogBox")) {
                                if (extractMethodName.equals("setPlace")) {
                                    this.dialog.setPlace((int)this.variables.eval(args[0]), (int)this.variables.eval(args[1]), (int)this.variables.eval(args[2]), (int)this.variables.eval(args[3]));
                                }
                                else if (extractMethodName.equals("showDialogBox")) {
                                    // args[0] "type_right" puts the box on the right and args[1]
                                    // is the text. Two arguments show no portrait, three use simon
                                    // animation args[2], and four use npc portrait eval(args[2])
                                    // with animation args[3].
                                    this.dialog.setRight(args[0].equals("type_right"));
                                    this.dialog.setText(args[1]);
                                    if (args.length < 3) {
                                        this.dialog.setPortraitVisible(false);
                                    }
                                    else if (args.length == 3) {
                                        this.dialog.setPortrait(this.simonPortraitAnimation.loadAnimation(args[2]));
                                        this.dialog.setPortraitVisible(true);
                                    }
                                    else {
                                        this.dialog.setPortrait(this.portraitAnimations[(int)this.variables.eval(args[2])].loadAnimation(args[3]));
                                        this.dialog.setPortraitVisible(true);
                                    }
                                    this.dialog.setOpen(true);
                                    this.player.getCompanions().tickAll();
                                }
                            }
                            else if (splitBySemicolon[i].startsWith("script")) {
                                // load caches every line of "/name.str". include runs line
                                // eval(args[1]) with the same host, reading the file directly when
                                // it was not loaded first.
                                if (extractMethodName.equals("load")) {
                                    try {
                                        this.scriptCache.put(args[0], ImageDecoder.readLines(new StringBuffer().append("/").append(args[0]).append(".str").toString()));
                                    }
                                    catch (IOException ex) {
                                        BattleCanvas.game.logError(ex, "RolePlayingCanvas.parse(script,host)", 1);
                                    }
                                }
                                else if (extractMethodName.equals("include")) {
                                    try {
                                        final Object value;
                                        if ((value = this.scriptCache.get(args[0])) == null) {
                                            this.runScript(ImageDecoder.readLine(new StringBuffer().append("/").append(args[0]).append(".str").toString(), (int)this.variables.eval(args[1])), o2);
                                        }
                                        else {
                                            this.runScript(((String[])value)[(int)this.variables.eval(args[1])], o2);
                                        }
                                    }
                                    catch (IOException ex2) {
                                        BattleCanvas.game.logError(ex2, "RolePlayingCanvas.parse(script,host)", 1);
                                    }
                                }
                                else if (extractMethodName.equals("openScriptList")) {
                                    this.scriptListDeferred = false;
                                }
                            }
                            else if (splitBySemicolon[i].startsWith("game")) {
                                // markEvent and unmarkEvent set eventN to 1 or 0, the variables
                                // that checkConditions and the key gate read.
                                if (extractMethodName.equals("markEvent")) {
                                    this.variables.eval(new StringBuffer().append("event").append(args[0]).append("=1").toString());
                                }
                                else if (extractMethodName.equals("unmarkEvent")) {
                                    this.variables.eval(new StringBuffer().append("event").append(args[0]).append("=0").toString());
                                }
                                else if (extractMethodName.equals("waitForKey")) {
                                    final String[] split = ByteUtil.split(args[0], "|");
                                    this.waitKeyPrompt = args[1];
                                    this.waitKeyMask = 0;
                                    int n4 = 0;
                                    while (n4 < split.length) {
                                        if (split[n4].equals("0")) {
                                            this.waitKeyMask |= 0x20;
                                        }
                                        else if (split[n4].equals("1")) {
                                            this.waitKeyMask |= 0x40;
                                        }
                                        else if (split[n4].equals("2")) {
                                            this.waitKeyMask |= 0x80;
                                        }
                                        else if (split[n4].equals("3")) {
                                            this.waitKeyMask |= 0x100;
                                        }
                                        else if (split[n4].equals("4")) {
                                            this.waitKeyMask |= 0x200;
                                        }
                                        else if (split[n4].equals("5")) {
                                            this.waitKeyMask |= 0x400;
                                        }
                                        else if (split[n4].equals("6")) {
                                            this.waitKeyMask |= 0x800;
                                        }
                                        else if (split[n4].equals("7")) {
                                            this.waitKeyMask |= 0x1000;
                                        }
                                        else if (split[n4].equals("8")) {
                                            this.waitKeyMask |= 0x2000;
                                        }
                                        else if (split[n4].equals("9")) {
                                            this.waitKeyMask |= 0x4000;
                                        }
                                        else if (split[n4].equals("*")) {
                                            this.waitKeyMask |= 0x8000;
                                        }
                                        else if (split[n4].equals("#")) {
                                            this.waitKeyMask |= 0x10000;
                                        }
                                        else if (split[n4].equals("left")) {
                                            this.waitKeyMask |= 8;
                                        }
                                        else if (split[n4].equals("right")) {
                                            this.waitKeyMask |= 16;
                                        }
                                        else if (split[n4].equals("up")) {
                                            this.waitKeyMask |= 2;
                                        }
                                        else if (split[n4].equals("down")) {
                                            this.waitKeyMask |= 4;
                                        }
                                        else if (split[n4].equals("fire")) {
                                            this.waitKeyMask |= 0x1;
                                        }
                                        else if (split[n4].equals("shoft_right")) {
                                            this.waitKeyMask |= 262144;
                                        }
                                        else if (split[n4].equals("shoft_left")) {
                                            this.waitKeyMask |= 131072;
                                        }
                                        ++n4;
                                    }
                                }
                            }
                            else if (splitBySemicolon[i].startsWith("player")) {
                                if (extractMethodName.equals("addGold")) {
                                    this.player.addGold(Integer.parseInt(args[0]));
                                }
                            }
                            else if (splitBySemicolon[i].startsWith("system")) {
                                if (extractMethodName.equals("showFee")) {
                                    Integer.parseInt(args[0]);
                                    System.out.println("===================战斗计费点");
                                }
                                else if (extractMethodName.equals("hideFee")) {
                                    // hideFee clears the menu's pendingFlag; showInfo shows a
                                    // message for eval(args[1]) milliseconds on the menu's timer.
                                    this.battleMenu.pendingFlag = false;
                                }
                                else if (extractMethodName.equals("showInfo")) {
                                    this.battleMenu.showMessage(args[0]);
                                    this.battleMenu.timer.setDuration(this.variables.eval(args[1]));
                                    this.battleMenu.timer.reset();
                                    this.battleMenu.timer.start();
                                }
                                else if (extractMethodName.equals("hideMenu")) {
                                    this.battleMenu.resetSelection();
                                    this.battleMenu.clearBusy();
                                    this.battleMenu.exitSkillMode();
                                    NamedData.logType(38, "==================parse()===================");
                                }
                                else if (extractMethodName.equals("markFee")) {
                                    Share.setFeePaid(Integer.parseInt(args[0]));
                                }
                                else if (extractMethodName.equals("unmarkFee")) {
                                    Share.clearFeePaid(Integer.parseInt(args[0]));
                                }
                            }
                            else if (splitBySemicolon[i].startsWith("midi")) {
                                // play replaces the current music with "/name.mid", looping
                                // eval(args[1]) times; stop stops and unloads it.
                                if (extractMethodName.equals("play")) {
                                    MusicPlayer.stop();
                                    MusicPlayer.load(null);
                                    MusicPlayer.setLoopCount((int)this.variables.eval(args[1]));
                                    MusicPlayer.load(new StringBuffer().append("/").append(args[0]).append(".mid").toString());
                                    MusicPlayer.play();
                                }
                                else if (extractMethodName.equals("stop")) {
                                    MusicPlayer.stop();
                                    MusicPlayer.load(null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
