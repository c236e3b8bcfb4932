package unnamed;

/**
 * A stored local page ("ext:lp:" pages), made by UrlPrefixes.createRecord and found by
 * PageParser.findRecords: its name (as in "ext:lp:NAME") and the page's own records as a saved
 * page holds them (ImageBundle.write / read).
 */
public final class PageRecord {
    public String name;
    public byte[] data;
}
