package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Persisted settings, colour theme and built-in resources. The fields under "settings form" are
 * the values of the settings page keys ("1" ... "34"); the option bits are keys "21" and "22".
 */
public final class DeviceInfo {
    // settings form: key "1" (a change reloads the page)
    public static byte layoutMode;
    // key "2" (0 = unlimited, then 8K ... 200K)
    public static byte pageSizeLimit;
    // key "3": current level and the last non-zero level, toggled by messages 174-178
    public static byte imageLevel;
    public static byte lastImageLevel;
    // key "6"
    public static boolean fullScreen;
    // key "7" (0/1)
    public static byte rotation;
    // key "10" (1 or 2)
    public static byte historyMode;
    // key "12", key "13", "ext:bh_bt", "ext:bh_uz", "29", "30" (read by the settings save and
    // kept; the built-in settings page does not offer them)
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
    public static byte formPasswordPolicy;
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
            299, 0x7F9DB9, 300, 0x000000, 301, 0x000000, 367, 0x999999,
            // window painters: soft-key bar, title strip, progress, scroll bar, tab header, badge
            8, 0xF3F6FB, 9, 0xECF0F7, 10, 0xE4EAF2, 11, 0xDDE4EE, 12, 0x000000, 13, 0x7F9DB9, 16, 0x3E6AA3,
            17, 0x547BAA, 18, 0x698CB2, 19, 0x7F9DB9, 20, 0xFFFFFF, 21, 0x3E6AA3, 24, 0xDDE4EE, 25, 0x7F9DB9,
            28, 0xF3F6FB, 29, 0xDDE4EE, 30, 0xFFFFFF, 31, 0x7F9DB9, 32, 0x7F9DB9, 33, 0xFFFFE1, 34, 0x7F9DB9,
            35, 0x000000,
            // window tabs (selected 79, dragged 93, other 107, loading 119: 8 bands, 2 lines, frame,
            // label; the line under them at +13) and the toast (190-192)
            79, 0xFFFFFF, 80, 0xFDFEFE, 81, 0xFCFCFE, 82, 0xFAFBFD, 83, 0xF8FAFD, 84, 0xF6F9FC,
            85, 0xF5F7FC, 86, 0xF3F6FB, 87, 0xDDE4EE, 88, 0xFFFFFF, 89, 0x7F9DB9, 90, 0x000000, 92, 0x7F9DB9,
            93, 0xFFFFFF, 94, 0xFAFBFD, 95, 0xF5F7FA, 96, 0xF0F3F8, 97, 0xECF0F5, 98, 0xE7ECF3, 99, 0xE2E8F0,
            100, 0xDDE4EE, 101, 0xDDE4EE, 102, 0xFFFFFF, 103, 0x7F9DB9, 104, 0x000000, 106, 0x7F9DB9, 107, 0xF3F6FB,
            108, 0xF0F3F9, 109, 0xEDF1F7, 110, 0xEAEEF5, 111, 0xE6ECF4, 112, 0xE3E9F2, 113, 0xE0E7F0, 114, 0xDDE4EE,
            115, 0xDDE4EE, 116, 0xFFFFFF, 117, 0x7F9DB9, 118, 0x000000, 119, 0xDDE4EE, 120, 0xE0E7F0, 121, 0xE3E9F2,
            122, 0xE6ECF4, 123, 0xEAEEF5, 124, 0xEDF1F7, 125, 0xF0F3F9, 126, 0xF3F6FB, 127, 0xDDE4EE, 128, 0xFFFFFF,
            129, 0x7F9DB9, 130, 0x000000, 190, 0xFFFFE1, 191, 0xFFF9C8, 192, 0xFFF3B0},
        {3, 0xF4F8EE, 131, 0xD8E6C8, 133, 0xFFFFFF, 134, 0x7A9A5A, 139, 0x7A9A5A, 140, 0x000000,
            141, 0x1A1A1A, 142, 0x1B6E1B, 146, 0x1A1A1A, 147, 0xFFFFFF, 148, 0x7A9A5A, 149, 0xF4F8EE,
            150, 0x1A1A1A, 194, 0x7A9A5A, 195, 0x1A1A1A, 226, 0xFFFFFF, 227, 0x7A9A5A, 232, 0xE6F0DA,
            233, 0x1A1A1A, 234, 0x1A1A1A, 235, 0x7A9A5A, 240, 0xFFFFFF, 241, 0x7A9A5A, 242, 0x1A1A1A,
            299, 0x7A9A5A, 300, 0x1A1A1A, 301, 0x1A1A1A, 367, 0x999999,
            8, 0xF4F8EE, 9, 0xEBF2E1, 10, 0xE1ECD5, 11, 0xD8E6C8, 12, 0x1A1A1A, 13, 0x7A9A5A, 16, 0x4E7A2E,
            17, 0x5D853D, 18, 0x6B8F4B, 19, 0x7A9A5A, 20, 0xFFFFFF, 21, 0x4E7A2E, 24, 0xD8E6C8, 25, 0x7A9A5A,
            28, 0xF4F8EE, 29, 0xD8E6C8, 30, 0xFFFFFF, 31, 0x7A9A5A, 32, 0x7A9A5A, 33, 0xFFFFE1, 34, 0x7A9A5A,
            35, 0x1A1A1A,
            79, 0xFFFFFF, 80, 0xFDFEFD, 81, 0xFCFDFA, 82, 0xFAFCF8, 83, 0xF9FBF5, 84, 0xF7FAF3,
            85, 0xF6F9F0, 86, 0xF4F8EE, 87, 0xD8E6C8, 88, 0xFFFFFF, 89, 0x7A9A5A, 90, 0x1A1A1A, 92, 0x7A9A5A,
            93, 0xFFFFFF, 94, 0xF9FBF7, 95, 0xF4F8EF, 96, 0xEEF4E7, 97, 0xE9F1E0, 98, 0xE3EDD8, 99, 0xDEEAD0,
            100, 0xD8E6C8, 101, 0xD8E6C8, 102, 0xFFFFFF, 103, 0x7A9A5A, 104, 0x1A1A1A, 106, 0x7A9A5A, 107, 0xF4F8EE,
            108, 0xF0F5E9, 109, 0xECF3E3, 110, 0xE8F0DE, 111, 0xE4EED8, 112, 0xE0EBD3, 113, 0xDCE9CD, 114, 0xD8E6C8,
            115, 0xD8E6C8, 116, 0xFFFFFF, 117, 0x7A9A5A, 118, 0x1A1A1A, 119, 0xD8E6C8, 120, 0xDCE9CD, 121, 0xE0EBD3,
            122, 0xE4EED8, 123, 0xE8F0DE, 124, 0xECF3E3, 125, 0xF0F5E9, 126, 0xF4F8EE, 127, 0xD8E6C8, 128, 0xFFFFFF,
            129, 0x7A9A5A, 130, 0x1A1A1A, 190, 0xFFFFE1, 191, 0xFFF9C8, 192, 0xFFF3B0}
    };

    // Built-in icons by index, made on first use.
    private static Image[] icons = new Image[128];

    static {
        reload();
    }

    // Writes every setting to the settings record store (store 0), one field each, in the order
    // reload() reads them.
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(layoutMode);
            out.writeByte(pageSizeLimit);
            out.writeByte(imageLevel);
            out.writeByte(lastImageLevel);
            out.writeBoolean(fullScreen);
            out.writeByte(rotation);
            out.writeByte(historyMode);
            out.writeByte(maxImageSize);
            out.writeByte(imageScale);
            out.writeByte(imageQuality);
            out.writeBoolean(showButtonIcons);
            out.writeByte(cacheLevel);
            out.writeBoolean(autoRotate);
            out.writeByte(userAgentMode);
            out.writeByte(sendUaHeader);
            out.writeUTF(customUserAgent == null ? "" : customUserAgent);
            out.writeUTF(customHeaders == null ? "" : customHeaders);
            out.writeByte(blockSize);
            out.writeByte(preload);
            out.writeBoolean(showStatusBar);
            out.writeBoolean(titleHidden);
            out.writeBoolean(touchMode);
            out.writeByte(formPasswordPolicy);
            out.writeBoolean(clearOnExit);
            out.writeByte(colorScheme);
            out.writeInt(options);
            out.writeBoolean(nightMode);
            out.writeByte(shadeLevel);
            out.writeByte(displayMode);
            out.writeLong(updateInterval);
            out.writeBoolean(useDownloadService);
            out.writeUTF(serviceUrl == null ? "" : serviceUrl);
            out.writeBoolean(scanBeforeDownload);
            out.writeUTF(locale == null ? "" : locale);
            out.writeByte(savedLanguage);
            out.writeBoolean(AppFlags.showKeyHint);
            out.writeBoolean(AppFlags.showNavHint);
            HistoryStore.write(HistoryStore.SETTINGS, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // Reads the settings back from store 0; with no saved record the defaults are used. The
    // saved language becomes the current one.
    public static void reload() {
        byte[] data = HistoryStore.read(HistoryStore.SETTINGS);
        restoreDefaults();
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                layoutMode = in.readByte();
                pageSizeLimit = in.readByte();
                imageLevel = in.readByte();
                lastImageLevel = in.readByte();
                fullScreen = in.readBoolean();
                rotation = in.readByte();
                historyMode = in.readByte();
                maxImageSize = in.readByte();
                imageScale = in.readByte();
                imageQuality = in.readByte();
                showButtonIcons = in.readBoolean();
                cacheLevel = in.readByte();
                autoRotate = in.readBoolean();
                userAgentMode = in.readByte();
                sendUaHeader = in.readByte();
                customUserAgent = in.readUTF();
                customHeaders = in.readUTF();
                blockSize = in.readByte();
                preload = in.readByte();
                showStatusBar = in.readBoolean();
                titleHidden = in.readBoolean();
                touchMode = in.readBoolean();
                formPasswordPolicy = in.readByte();
                clearOnExit = in.readBoolean();
                colorScheme = in.readByte();
                options = in.readInt();
                nightMode = in.readBoolean();
                shadeLevel = in.readByte();
                displayMode = in.readByte();
                updateInterval = in.readLong();
                useDownloadService = in.readBoolean();
                serviceUrl = in.readUTF();
                scanBeforeDownload = in.readBoolean();
                locale = in.readUTF();
                savedLanguage = in.readByte();
                language = savedLanguage;
                AppFlags.showKeyHint = in.readBoolean();
                AppFlags.showNavHint = in.readBoolean();
            } catch (Exception e) {
            }
        }
        applyPalette();
        ready = true;
    }

    public static void restoreDefaults() {
        layoutMode = 0;
        pageSizeLimit = 0;
        imageLevel = 1;
        lastImageLevel = 1;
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
        formPasswordPolicy = 0;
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

    // Re-derives the input values from the keyboard type (AppFlags, settings key "34") and the
    // touch setting: without a QWERTY keyboard text is typed on the soft keyboard.
    public static void update() {
        softKeyboard = AppFlags.getKeyboardType() != 1;
        touchSupport = (byte) (Platform.isTouchEnabled() ? 1 : 0);
    }

    public static void setFlag(int bit) {
        options |= 1 << bit;
    }

    public static void clearFlag(int bit) {
        options &= ~(1 << bit);
    }

    public static boolean isReadAheadNextPages() {
        return (options & 1) != 0;
    }

    public static boolean isReadAheadWebPages() {
        return (options & 2) != 0;
    }

    public static int colorSchemeCount() {
        return SCHEMES.length;
    }

    // Loads scheme n into the palette and returns n, or returns -1 when there is no such scheme.
    public static int loadScheme(int n) {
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
        if (loadScheme(colorScheme) < 0) {
            loadScheme(0);
        }
    }

    // The theme replaces the page's own colours (night mode).
    public static boolean isNightMode() {
        return nightMode;
    }

    // The theme manager page (action 6) and the scheme it has open ("ext:delete_theme:N").
    private static ImageBundle themeManagerPage;
    private static int openScheme;

    public static void setOpenScheme(int n) {
        openScheme = n < 0 || n >= SCHEMES.length ? 0 : n;
    }

    // Builds the theme manager into its page (the same page on every call): one row per colour
    // scheme, the open one ("ext:delete_theme:N") with a sample of its colours and an
    // "ext:use_theme:N" link that applies it; the scheme in use is marked.
    public static ImageBundle buildThemeManager() {
        if (themeManagerPage == null) {
            themeManagerPage = ImageBundle.create();
        }
        ImageBundle page = themeManagerPage;
        String[] names = {StringTable.get(405), StringTable.get(406)};
        page.clear();
        page.setUrl("ext:manager_theme");
        page.openBody();
        page.openSection();
        page.setTitle(StringTable.get(553));
        page.addText(StringTable.get(404));
        page.addBreak();
        for (int i = 0; i < SCHEMES.length; i++) {
            String name = i < names.length ? names[i] : String.valueOf(i + 1);
            page.openLink("ext:delete_theme:" + i, null);
            page.addText(i == colorScheme ? "* " + name : name);
            page.closeLink();
            page.addBreak();
            if (i == openScheme) {
                // The sample shows the scheme's page background (index 3) and text (index 150).
                int[] scheme = SCHEMES[i];
                int background = 0xFFFFFF;
                int text = 0;
                for (int j = 0; j + 1 < scheme.length; j += 2) {
                    if (scheme[j] == 3) {
                        background = scheme[j + 1];
                    } else if (scheme[j] == 150) {
                        text = scheme[j + 1];
                    }
                }
                page.setStyle("background-color:#" + Integer.toHexString(background) + ";color:#" + Integer.toHexString(text) + ";");
                page.addText(name);
                page.addBreak();
                page.openLink("ext:use_theme:" + i, null);
                page.addText(StringTable.get(422));
                page.closeLink();
                page.addBreak();
            }
        }
        page.closeSection();
        page.complete();
        return page;
    }

    // Built-in icons are blank 12x12 placeholders made in code, one per index (file rows leave
    // 13 pixels for their icon). The form controls get their mark drawn: 15/16 a radio button
    // off/on (a dot), 17/18 a check box off/on (a tick).
    public static Image getIcon(int id) {
        if (id < 0 || id >= icons.length) {
            id = 0;
        }
        if (icons[id] == null) {
            Image icon = Image.createImage(12, 12);
            if (id >= 15 && id <= 18) {
                Graphics g = icon.getGraphics();
                g.setColor(0x404040);
                if (id <= 16) {
                    g.drawArc(0, 0, 11, 11, 0, 360);
                    if (id == 16) {
                        g.fillArc(3, 3, 6, 6, 0, 360);
                    }
                } else {
                    g.drawRect(0, 0, 11, 11);
                    if (id == 18) {
                        g.drawLine(2, 6, 4, 9);
                        g.drawLine(3, 6, 5, 9);
                        g.drawLine(4, 9, 9, 2);
                        g.drawLine(5, 9, 9, 3);
                    }
                }
            }
            icons[id] = icon;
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
