package unnamed;

import java.util.Vector;

/**
 * One CSS rule: the declarations of a rule body, with the specificity of its selector and its
 * order in the page's sheets. Stylesheet keeps one per selector at the selector's node, and
 * applyRules lists the matching ones lowest first, so a later declaration wins.
 */
public final class StyleRule {

    /** Selector weight: 10000 per id, 100 per class, attribute or pseudo-class, 1 per name. */
    public int specificity;
    /** sheetId * 1000 + index of the rule in its sheet. */
    public int order;
    /** Property names, lowercase, in declaration order; values holds the value of each. */
    public Vector properties = new Vector();
    public Vector values = new Vector();

    /**
     * Reads the declarations "name: value; ..." from the token after '{' and stops at the closing
     * '}' (or the end of input), leaving it as the current token. A value is kept as its source
     * text with white space and comments reduced to single spaces; "!important" is dropped.
     * Declarations without a name, colon or value are skipped.
     */
    public final void parseBody(StringUtil tokens) {
        while (tokens.type != 125 && tokens.type != -1) {
            if (tokens.type == -2) {
                String name = tokens.value.toLowerCase();
                tokens.next(false);

                if (tokens.type == 58) {
                    tokens.next(false);

                    StringBuffer text = new StringBuffer();
                    boolean space = false;

                    while (tokens.type != 59 && tokens.type != 125 && tokens.type != -1) {
                        if (tokens.type == -14) {
                            space = text.length() > 0;
                        } else if (tokens.type == 33) {
                            // "!important" ends the value.
                            break;
                        } else if (tokens.type == 123) {
                            this.skipBlock(tokens);
                            continue;
                        } else {
                            if (space) text.append(' ');
                            text.append(tokens.text());
                            space = false;
                        }

                        tokens.next(true);
                    }

                    if (text.length() > 0) this.set(name, text.toString());
                }
            }

            // Skips to the end of the declaration.
            while (tokens.type != 59 && tokens.type != 125 && tokens.type != -1) {
                if (tokens.type == 123) {
                    this.skipBlock(tokens);
                } else {
                    tokens.next(false);
                }
            }

            if (tokens.type == 59) tokens.next(false);
        }
    }

    /** Skips a '{' ... '}' block, nested blocks included, and the token after it. */
    private void skipBlock(StringUtil tokens) {
        int depth = 0;

        do {
            if (tokens.type == 123) depth++;
            else if (tokens.type == 125) depth--;

            tokens.next(false);
        }
        while (depth > 0 && tokens.type != -1);
    }

    /** Copies the declarations of other into this rule; a property already set takes the new value. */
    public final void merge(StyleRule other) {
        for (int i = 0; i < other.properties.size(); i++) {
            this.set((String) other.properties.elementAt(i), (String) other.values.elementAt(i));
        }
    }

    /** Sets a property, moving it to the end so the declaration order stays the order of setting. */
    private void set(String name, String value) {
        int index = this.properties.indexOf(name);

        if (index != -1) {
            this.properties.removeElementAt(index);
            this.values.removeElementAt(index);
        }

        this.properties.addElement(name);
        this.values.addElement(value);
    }

    /**
     * Positive when this rule comes after other in the cascade: a higher specificity, or the same
     * specificity and an order not lower. A rule compared with itself gives 1, which lets
     * applyRules find a rule already listed while it scans back.
     */
    public final int compare(StyleRule other) {
        if (this.specificity != other.specificity) {
            return this.specificity > other.specificity ? 1 : -1;
        }

        return this.order >= other.order ? 1 : -1;
    }
}
