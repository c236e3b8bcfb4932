package unnamed;

/**
 * Files attached to a form request (request slot 11).
 */
public final class UploadData {
    public boolean hasData() {
        // GAP(loading): upload contents
        return false;
    }
}
