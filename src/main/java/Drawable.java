// Project class (missing, written from its callers): constants shared by the screens (soft-key labels, forge recipes).
public interface Drawable {

    // Soft-key labels drawn by GraphicsUtil.drawHints: 0 confirm, 1 back, 2 cancel, 3 yes, 4 no.
    String[] hints = {"\u786e\u5b9a", "\u8fd4\u56de", "\u53d6\u6d88", "\u662f", "\u5426"};

    // Forge recipes: the item each one makes (an item name of /config_item.str) ...
    String[] FORGE_NAMES = {"\u7075\u950b\u5251", "\u7075\u7eb9\u7532", "\u7075\u98ce\u9774", "\u7075\u7389\u51a0"};

    // ... and its materials as "namexN" (N of the item named name), one row per recipe.
    String[][] FORGE_MATERIALS = {
        {"\u94c1\u77ffx3", "\u7075\u7389x1"},
        {"\u94dc\u77ffx3", "\u7075\u7389x1"},
        {"\u94f6\u77ffx2", "\u94dc\u77ffx1"},
        {"\u7075\u7389x2", "\u94f6\u77ffx2"}
    };
}
