package unnamed;

/**
 * The cookie jar.
 */
public final class CacheManager {
    private static CacheManager instance;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /** The cookies to send to url ("" when none). */
    public static String getCookie(String url) {
        // GAP(loading): cookies are not stored
        return "";
    }

    /** Drops every cookie. */
    public void clear() {
        // GAP(loading): cookies are not stored
    }

    /** Writes the cookies to the record store. */
    public void flush() {
        // GAP(loading): cookies are not stored
    }
}
