package unnamed;

/**
 * Device profile and memory. Runtime feature bits are set by the start-up code: 1 = pointer
 * events, 3 = at most two alpha levels, 15 = no alpha effects, 18 = touch reload done (lock),
 * 29 = memory warning shown.
 */
public final class Platform {
    private static Platform instance;
    private static int features;

    public static Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    public final void setFeature(int bit) {
        features |= 1 << bit;
    }

    private static boolean hasFeature(int bit) {
        return (features & (1 << bit)) != 0;
    }

    // Device limit by id; only 25 (TextBox capacity) is used.
    public final int getProperty(int id) {
        return 1024;
    }

    // Clamps a requested TextBox capacity to the device maximum.
    public final int clampTextSize(int size) {
        return size > 5000 ? 5000 : size;
    }

    // True when less than the given number of bytes is free.
    public static boolean isShort(int bytes) {
        return Runtime.getRuntime().freeMemory() < bytes;
    }

    public static boolean isLowMemory() {
        return Runtime.getRuntime().totalMemory() < 1048576L || Runtime.getRuntime().freeMemory() < 262144L;
    }

    public static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long usedBytes() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static boolean isWarningShown() {
        return hasFeature(29);
    }

    // Locked while a touch release is handled: from DeviceInfo.ready = false until DeviceInfo.reload sets it again.
    public static boolean isLocked() {
        return !DeviceInfo.ready;
    }

    public static boolean useFullScreen() {
        return true;
    }

    public static boolean isLowEnd() {
        return Runtime.getRuntime().totalMemory() < 1048576L;
    }

    public static boolean hasFastGraphics() {
        return true;
    }

    public static boolean supportsAlpha() {
        return !hasFeature(3) && !hasFeature(15);
    }

    public static boolean supportsAlphaDraw() {
        return !hasFeature(15);
    }

    public static boolean isSmallScreen() {
        BrowserScreen screen = BrowserScreen.getInstance();
        return screen != null && screen.getWidth() <= 128;
    }

    public static boolean isCompactScreen() {
        BrowserScreen screen = BrowserScreen.getInstance();
        return screen != null && screen.getHeight() <= 160;
    }

    public static boolean isTouchDevice() {
        return hasFeature(1);
    }

    public static boolean isTouchEnabled() {
        return hasFeature(1) && DeviceInfo.touchMode;
    }

    public static boolean hasLimitedKeys() {
        return false;
    }

    // The on-canvas input dialog is offered on touch devices.
    public static boolean hasInputDialog() {
        return isTouchDevice();
    }

    // The start-up background load runs when it has work: a home page to open (action 9) or an
    // automatic update check.
    public static boolean autoStart() {
        return StringUtil.isNotEmpty(UrlPrefixes.defaultUrl) || DeviceInfo.updateInterval != 0L;
    }

    // JSR-75 FileConnection is present (the property, or the API class when the host does not
    // pass MIDlet properties through System.getProperty).
    public static boolean hasFileAccess() {
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            return true;
        }
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // The JSR-75 well-known folder properties are present.
    public static boolean hasFileConn() {
        return System.getProperty("fileconn.dir.photos") != null || System.getProperty("fileconn.dir.graphics") != null;
    }

    // Fixed "Nand/" folders exist only on some vendor platforms.
    public static boolean hasNand() {
        return false;
    }

    // The MIDlet is trusted, so a failed listing is not a permission problem.
    public static boolean isSecured() {
        return false;
    }

    public static boolean supportsLargeBlocks() {
        return Runtime.getRuntime().totalMemory() >= 2097152L;
    }

    public static boolean needsSafeJarNames() {
        return false;
    }

    public static boolean supportsDownloadManager() {
        return hasFileAccess();
    }

    public static boolean supportsAppInstall() {
        return true;
    }

    // MIDlet.platformRequest returns true when the suite must exit before the device can serve
    // the request; that answer is honoured.
    public static boolean needsExitForRequest() {
        return true;
    }

    public static boolean isRequestAlertEnabled() {
        return false;
    }

    public static boolean isSoftKeySwapped() {
        return false;
    }
}
