package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Persisted settings, colour theme and built-in resources. The fields under "settings form" are
 * the values of the settings page keys ("1" ... "34"); the option bits are keys "21" and "22".
 */
public final class DeviceInfo {
    // settings form: key "1" (a change reloads the page)
    public static byte layoutMode;
    // key "2" (0 = unlimited, then 8K ... 200K)
    public static byte imageMode;
    // key "3": current level and the last non-zero level, toggled by messages 174-178
    public static byte colorMode;
    public static byte lastColorMode;
    // key "6"
    public static boolean fullScreen;
    // key "7" (0/1)
    public static byte rotation;
    // key "10" (1 or 2)
    public static byte historyMode;
    // key "12", key "13", "ext:bh_bt", "ext:bh_uz", "29", "30" (second preferences page)
    public static byte maxImageSize;
    public static byte imageScale;
    public static byte imageQuality;
    public static boolean showButtonIcons;
    public static byte cacheLevel;
    public static boolean autoRotate;
    // key "14" (1 = mobile, 2 = desktop, 3 = custom)
    public static byte userAgentMode;
    // key "15" (0/1)
    public static byte sendUaHeader;
    // key "16" and key "17" ("" = not set)
    public static String customUserAgent;
    public static String customHeaders;
    // key "18" (index into 10K ... 5M)
    public static byte blockSize;
    // key "20" (0/1)
    public static byte preload;
    // key "24"
    public static boolean showStatusBar;
    // key "25" (checked = shown)
    public static boolean titleHidden;
    // key "26" (touch devices only)
    public static boolean touchMode;
    // key "28" (0-2)
    public static byte cookiePolicy;
    // key "31"
    public static boolean clearOnExit;
    // key "33": the colour scheme index (also cycled by nextColorScheme)
    public static byte colorScheme;

    // Option bits: bit 0 = key "21", bit 1 = key "22" / "/pre_read_www".
    private static int options;

    // theme and display
    public static int[] palette = new int[368];
    public static boolean nightMode;
    public static byte shadeLevel;
    public static byte displayMode;
    public static boolean compactLayout;
    public static boolean animate = true;
    public static byte[] fonts = new byte[256];

    // services and device
    public static long updateInterval;
    public static boolean useDownloadService;
    public static String serviceUrl = "";
    public static boolean softKeyboard;
    public static byte touchSupport;
    public static boolean scanBeforeDownload = true;
    public static boolean ready = true;

    // language
    public static String locale = "";
    public static byte language;
    public static byte savedLanguage;

    // Each scheme lists {index, colour} pairs over a common base; the base colour of an index is
    // the background (light scheme) or its dark counterpart.
    private static final int[][] SCHEMES = {
        {3, 0xFFFFFF, 131, 0xDDE4EE, 133, 0xFFFFFF, 134, 0x7F9DB9, 139, 0x7F9DB9, 140, 0x000000,
            141, 0x000000, 142, 0x0000CC, 146, 0x000000, 147, 0xFFFFFF, 148, 0x7F9DB9, 149, 0xFFFFFF,
            150, 0x000000, 194, 0x7F9DB9, 195, 0x000000, 226, 0xFFFFFF, 227, 0x7F9DB9, 232, 0xE8EEF7,
            233, 0x000000, 234, 0x000000, 235, 0x7F9DB9, 240, 0xFFFFFF, 241, 0x7F9DB9, 242, 0x000000,
            299, 0x7F9DB9, 300, 0x000000, 301, 0x000000, 367, 0x999999},
        {3, 0xF4F8EE, 131, 0xD8E6C8, 133, 0xFFFFFF, 134, 0x7A9A5A, 139, 0x7A9A5A, 140, 0x000000,
            141, 0x1A1A1A, 142, 0x1B6E1B, 146, 0x1A1A1A, 147, 0xFFFFFF, 148, 0x7A9A5A, 149, 0xF4F8EE,
            150, 0x1A1A1A, 194, 0x7A9A5A, 195, 0x1A1A1A, 226, 0xFFFFFF, 227, 0x7A9A5A, 232, 0xE6F0DA,
            233, 0x1A1A1A, 234, 0x1A1A1A, 235, 0x7A9A5A, 240, 0xFFFFFF, 241, 0x7A9A5A, 242, 0x1A1A1A,
            299, 0x7A9A5A, 300, 0x1A1A1A, 301, 0x1A1A1A, 367, 0x999999}
    };

    // Built-in icons by index, made on first use.
    private static Image[] icons = new Image[128];

    static {
        restoreDefaults();
    }

    // GAP(storage): the settings record is not written to the record store yet.
    public static void save() {
    }

    // GAP(storage): the settings record is not read back from the record store yet; defaults stay.
    public static void reload() {
        applyPalette();
        ready = true;
    }

    public static void restoreDefaults() {
        layoutMode = 0;
        imageMode = 0;
        colorMode = 0;
        lastColorMode = 1;
        fullScreen = false;
        rotation = 0;
        historyMode = 1;
        maxImageSize = 0;
        imageScale = 0;
        imageQuality = 0;
        showButtonIcons = true;
        cacheLevel = 0;
        autoRotate = false;
        userAgentMode = 1;
        sendUaHeader = 0;
        customUserAgent = "";
        customHeaders = "";
        blockSize = 1;
        preload = 0;
        showStatusBar = true;
        titleHidden = false;
        touchMode = false;
        cookiePolicy = 0;
        clearOnExit = false;
        colorScheme = 0;
        options = 0;
        nightMode = false;
        shadeLevel = 0;
        displayMode = 0;
        updateInterval = 0L;
        scanBeforeDownload = true;
        applyPalette();
    }

    // GAP(storage): device values derived from the keyboard type are not recomputed yet.
    public static void update() {
    }

    public static void setFlag(int bit) {
        options |= 1 << bit;
    }

    public static void clearFlag(int bit) {
        options &= ~(1 << bit);
    }

    public static boolean isPreloadMode0() {
        return (options & 1) != 0;
    }

    public static boolean isPreloadMode1() {
        return (options & 2) != 0;
    }

    public static int colorSchemeCount() {
        return SCHEMES.length;
    }

    // Loads scheme n into the palette and returns n, or returns -1 when there is no such scheme.
    public static int findScheme(int n) {
        if (n < 0 || n >= SCHEMES.length) {
            return -1;
        }
        int[] scheme = SCHEMES[n];
        int base = nightMode ? 0x000000 : scheme[1];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = base;
        }
        for (int i = 0; i + 1 < scheme.length; i += 2) {
            int color = scheme[i + 1];
            palette[scheme[i]] = nightMode ? 0xFFFFFF - color : color;
        }
        return n;
    }

    public static void applyPalette() {
        if (findScheme(colorScheme) < 0) {
            findScheme(0);
        }
    }

    // The theme replaces the page's own colours (night mode).
    public static boolean isGrayscale() {
        return nightMode;
    }

    // GAP(storage): the second preferences page (keys 12, 13, 29, 30, ext:bh_*) is not built yet.
    public static void setPreferenceTab(int tab) {
    }

    // GAP(storage): returns an empty page instead of the second preferences form.
    public static ImageBundle buildPreferencePage() {
        return ImageBundle.create();
    }

    // Built-in icons are blank 16x16 placeholders made in code, one per index.
    public static Image getIcon(int id) {
        if (id < 0 || id >= icons.length) {
            id = 0;
        }
        if (icons[id] == null) {
            icons[id] = Image.createImage(16, 16);
        }
        return icons[id];
    }

    // A named built-in image ("ext:li:" links), or null when there is none.
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name.startsWith("/") ? name : "/" + name);
        } catch (Exception e) {
            return null;
        }
    }
}
