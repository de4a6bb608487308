/*
 * Transition canvas that builds the next screen chosen by mode and hands over to it on update,
 * painting a placeholder meanwhile. Modes 0 and 1 paint a white or black fill; modes 2 to 5 take a
 * shared DialogScreen and paint its progress bar. The extra constructors set mode 2, 4 or 5 and
 * store the arguments update later passes to ListScreen, RolePlayingCanvas or BattleCanvas. update
 * calls setScreen on every call, passing null for an unknown mode.
 */
import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import javax.microedition.lcdui.Graphics;

public final class SwitchCanvas extends BaseCanvas {

    private AppContext context;
    private DialogScreen renderer;
    private int mode;
    private int width;
    private int height;
    private boolean dream;
    private SaveRecord save;
    private boolean muted;
    private RolePlayingCanvas owner;
    private String enemyGroup1;
    private String enemyGroup2;
    private String stageName;
    private boolean fromMap;
    private String npcIds;
    private String startScript;
    private int escapeRate;
    private int imageOffset;
    private HeroProfile player;
    private int maxRounds;

    public SwitchCanvas(int mode) {
        this.mode = mode;
        muted = MusicPlayer.isMuted(); // 返回主菜单时保持当前的声音选择
        // Failures while reading the context or the shared renderer are logged rather than thrown.
        try {
            context = AppContext.getInstance();
            width = context.width;
            height = context.height;
            switch (mode) {
                case 2:
                case 3:
                case 4:
                case 5:
                    renderer = Share.getShareAnimation();
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            context.logError(e, "FastSwitchCanvas()", 1);
        }
    }

    /**
     * Mode 2 with an explicit mute choice replacing the one read from MusicPlayer.
     */
    public SwitchCanvas(boolean muted) {
        this(2);
        this.muted = muted;
    }

    public SwitchCanvas(SaveRecord save, boolean dream) {
        this(4);
        this.save = save;
        this.dream = dream;
    }

    public SwitchCanvas(RolePlayingCanvas owner, String enemyGroup1, String enemyGroup2, String stageName, boolean fromMap, String npcIds, String startScript, int escapeRate, int imageOffset, HeroProfile player, int maxRounds) {
        this(5);
        this.owner = owner;
        this.enemyGroup1 = enemyGroup1;
        this.enemyGroup2 = enemyGroup2;
        this.stageName = stageName;
        this.fromMap = fromMap;
        this.npcIds = npcIds;
        this.startScript = startScript;
        this.escapeRate = escapeRate;
        this.imageOffset = imageOffset;
        this.player = player;
        this.maxRounds = maxRounds;
    }
    
    /**
     * The loading frame is the same as the normal frame.
     */
    public final void paintLoading(Graphics g, int n1, int n2) {
        this.paint(g);
    }

    /**
     * Reports one resource, and loadResource accepts it without loading anything.
     */
    public final int getResourceCount() {
        return 1;
    }

    public final boolean loadResource(int index) {
        return true;
    }
    
    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
                g.setColor(0xffffff);
                g.fillRect(0, 0, width, height);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                renderer.drawProgressBar(g, 0, 1, width, height);
                break;
            default:
                break;
        }
    }

    public final void update() {
        BaseCanvas screen = null;
        switch (mode) {
            case 0:
                screen = new LogoCanvas();
                break;
            case 1:
                // Modes 1 and 2 apply the stored mute choice before building the next screen.
                MusicPlayer.setMuted(muted);
                screen = new MenuCanvas();
                break;
            case 2:
                MusicPlayer.setMuted(muted);
                screen = new ListScreen();
                break;
            case 3:
                screen = new EndCanvas();
                break;
            case 4:
                screen = new RolePlayingCanvas(save, dream);
                break;
            case 5:
                screen = new BattleCanvas(owner, enemyGroup1, enemyGroup2, stageName, fromMap, npcIds, startScript, escapeRate, imageOffset, player, maxRounds);
                break;
            default:
                break;
        }
        context.setScreen(screen);
    }
}
