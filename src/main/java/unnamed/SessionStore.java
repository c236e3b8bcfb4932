package unnamed;

/**
 * The open-window session, read back by UrlPrefixes.restoreSession.
 */
public final class SessionStore {
    // GAP(storage): the session is not written to the record store yet.
    public static void save() {
    }
}
