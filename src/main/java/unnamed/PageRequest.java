package unnamed;

/**
 * A request handed to the download manager (PageLoader.enqueue) when a page does not take it.
 */
public final class PageRequest {
    // GAP(loading): the contents of a queued download request
}
