/*
 * Checks the stylesheet parser and matcher from outside by parsing CSS text and asking which rules
 * apply to a single element. The match helper feeds one element's tag, id and class into
 * applyRules, and valueOf replays the returned rules in order so that the last rule setting a
 * property wins. The tests cover how rules are numbered across media blocks and at-rules, how
 * matching rules are ordered by specificity, and how resolveUrl joins a base address with
 * relative, root, scheme-relative and absolute references.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class StylesheetTest {

    /** Matches one element against the root node, as the document walk starts it. */
    private static Vector match(Stylesheet sheet, String tag, String id, String classes) {
        // Only the attributes passed in go into the table, so an element with no id or class gets
        // an empty table and can match tag selectors only.
        Hashtable attrs = new Hashtable();
        if (id != null) attrs.put("id", id);
        if (classes != null) attrs.put("class", classes);
        Vector styles = new Vector();
        // The matching rules are collected in styles; the two other fresh vectors are passed in
        // empty and never read back.
        sheet.applyRules(tag, null, attrs, styles, new Vector(), new Vector());
        return styles;
    }

    /** The value the cascade gives a property: the last matching rule that sets it. */
    private static String valueOf(Vector styles, String property) {
        String value = null;
        // The loop walks the rules in the order applyRules returned them and lets a later match
        // overwrite an earlier one, so that order alone decides which value wins.
        for (int i = 0; i < styles.size(); i++) {
            StyleRule rule = (StyleRule) styles.elementAt(i);
            int index = rule.properties.indexOf(property);
            if (index != -1) value = (String) rule.values.elementAt(index);
        }
        return value;
    }

    @Test
    public void parsesMediaBlocksAndGroupedSelectors() {
        Stylesheet sheet = new Stylesheet().parse("page.css",
                "H1, h2 { color: red; margin: 0 auto !important }\n"
                + "@media print { h1 { color: black } }\n"
                + "@media screen, handheld { /* kept */ h2 { font-size: 12px } }\n"
                + "@import url(\"more.css\");\n"
                + "p { background: url(a.png) no-repeat }", 2);

        Vector h1 = match(sheet, "h1", null, null);
        // The print block's h1 rule is left out, so only the grouped rule matches; its "H1"
        // selector still matches the lower-case tag.
        assertEquals(1, h1.size());
        // Order is the sheet number given to parse times 1000 plus the rule's index: sheet 2,
        // index 0 gives 2000.
        assertEquals(2000, ((StyleRule) h1.elementAt(0)).order);
        assertEquals("red", valueOf(h1, "color"));
        // The "!important" flag is removed from the stored value, leaving "0 auto".
        assertEquals("0 auto", valueOf(h1, "margin"));

        Vector h2 = match(sheet, "h2", null, null);
        assertEquals(2, h2.size());
        assertEquals("red", valueOf(h2, "color"));
        assertEquals("12px", valueOf(h2, "font-size"));
        // The h2 rule inside the screen and handheld block is the second rule, so its order is
        // 2000 + 1.
        assertEquals(2001, ((StyleRule) h2.elementAt(1)).order);

        // The @import takes index 2, so the last rule is number 3.
        Vector p = match(sheet, "p", null, null);
        assertEquals(2003, ((StyleRule) p.elementAt(0)).order);
        assertEquals("url(a.png) no-repeat", valueOf(p, "background"));
    }

    @Test
    public void skipsOtherAtRulesWhole() {
        Stylesheet sheet = new Stylesheet().parse("style",
                "@charset \"utf-8\";\nh1 { color: red }\n@font-face { font-family: x; src: url(x.ttf) }\np { margin: 0 }", 1);

        assertEquals("red", valueOf(match(sheet, "h1", null, null), "color"));
        assertNull(valueOf(match(sheet, "p", null, null), "font-family"));
    }

    @Test
    public void appliesRulesInSpecificityOrder() {
        Stylesheet sheet = new Stylesheet().parse("style",
                "#main { color: blue }\n"
                + "p.note { color: black; border: 1px solid }\n"
                + ".note { color: green; font-weight: bold }\n"
                + "p { color: red; margin: 2px }\n"
                + "div { color: gray }\n"
                + ".other { color: white }", 1);

        // The class list contains "note" twice, yet .note must be counted only once, which is why
        // exactly four rules match.
        Vector styles = match(sheet, "p", "main", "note extra note");

        assertEquals(4, styles.size());
        // Rules come back in ascending specificity: p is 1, .note is 100, p.note is 101 and #main
        // is 10000. This puts the id rule last, so its blue wins.
        int[] specificity = {1, 100, 101, 10000};
        for (int i = 0; i < specificity.length; i++) {
            assertEquals(specificity[i], ((StyleRule) styles.elementAt(i)).specificity);
        }
        assertEquals("blue", valueOf(styles, "color"));
        assertEquals("bold", valueOf(styles, "font-weight"));
        assertEquals("2px", valueOf(styles, "margin"));
        assertEquals("1px solid", valueOf(styles, "border"));
        // A span with class "other" matches only .other, which sets no margin.
        assertNull(valueOf(match(sheet, "span", null, "other"), "margin"));
    }

    @Test
    public void resolvesUrls() {
        String base = "http://example.com/dir/page.html?q=1#top";

        // A relative path replaces the last path segment of the base, and the base's query and
        // fragment are dropped.
        assertEquals("http://example.com/dir/img/a.png", Stylesheet.resolveUrl(base, "img/a.png"));
        assertEquals("http://example.com/css/b.css", Stylesheet.resolveUrl(base, "/css/b.css"));
        assertEquals("https://cdn.org/c.png", Stylesheet.resolveUrl(base, "https://cdn.org/c.png"));
        // A scheme-relative reference takes the base's http scheme.
        assertEquals("http://cdn.org/d.png", Stylesheet.resolveUrl(base, "//cdn.org/d.png"));
        // A base with no path is treated as the root, so the file goes straight after the host.
        assertEquals("http://example.com/e.png", Stylesheet.resolveUrl("http://example.com", "e.png"));
    }
}
