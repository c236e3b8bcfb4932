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

    /** True for a page whose "ext:settings" links are obeyed: the browser's own and the gateway's. */
    public static boolean isTrustedUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith("ext:") || url.startsWith("t:") || url.startsWith("http://command/")) {
            return true;
        }
        // A page the gateway itself served.
        String gateway = LoadTask.getGateway();
        return StringUtil.isNotEmpty(gateway) && url.startsWith(gateway);
    }
}
