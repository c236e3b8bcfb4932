package unnamed;

/**
 * A stored local page ("ext:lp:" pages), made by UrlPrefixes.createRecord and found by
 * PageParser.findRecords.
 */
public final class PageRecord {
}
