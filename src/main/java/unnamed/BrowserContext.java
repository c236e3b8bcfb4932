package unnamed;

/**
 * Which pages may drive browser settings, and counts of the phone requests made from pages.
 */
public final class BrowserContext {
    /** tel: / wtai requests made from pages. */
    public static int telCount = 0;
    /** sms: / smsto: requests made from pages. */
    public static int smsCount = 0;

    private BrowserContext() {
    }

    /** True for a page whose "ext:settings" links are obeyed. */
    public static boolean isTrustedUrl(String url) {
        // GAP(loading): pages of the gateway are not recognised; only the browser's own pages are trusted
        return url != null && url.startsWith("ext:");
    }
}
