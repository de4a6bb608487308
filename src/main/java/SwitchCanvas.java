import game.engine.core.app.AppContext;
import game.engine.core.app.BaseCanvas;
import javax.microedition.lcdui.Graphics;

public final class SwitchCanvas extends BaseCanvas {

    private AppContext context;
    private DialogScreen renderer;
    private int mode;
    private int width;
    private int height;
    private boolean isPaged;
    private SaveRecord pageSink;
    private boolean hasBorder;
    private RolePlayingCanvas owner;
    private String title;
    private String subtitle;
    private String caption;
    private boolean isLinked;
    private String label;
    private String footer;
    private int pageSize;
    private int pageIndex;
    private HeroProfile pageSource;
    private int level;

    public SwitchCanvas(int mode) {
        this.mode = mode;
        hasBorder = MusicPlayer.isMuted(); // 返回主菜单时保持当前的声音选择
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

    public SwitchCanvas(boolean hasBorder) {
        this(2);
        this.hasBorder = hasBorder;
    }

    public SwitchCanvas(SaveRecord dataSave, boolean showBorder) {
        this(4);
        this.pageSink = dataSave;
        isPaged = showBorder;
    }

    public SwitchCanvas(RolePlayingCanvas owner, String iconName, String title, String text, boolean hasBorder, String subtitle, String prompt, int row, int col, HeroProfile hero, int bossModel) {
        this(5);
        this.owner = owner;
        this.title = iconName;
        this.subtitle = title;
        this.caption = text;
        isLinked = true;
        this.label = subtitle;
        this.footer = prompt;
        pageSize = row;
        pageIndex = col;
        pageSource = hero;
        level = bossModel;
    }
    
    public final void paintLoading(Graphics g, int n1, int n2) {
        this.paint(g);
    }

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
                MusicPlayer.setMuted(hasBorder);
                screen = new MenuCanvas();
                break;
            case 2:
                MusicPlayer.setMuted(hasBorder);
                screen = new ListScreen();
                break;
            case 3:
                screen = new EndCanvas();
                break;
            case 4:
                screen = new RolePlayingCanvas(pageSink, isPaged);
                break;
            case 5:
                screen = new BattleCanvas(owner, title, subtitle, caption, isLinked, label, footer, pageSize, pageIndex, pageSource, level);
                break;
            default:
                break;
        }
        context.setScreen(screen);
    }
}
