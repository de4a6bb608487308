/*
 * Runs the game's title menu as a small state machine over intro, menu, save-slot, settings and
 * text views. Loading happens in steps through getResourceCount and loadResource: step 0 builds
 * the animations and wraps the help and about text, and each later step decodes one image from
 * menu.bin. Each frame, update polls input, changes state or hands control to a SwitchCanvas, the
 * portal screens or exit, advances the background and intro animations, then forces a repaint.
 * paint draws the current state, with the network prompt, exit confirmation and pause text as
 * overlays. onEvent receives animation callbacks that move the intro from its clip to the name
 * reveal.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Animation;
import game.engine.core.app.BaseCanvas;
import game.engine.core.app.AppContext;
import game.engine.core.util.ImageDecoder;
import game.engine.core.util.ByteUtil;
import portal.GamePortal;

public final class MenuCanvas extends BaseCanvas implements ActionListener {
    /**
     * State codes kept in the state field; paint switches on the literal values 0 to 4, which
     * match these constants.
     */
    private static final byte STATE_INTRO = 0;
    private static final byte STATE_MENU = 1;
    private static final byte STATE_LOAD = 2;
    private static final byte STATE_SETTINGS = 3;
    private static final byte STATE_TEXT = 4;
    /**
     * Frame images shared by every animation draw, filled by resource steps 1..n; it is set to
     * null when a new game starts.
     */
    private Image[] images;
    /**
     * One animation per menu entry, indexed by selectedIndex; update uses the same index to choose
     * the action.
     */
    private Animation[] menuItems;
    /**
     * Slot 0 is the looping background, 1 the one-shot intro clip, 2 the name layer; loadResource
     * fills only slots 0 to 2.
     */
    private Animation[] widgets;
    private boolean confirmExit;
    private int state;
    private int selectedIndex = 0;
    private DialogScreen painter;
    private AppContext display;
    private int width;
    private int height;
    /**
     * Grows by 18 px on each menu paint and is capped at the screen height.
     */
    private int revealHeight;
    private int selectedSlot;
    /**
     * Volume level from 0 to 4; the player volume is this value times 25, so 0 to 100.
     */
    private int volumeLevel;
    private String[] helpLines;
    private String[] aboutLines;
    private String[] textLines;
    private int lineSpacing;
    /**
     * Number of text lines that fit between the 30 px top offset and the bottom area in the text
     * view.
     */
    private int visibleLines;
    /**
     * Index of the first help or about line shown; kept between 0 and textLines.length minus
     * visibleLines.
     */
    private int scrollOffset;
    private int listOffset;
    private int introFrame;
    /**
     * Static, so the prompt state is shared by every instance; it starts true, so the first
     * activation of a portal entry asks first.
     */
    public static boolean showNetworkPrompt = true;
    /**
     * Becomes true once the player accepts the network prompt; after that, entries 2 and 3 open
     * the portal directly without asking.
     */
    private boolean dirty;

    public MenuCanvas() {
        String[][] chapterTitles = {{"鬼界", "鬼界重生 三战鬼王"},
                {"苗疆", "身负血仇 力拼玄仙"},
                {"魔界", "误入魔界 独战魔将"},
                {"浩然宗", "掌门相助 还魂救父"}};
        dirty = false;
        try {
            confirmExit = false;
            display = AppContext.getInstance();
            painter = Share.getShareAnimation();
            // One image slot per line of /menu.str, which also fixes how many load steps
            // getResourceCount reports.
            images = new Image[ImageDecoder.countLines("/menu.str")];
            menuItems = new Animation[9];
            widgets = new Animation[5];
            this.width = display.width;
            this.height = display.height;
            state = STATE_MENU;
            lineSpacing = 2;
            // For example, a height of 320 and a font height of 16 give (320 - 60 + 2) / 18 = 14
            // visible lines.
            visibleLines = (this.height - 60 + lineSpacing) / (Share.defaultFont.getHeight() + 2);
            listOffset = 0;
            introFrame = 0;
        } catch (Throwable e) {
            display.logError(e, "MenuCanvas()", 1);
        }

    }

    public final void show() {
        // Passes this canvas as the listener, so the painter's callbacks reach onEvent.
        painter.play(1, this);
        // The intro clip restarts only when the screen is re-shown in the intro state.
        if (state == 0) {
            widgets[1].restart();
        }
        // A loop count of -1 repeats the music indefinitely; stop before play makes it start again
        // from the beginning.
        MusicPlayer.load("/fm.mid");
        MusicPlayer.setLoopCount(-1);
        MusicPlayer.stop();
        MusicPlayer.play();
    }

    public final int getResourceCount() {
        // One step more than the image count, because step 0 loads the animations and text.
        return images.length + 1;
    }

    /**
     * Called once per step index; on any failure it logs, runs the garbage collector and returns
     * false instead of throwing.
     */
    public final boolean loadResource(int adjustedIndex) {
        try {
            if (adjustedIndex == 0) {
                AnimationLoader factory = AnimationLoader.load("/menu.ant");
                String[] labels = {"新的旅程", "旧的回忆", "游戏圈圈", "精品推荐", "更多游戏", "游戏设置", "游戏帮助", "关于我们", "结束旅程"};

                // Label order fixes the meaning of each selectedIndex value in update, for example
                // 0 for a new game and 8 for exit.
                for (int i = 0; i < menuItems.length; ++i) {
                    menuItems[i] = factory.loadAnimation(labels[i]);
                }

                widgets[0] = factory.loadAnimation("静止");
                widgets[1] = factory.loadAnimation("动画");
                // Plays once and reports to onEvent, which switches the intro to the name reveal.
                widgets[1].setLoopCount(1);
                widgets[1].setListener(this);
                widgets[2] = factory.loadAnimation("名字");
                // Text is wrapped to the width minus a 15 px margin on each side, matching the x
                // of 15 used when it is drawn; a width of 240 gives 210 px lines.
                helpLines = ByteUtil.wrapText(Share.helpText, this.width - 15 * 2, Share.defaultFont);
                aboutLines = ByteUtil.wrapText(Share.aboutText, this.width - 15 * 2, Share.defaultFont);
            } else if (adjustedIndex < this.images.length + 1) {
                // Step 1 fills images[0], step 2 fills images[1], and so on.
                int slot = adjustedIndex - 1;
                NamedData entry;
                // Entries ending in neither .png nor .pix leave their slot null.
                if ((entry = Share.loadNamedData("", "menu.bin", slot)).name.endsWith(".png")) {
                    this.images[slot] = Image.createImage(entry.data, 0, entry.data.length);
                } else if (entry.name.endsWith(".pix")) {
                    ImageDecoder img = ImageDecoder.decode(ByteUtil.createDataInput(entry.data, 0, entry.data.length));
                    // Decoded pixel data becomes an RGB image with alpha processing enabled.
                    this.images[slot] = Image.createRGBImage(img.pixels, img.width, img.height, true);
                }
            }

            return true;
        } catch (Throwable e) {
            display.logError(e, "MenuCanvas.loadResource(" + adjustedIndex + ")", 1);
            System.gc();
            return false;
        }
    }

    /**
     * Only the second argument reaches the input handler; the first is ignored, and the same holds
     * for key presses.
     */
    public final void onKeyReleased(int x, int y) {
        InputHandler.release(y);
    }

    public final void onKeyPressed(int x, int y) {
        InputHandler.press(y);
    }

    public final void paint(Graphics g) {
        g.setFont(Share.defaultFont);
        // The network prompt hides everything and returns early, so neither the state view nor the
        // pause text is drawn under it.
        if (showNetworkPrompt) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            GraphicsUtil.drawColoredText(g, "需要联网才能使用互动功能，是否立刻联网？", this.width - 20, 10, 30, -1);
            GraphicsUtil.drawHints(g, 3, 4);
            return;
        }
        switch (this.state) {
            case 0:
                if (this.introFrame > 0) {
                    this.widgets[0].draw(g, this.images, 0, 0, 0, 0, this.width, this.height, null);
                    // The name layer's clip height opens 30 px per intro frame, for example 150 px
                    // at frame 5.
                    this.widgets[2].draw(g, this.images, 0, 0, 0, 0, this.width, 30 * this.introFrame, null);
                } else {
                    this.widgets[1].draw(g, this.images, 0, 0, 0, 0, this.width, this.height, null);
                }

                this.painter.drawFrame(g, 0, 0, this.width, this.height);
                break;
            case 1:
                this.widgets[0].draw(g, this.images, 0, 0, 0, 0, this.width, this.height, null);
                this.widgets[2].draw(g, this.images, 0, 0, 0, 0, this.width, this.height, null);
                this.revealHeight = this.revealHeight < this.height ? this.revealHeight + 18 : this.height;

                this.menuItems[this.selectedIndex].draw(g, this.images, 0, 0, 0, 0, this.width, this.height, null);
                // The exit confirmation blacks out the menu and returns before the pause text is
                // drawn.
                if (this.confirmExit) {
                    g.setClip(0, 0, this.width, this.height);
                    g.setColor(0);
                    g.fillRect(0, 0, this.width, this.height);
                    g.setColor(-1);
                    g.drawString("是否退出游戏？", this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.TOP);
                    GraphicsUtil.drawHints(g, 0, 1);
                    return;
                }
                break;
            case 2: {
                this.widgets[0].draw(g, this.images, 0, 0, 0, 0, this.width, this.height, null);
                this.painter.drawFrame(g, 0, 0, this.width, this.height);
                this.drawBackLabel(g);
                int slot = this.selectedSlot;
                // The slot box is centred at a nominal 176 by 204 px, so left is half the width
                // minus 88 and top is half the height minus 102.
                int left = (this.width >> 1) - 88;
                int top = (this.height >> 1) - 102;
                // For example, a horizontal margin of 8 gives a width of 176 - 16 + 20 = 180.
                int boxWidth = 176 - (Share.systemBoxMaxHMargin << 1) + 20;
                int boxHeight = 204 - (Share.systemBoxMaxVMargin << 1);
                int textX = left + Share.systemBoxMaxHMargin + 10;
                int textY = top + Share.systemBoxMaxVMargin + 10;
                // Three save slots, spaced 54 px apart vertically.
                for (int i = 0; i < 3; ++i) {
                    if (i == slot) {
                        // highlight box behind the selected save slot
                        int highlightHeight = boxHeight / 4 + 6;
                        int highlightWidth = boxWidth - 20 + 6;
                        int highlightY = textY + i * 54 - 3;
                        int highlightX = textX - 3;
                        g.setClip(highlightX, highlightY, highlightWidth, highlightHeight);
                        g.setColor(16777136);
                        g.fillRect(highlightX, highlightY, highlightWidth, highlightHeight);
                        g.setColor(10051366);
                        g.drawRect(highlightX + 1, highlightY + 1, highlightWidth - 3, highlightHeight - 3);
                        g.setColor(16772687);
                        g.drawRect(highlightX, highlightY, highlightWidth, highlightHeight);
                    }
                    // A filled slot shows its date text and a 40 by 40 thumbnail; an empty slot
                    // shows a placeholder date clipped to the box.
                    if (Share.titles[i] != null) {
                        g.setColor(16777215);
                        g.setClip(0, 0, this.width, this.height);
                        AppContext.drawText(g, 0, Share.titles[i].getDateText(), textX + 45, textY + 10 + i * 54, 20);
                        // The thumbnail pixels are read with a scan length of 40, one row per 40
                        // values.
                        g.drawRGB(Share.titles[i].thumbnail, 0, 40, textX + 3, textY + i * 54 + 3, 40, 40, false);
                    } else {
                        g.setColor(16777215);
                        g.setClip(left, top, boxWidth, boxHeight);
                        AppContext.drawText(g, 0, "--/-- --:--", textX + 45, textY + 10 + i * 54, 20);
                    }
                }
                break;
            }
            case 3: {
                this.widgets[0].draw(g, this.images, 0, 0, 0, 0, this.width, this.height, null);
                this.painter.drawFrame(g, 0, 0, this.width, this.height);
                this.drawBackLabel(g);
                int centerX = this.width >> 1;
                // The settings controls sit in the bottom 80 px of the screen.
                int top = this.height - 80;
                int barsX = centerX - 24;
                g.setClip(0, 0, this.width, this.height);
                g.setFont(Share.defaultFont);
                AppContext.drawText(g, 0, "音乐设置", centerX, top + 10, 33);
                int barsY = top + 20;
                // Four bars 8 px apart with heights level times 6, bottom-aligned at barsY + 24;
                // bars up to volumeLevel are filled and every bar is outlined.
                for (int level = 1; level < 5; ++level) {
                    if (this.volumeLevel >= level) {
                        g.setColor(0, 255, 0);
                        g.fillRect(barsX + (level << 3), barsY + 24 - level * 6, 4, level * 6);
                    }
                    g.setColor(16777215);
                    g.drawRect(barsX + (level << 3), barsY + 24 - level * 6, 4, level * 6);
                }
                break;
            }
            case 4:
                this.widgets[0].draw(g, this.images, 0, 0, 0, 0, this.width, this.height, null);
                this.painter.drawFrame(g, 0, 0, this.width, this.height);
                g.setColor(16777215);
                g.setClip(0, 0, this.width, this.height);
                g.setFont(Share.defaultFont);
                // Draws at most the remaining lines; with 20 lines, 14 visible and an offset of
                // 10, 10 lines are drawn.
                DialogScreen.drawTaggedLines(g, 0, this.textLines, this.scrollOffset, Math.min(this.textLines.length - this.scrollOffset, this.visibleLines), 15, 30, this.lineSpacing + Share.defaultFont.getHeight(), Share.defaultFont);
                // The up arrow appears when lines lie above the window, and the down arrow when
                // lines lie below it.
                if (this.scrollOffset > 0) {
                    this.painter.drawArrowUp(g, this.width >> 1, this.height - 10);
                }

                if (this.scrollOffset < this.textLines.length - this.visibleLines) {
                    this.painter.drawArrowDown(g, this.width >> 1, this.height - 10);
                }

                this.drawBackLabel(g);
                break;
            default:
                break;
        }

        // The pause text is drawn on top of any state view.
        if (Startup.paused) {
            this.painter.drawCenteredText(g, "按*键继续", this.width >> 1, this.height >> 1, Share.defaultFont, 3);
        }

    }

    /**
     * Draws the state-independent label at the bottom-right corner, with the clip reset to the
     * full screen first.
     */
    private void drawBackLabel(Graphics g) {
        g.setColor(16777215);
        g.setFont(Share.defaultFont);
        g.setClip(0, 0, this.width, this.height);
        AppContext.drawText(g, 0, "返回", this.width, this.height, 40);
    }

    public final void paintLoading(Graphics g, int x, int y) {
        this.painter.drawProgressBar(g, x, y, this.width, this.height);
    }

    /**
     * Runs one frame: input first, then the state animations, then a synchronous repaint.
     */
    public final void update() {
        InputHandler.poll();

        // While paused, music is stopped on every frame until key 2048, which restarts the music
        // as show does and clears the pause.
        if (Startup.paused) {
            MusicPlayer.stop();
            if (InputHandler.isPressed(2048)) {
                MusicPlayer.load("/fm.mid");
                MusicPlayer.setLoopCount(-1);
                MusicPlayer.stop();
                MusicPlayer.play();
                Startup.paused = false;
            }

        } else {
            switch (this.state) {
                case STATE_INTRO:
                    if (InputHandler.isPressed(131072)) {
                        this.state = STATE_MENU;
                        this.widgets[0].restart();
                    }
                    break;
                case STATE_MENU:
                    // While the prompt is up, key 65536 accepts it, marks the network as allowed
                    // and opens the portal for the highlighted entry; key 131072 only dismisses
                    // it.
                    if (showNetworkPrompt) {
                        if (InputHandler.isPressed(65536)) {
                            showNetworkPrompt = false;
                            this.dirty = true;
                            switch (this.selectedIndex) {
                                case 2:
                                    GamePortal.showCircle(Startup.midlet, new ErrorReporter(this));
                                    break;
                                case 3:
                                    GamePortal.showRecommended(Startup.midlet);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        if (InputHandler.isPressed(131072)) {
                            showNetworkPrompt = false;
                        }
                        break;
                    }

                    // The exit dialog takes all input: 65536 exits and 131072 returns to the menu.
                    if (this.confirmExit) {
                        if (InputHandler.isPressed(65536)) {
                            this.display.exit();
                            break;
                        }
                        if (InputHandler.isPressed(131072)) {
                            this.confirmExit = false;
                        }
                        break;
                    }

                    if (InputHandler.isPressed(16384)) {
                        // Adding length minus 1 before the modulo wraps upward movement, for
                        // example from 0 to (0 + 9 - 1) % 9 = 8.
                        this.selectedIndex = (this.selectedIndex + this.menuItems.length - 1) % this.menuItems.length;
                        break;
                    }
                    if (InputHandler.isPressed(32768)) {
                        this.selectedIndex = (this.selectedIndex + 1) % this.menuItems.length;
                        break;
                    }
                    // Either key 262176 or 65536 activates the highlighted entry.
                    if (!InputHandler.isPressed(262176) && !InputHandler.isPressed(65536)) {
                        break;
                    }
                    switch (this.selectedIndex) {
                        case 0:
                            // Music and menu images are released before the new game is built, and
                            // the fee flags 104 and 105 start cleared.
                            MusicPlayer.stop();
                            MusicPlayer.load(null);
                            this.images = null;
                            System.gc();
                            Share.clearFeePaid(104);
                            Share.clearFeePaid(105);
                            this.display.setScreen(new SwitchCanvas(null, true));
                            break;
                        case 1: {
                            // Opens the save-slot view; the labels array declared here is not
                            // read.
                            this.state = STATE_LOAD;
                            String[] labels = {"新的旅程", "旧的回忆", "游戏圈圈", "精品推荐", "更多游戏", "游戏设置", "游戏帮助", "关于我们", "结束旅程"};
                            break;
                        }
                        case 2:
                            // Before the network is accepted, activating this entry raises the
                            // prompt; the prompt's accept branch then opens the portal.
                            if (this.dirty) {
                                GamePortal.showCircle(Startup.midlet, new StartupCallback(this));
                                break;
                            }
                            showNetworkPrompt = true;
                            break;
                        case 3:
                            if (this.dirty) {
                                GamePortal.showRecommended(Startup.midlet);
                                break;
                            }
                            showNetworkPrompt = true;
                            break;
                        // Asks the platform to open the address and then exits; any failure is
                        // caught and the menu stays open.
                        case 4: {
                            String url = "http://g.10086.cn/gamecms/go/jpgd?cpId=CP_ID_PLACEHOLDER&contentID=CONTENT_ID_PLACEHOLDER";
                            try {
                                this.display.midlet.platformRequest(url);
                                this.display.exit();
                            } catch (Throwable e) {
                            }
                            break;
                        }
                        case 5:
                            // Maps the player volume to a level by integer division, so 75 gives 3
                            // and 60 gives 2; muted or zero volume gives 0.
                            if (!MusicPlayer.isMuted() && MusicPlayer.getVolume() != 0) {
                                this.volumeLevel = MusicPlayer.getVolume() / 25;
                            } else {
                                this.volumeLevel = 0;
                            }

                            this.state = STATE_SETTINGS;
                            break;
                        case 6:
                            this.scrollOffset = 0;
                            this.textLines = this.helpLines;
                            this.state = STATE_TEXT;
                            break;
                        case 7:
                            this.scrollOffset = 0;
                            this.textLines = this.aboutLines;
                            this.state = STATE_TEXT;
                            break;
                        case 8:
                            this.confirmExit = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_LOAD:
                    if (InputHandler.isPressed(4096)) {
                        // Slot selection wraps in both directions: up from 0 goes to 2, and down
                        // from 2 goes to 0.
                        this.selectedSlot = this.selectedSlot == 0 ? 2 : this.selectedSlot - 1;
                        break;
                    }
                    if (InputHandler.isPressed(8192)) {
                        this.selectedSlot = this.selectedSlot == 2 ? 0 : this.selectedSlot + 1;
                        break;
                    }
                    if (!InputHandler.isPressed(65536) && !InputHandler.isPressed(262176)) {
                        if (InputHandler.isPressed(131072)) {
                            this.state = STATE_MENU;
                        }
                        break;
                    }
                    // Pressing on an empty slot does nothing.
                    if (Share.titles[this.selectedSlot] != null) {
                        MusicPlayer.stop();
                        MusicPlayer.load(null);
                        this.display.setScreen(new SwitchCanvas(Share.titles[this.selectedSlot], false));
                    }
                    break;
                case STATE_SETTINGS:
                    if (InputHandler.isPressed(16384)) {
                        // Going down to 0 mutes instead of setting a volume, so level 1 becomes 0
                        // and muted.
                        --this.volumeLevel;
                        if (this.volumeLevel <= 0) {
                            this.volumeLevel = 0;
                            MusicPlayer.setMuted(true);
                            break;
                        }
                        MusicPlayer.setVolume(this.volumeLevel * 25);
                        break;
                    }
                    if (InputHandler.isPressed(32768)) {
                        // The level is clamped at 4; stepping from 0 to 1 unmutes before the
                        // volume is set to 25.
                        ++this.volumeLevel;
                        if (this.volumeLevel > 4) {
                            this.volumeLevel = 4;
                            break;
                        }
                        if (this.volumeLevel == 1) {
                            MusicPlayer.setMuted(false);
                        }
                        MusicPlayer.setVolume(this.volumeLevel * 25);
                        break;
                    }
                    if (InputHandler.isPressed(131072)) {
                        this.state = STATE_MENU;
                        break;
                    }
                    if (!InputHandler.isPressed(262176) && InputHandler.isPressed(65536)) {
                    }
                    break;
                case STATE_TEXT:
                    if (InputHandler.isPressed(131072)) {
                        this.state = STATE_MENU;
                        break;
                    }
                    // Uses the held state, so text scrolls one line per frame while the key is
                    // held.
                    if (InputHandler.isHeld(4096)) {
                        this.scrollOffset = Math.max(this.scrollOffset - 1, 0);
                        break;
                    }
                    if (InputHandler.isHeld(8192)) {
                        // The maximum offset is floored at 0, so text shorter than the window, for
                        // example 10 lines with 14 visible, never scrolls.
                        this.scrollOffset = Math.min(this.scrollOffset + 1, Math.max(this.textLines.length - this.visibleLines, 0));
                    }
                    break;
                default:
                    break;
            }
        }

        // Intro sequence: widgets[1] plays while introFrame is 0. onEvent sets introFrame to
        // 1 when it finishes. Then introFrame counts up to 10, and paint opens the name clip 30 px
        // per frame, before the menu takes over.
        switch (this.state) {
            case STATE_INTRO:
                if (this.introFrame < 10) {
                    if (this.introFrame > 0) {
                        ++this.introFrame;
                        this.widgets[0].update();
                    } else {
                        this.widgets[1].update();
                    }
                } else {
                    // After 10 frames of name reveal, the menu takes over with the background
                    // animation restarted.
                    this.state = STATE_MENU;
                    this.widgets[0].restart();
                }
                break;
            case STATE_MENU:
                this.widgets[0].update();
                break;
            default:
                break;
        }

        // serviceRepaints right after repaint makes paint run before update returns.
        this.display.repaint();
        this.display.serviceRepaints();
    }

    public final void release() {
    }

    /**
     * Animation callbacks: an animation named "0" is stopped and the painter's sequence 0 starts;
     * the end of the intro clip begins the name-reveal count.
     */
    public final void onEvent(Animation w) {
        if (w.name.equals(String.valueOf(0))) {
            w.stop();
            this.painter.play(0, this);
        } else if (w.name.equals("动画")) {
            this.introFrame = 1;
            this.widgets[0].restart();
        }

    }

    public final void pause() {
        this.display.pause();
    }

    public final void resume() {
        this.display.resume();
    }

    public final void dispose() {
    }

    /**
     * Sets the shared pause flag; update then holds the music off until key 2048 is pressed.
     */
    public final void interrupt() {
        Startup.paused = true;
        MusicPlayer.stop();
    }
}
