/*
 * Turns decoded page text into calls on the page builder (ImageBundle). readHeader pulls the text
 * from the StreamReader, sniffing a charset from meta elements only when the reader has none, and
 * consumes head elements up to the first body content. parse continues from that same position,
 * tokenizing with next and dispatching tags through startTag. Open elements live on a stack whose
 * entries pair a close kind with the CSS matcher nodes for descendants and children, so closing
 * calls the matching builder method and style matching follows ancestry. Text gathers in a pending
 * buffer with white space collapsed and is handed over by flush, which each structural step calls
 * first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads an HTML page into a page model: the head (title, meta, style) in readHeader(), the body
 * in parse(), through the page builder. Each element gets the CSS of the page's style elements
 * (Stylesheet.parse, then applyRules along the element's ancestors) after the browser's own
 * defaults and before its style attribute; links and image sources are resolved against the
 * page's base URL with Stylesheet.resolveUrl.
 */
public final class PageParser {
    // Builder calls that close an element, one per open element.
    private static final int CLOSE_NONE = 0;
    /**
     * closeTop switches on these kinds to pick the builder call; a CLOSE_NONE entry pops without
     * any builder call.
     */
    private static final int CLOSE_SECTION = 1;
    private static final int CLOSE_TAG = 2;
    private static final int CLOSE_LINK = 3;
    private static final int CLOSE_ELEMENT = 4;
    private static final int CLOSE_SELECT = 5;
    private static final int CLOSE_FORM = 6;

    /**
     * Each tag set is comma-delimited with a leading and trailing comma, so indexOf("," + tag +
     * ",") matches whole names only: "b" finds ",b," but not the b inside ",br,".
     */
    private static final String VOID_TAGS = ",br,img,input,hr,meta,link,area,base,col,embed,param,source,wbr,basefont,frame,keygen,";
    private static final String BLOCK_TAGS = ",p,div,h1,h2,h3,h4,h5,h6,ul,ol,li,dl,dt,dd,blockquote,center,pre,address,fieldset,legend,header,footer,section,article,nav,aside,main,figure,figcaption,caption,body,noscript,";
    private static final String INLINE_TAGS = ",span,b,strong,i,em,u,small,big,font,code,tt,kbd,samp,var,cite,dfn,abbr,acronym,label,sub,sup,s,strike,del,ins,q,mark,";
    private static final String SKIP_TAGS = ",script,style,head,title,object,applet,iframe,frameset,map,template,svg,";
    /**
     * Six five-character sizes, h1 to h6 in order; defaultStyle cuts entry n at n*5, so h3 (n=2)
     * gives substring(10, 15), "1.2em". Every entry must stay exactly five characters long.
     */
    private static final String HEADING_SIZES = "2.0em1.5em1.2em1.0em0.9em0.8em";

    /**
     * decode maps ENTITY_NAMES[k] to ENTITY_CHARS.charAt(k), so the two must keep the same order
     * and length (25 each).
     */
    private static final String[] ENTITY_NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "laquo", "raquo", "middot", "mdash", "ndash", "hellip", "bull", "trade", "times", "deg", "euro", "yen", "pound", "lsquo", "rsquo", "ldquo", "rdquo"};
    private static final String ENTITY_CHARS = "&<>\"'\u00a0\u00a9\u00ae\u00ab\u00bb\u00b7\u2014\u2013\u2026\u2022\u2122\u00d7\u00b0\u20ac\u00a5\u00a3\u2018\u2019\u201c\u201d";

    private ImageBundle page;
    private DataInputStream input;
    private StreamReader reader;
    private LoadTask loader;

    /**
     * The whole decoded page; null until readHeader runs and again after close, which is how parse
     * tells whether the header still has to be read.
     */
    private String text;
    /**
     * Read position in text, shared by next and rawText; readHeader leaves it at the first body
     * token so parse resumes there.
     */
    private int pos;
    /**
     * One stylesheet collects the rules of every style element and linked sheet; sheets numbers
     * each addition, and hasSheet lets matching be skipped until a non-blank sheet has been added.
     */
    private Stylesheet sheet = new Stylesheet();
    private int sheets;
    private boolean hasSheet;
    // Background image address -> Integer image slot of the page (backgrounds()).
    private Hashtable backgrounds = new Hashtable();

    // Open elements: Object[]{String tag, Integer close kind, Vector descendant nodes, Vector child nodes}
    private Vector open = new Vector();
    /**
     * Index returned by addForm for the open form, or -1 outside one; inputs and selects outside a
     * form use form 0 instead.
     */
    private int form = -1;
    /**
     * Form of the open select, kept so its options and closeSelect go to that same form.
     */
    private int selectForm = -1;
    /**
     * Set by pre and by plain-text pages so addText keeps white space and flush splits on line
     * breaks; closing pre clears it.
     */
    private boolean inPre;
    // The text so far ends with white space (or is at a line start).
    private boolean spaced = true;
    /**
     * Text not yet given to the builder; flush empties it before each element opens or closes, so
     * text lands inside the right element.
     */
    private StringBuffer pending = new StringBuffer();
    /**
     * One int[]{next number, 1 for ol else 0} per open list, innermost last; li reads and
     * increments the top entry.
     */
    private Vector counters = new Vector();
    /**
     * While optionText is non-null an option is open and addText routes text into it instead of
     * the page; endOption turns it into an addOption call.
     */
    private boolean optionSelected;
    private String optionValue;
    private StringBuffer optionText;

    /** The page is built for the screen's content band; screen and window need not be kept for it. */
    public PageParser(BrowserScreen screen, BrowserWindow window, ImageBundle page, DataInputStream input, StreamReader reader) {
        this.page = page;
        this.input = input;
        this.reader = reader;
    }

    /** The fetch the page belongs to; images and style sheets of the page are fetched through it. */
    public void setLoader(LoadTask loader) {
        this.loader = loader;
    }

    /**
     * Loads the page text and consumes the head: baseUrl falls back to the page URL, and plain
     * text skips tag scanning entirely. The loop stops at the first non-blank text or the first
     * tag that is not a head tag, rewinding pos to save so parse reads that token again; end tags,
     * comments, html and head are passed over.
     */
    public void readHeader() throws IOException {
        byte[] bytes = this.reader.getBytes();
        if (this.reader.getCharset() == null) {
            this.reader.setCharset(sniffCharset(bytes));
        }
        this.text = this.reader.readText();
        this.pos = 0;
        if (this.page.baseUrl == null) {
            this.page.baseUrl = this.page.url;
        }
        // Plain text has no head; parse shows all of it as preformatted text.
        if (this.reader.isPlain()) {
            return;
        }
        while (this.pos < this.text.length()) {
            int save = this.pos;
            Object[] token = this.next();
            if (token == null) {
                break;
            }
            // Blank text between head tags is skipped, while real text means the body has begun.
            if (token[0] instanceof String) {
                if (((String) token[0]).trim().length() > 0) {
                    this.pos = save;
                    break;
                }
                continue;
            }
            String tag = (String) token[1];
            Hashtable attrs = (Hashtable) token[2];
            boolean end = token[0] == Boolean.FALSE;
            if (end || tag.equals("html") || tag.equals("head") || tag.equals("!")) {
                continue;
            }
            if (tag.equals("title")) {
                // The raw text up to </title> is decoded, its white space runs collapsed and
                // trimmed, e.g. "  A &amp;\n B " gives "A & B".
                this.page.setTitle(collapse(decode(this.rawText("title"))).trim());
            } else if (tag.equals("style")) {
                this.addSheet(this.rawText("style"));
            } else if (tag.equals("script")) {
                // Script content is read past and dropped so it never becomes body text.
                this.rawText("script");
            } else if (tag.equals("meta")) {
                // Meta elements add nothing here; a charset in one is read only by sniffCharset,
                // from the raw bytes.
                continue;
            } else if (tag.equals("base")) {
                String href = (String) attrs.get("href");
                if (StringUtil.isNotEmpty(href)) {
                    // Later links, images and forms resolve against this base; a relative href is
                    // itself resolved against the page URL.
                    this.page.baseUrl = Stylesheet.resolveUrl(this.page.url, href);
                }
            } else if (tag.equals("link")) {
                String rel = (String) attrs.get("rel");
                String href = (String) attrs.get("href");
                // Only rel values containing "stylesheet" are fetched, and the bytes the loader
                // returns are decoded as UTF-8 whatever the page charset is.
                if (rel != null && rel.toLowerCase().indexOf("stylesheet") != -1 && href != null && this.loader != null) {
                    byte[] css = this.loader.fetchResource(this.resolve(href));
                    if (css != null) {
                        this.addSheet(Utf8Decoder.decode(css));
                    }
                }
            } else {
                // The body starts here (a <body> tag or any body element); parse() reads it again.
                this.pos = save;
                break;
            }
        }
    }

    /**
     * Builds the body from pos onward. The body element is opened lazily, on the first non-blank
     * text or the first tag other than style, title, html, head or a comment, so a page without
     * <body> still gets one; a later <body> tag is ignored. At the end every open element is
     * closed innermost first, remaining text is flushed and the page completed.
     */
    public void parse() throws IOException {
        if (this.text == null) {
            this.readHeader();
        }
        this.page.openBody();
        if (this.reader.isPlain()) {
            // A plain-text page becomes one preformatted section, so its line breaks become
            // breaks.
            this.page.openSection();
            this.inPre = true;
            this.addText(this.text);
            this.flush();
            this.page.closeSection();
            this.fitToScreen();
            this.page.complete();
            return;
        }
        boolean bodyOpen = false;
        while (true) {
            Object[] token = this.next();
            if (token == null) {
                break;
            }
            if (token[0] instanceof String) {
                // Blank text before any body content is dropped instead of opening the body.
                if (!bodyOpen) {
                    if (((String) token[0]).trim().length() == 0) {
                        continue;
                    }
                    this.openElement("body", new Hashtable());
                    bodyOpen = true;
                }
                this.addText(decode((String) token[0]));
                continue;
            }
            String tag = (String) token[1];
            Hashtable attrs = (Hashtable) token[2];
            if (tag.equals("!") || tag.equals("html") || tag.equals("head")) {
                continue;
            }
            // End tags go to closeElement; </body> and </html> are ignored so the body stays open
            // for trailing content and is closed by the final loop.
            if (token[0] == Boolean.FALSE) {
                if (!tag.equals("body") && !tag.equals("html")) {
                    this.closeElement(tag);
                }
                continue;
            }
            if (tag.equals("style")) {
                this.addSheet(this.rawText("style"));
                continue;
            }
            if (tag.equals("title")) {
                String title = collapse(decode(this.rawText("title"))).trim();
                // A title inside the body is used only when the head gave none.
                if (StringUtil.isEmpty(this.page.getTitle())) {
                    this.page.setTitle(title);
                }
                continue;
            }
            if (!bodyOpen) {
                bodyOpen = true;
                if (tag.equals("body")) {
                    // A real <body> tag brings its own attributes and style; otherwise an empty
                    // attribute table is used.
                    this.openElement("body", attrs);
                    continue;
                }
                this.openElement("body", new Hashtable());
            } else if (tag.equals("body")) {
                continue;
            }
            this.startTag(tag, attrs);
        }
        // Closing whatever is still open gives each builder open call its matching close call.
        while (this.open.size() > 0) {
            this.closeTop();
        }
        this.flush();
        this.fitToScreen();
        this.page.complete();
    }

    // A page not shown yet takes the content band of the screen, so complete() lays it out and
    // an #anchor can be scrolled to before the first paint.
    private void fitToScreen() {
        // Acts only while the page has no width; the area starts at page.top and takes the rest of
        // the content height, e.g. top 20 with content height 300 gives height 280.
        if (this.page.width <= 0 && BrowserScreen.screenWidth > 0) {
            this.page.setArea((byte) this.page.top, BrowserScreen.screenWidth, BrowserScreen.contentHeight - this.page.top);
        }
    }

    /**
     * Closes the input stream, then the reader; an IOException from the stream is swallowed so the
     * reader is still closed.
     */
    public void close() {
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException e) {
        }
        this.reader.close();
        this.input = null;
        this.text = null;
    }

    /** The stored local page records named name (a Vector of PageRecord), or null. */
    // record is the search key (its name is set to name); each result is the caller's own
    // record for a stored one, released with TapDetector.releaseRecord.
    public static Vector findRecords(Vector store, String name, PageRecord record, BrowserScreen screen) {
        // record only carries the name; each result is a new PageRecord with the stored name and
        // the stored data reference, in store order.
        record.name = name;
        Vector found = null;
        for (int i = 0; store != null && i < store.size(); i++) {
            PageRecord stored = (PageRecord) store.elementAt(i);
            if (name.equals(stored.name)) {
                PageRecord result = new PageRecord();
                result.name = stored.name;
                result.data = stored.data;
                if (found == null) {
                    found = new Vector();
                }
                found.addElement(result);
            }
        }
        // null rather than an empty Vector when nothing matches or store is null.
        return found;
    }

    // ---- elements ----

    private void startTag(String tag, Hashtable attrs) {
        // A skipped element's content up to its end tag is consumed so it never shows; a void tag
        // would have no content to read.
        if (SKIP_TAGS.indexOf("," + tag + ",") != -1) {
            if (VOID_TAGS.indexOf("," + tag + ",") == -1) {
                this.rawText(tag);
            }
            return;
        }
        // A break ends the current text and counts as white space, so a following space is not
        // added at the line start.
        if (tag.equals("br")) {
            this.flush();
            this.page.addBreak();
            this.spaced = true;
            return;
        }
        // Starting one of these ends an open paragraph, so <p>a<p>b gives two paragraphs; the
        // search stops at an enclosing block other than p.
        if (tag.equals("p") || tag.equals("li") || tag.equals("dt") || tag.equals("dd")) {
            this.closeIfOpen("p", null);
        }
        if (tag.equals("li")) {
            // A new item closes the previous li of the same list but not one of an outer list,
            // since the search stops at ul or ol.
            this.closeIfOpen("li", ",ul,ol,");
        } else if (tag.equals("option")) {
            // A new option ends the previous one, since option end tags may be left out.
            this.endOption();
        } else if (tag.equals("tr")) {
            this.closeIfOpen("tr", ",table,");
        } else if (tag.equals("td") || tag.equals("th")) {
            // A new cell closes the previous td or th of the same row only; tr and table stop the
            // search.
            this.closeIfOpen("td", ",tr,table,");
            this.closeIfOpen("th", ",tr,table,");
        }
        if (tag.equals("img")) {
            this.addImage(attrs);
        } else if (tag.equals("input")) {
            this.addInput(attrs);
        } else if (tag.equals("hr")) {
            this.flush();
            this.applyStyle("hr", attrs, null);
            this.page.openTag("hr", null);
            this.page.closeTag();
            this.spaced = true;
        } else if (tag.equals("textarea")) {
            this.flush();
            // The first newline right after <textarea> is dropped, as HTML does.
            String value = decode(this.rawText("textarea"));
            if (value.startsWith("\n")) {
                value = value.substring(1);
            }
            // A textarea outside any form adds nothing, though its text is still consumed; rows
            // default to 3 and maxlength to 4096.
            if (this.form >= 0) {
                int rows = StringUtil.parseInt((String) attrs.get("rows"), 3);
                this.applyStyle(tag, attrs, null);
                this.page.addEditField(this.form, attr(attrs, "name"), null, value, attrs.get("placeholder"), (byte) 0, rows, StringUtil.parseInt((String) attrs.get("maxlength"), 4096), -1, 2, 0, false);
            }
            this.spaced = false;
        } else if (tag.equals("select")) {
            this.flush();
            this.applyStyle(tag, attrs, null);
            // A select outside a form is added to form 0.
            this.selectForm = this.form >= 0 ? this.form : 0;
            this.page.openSelect(this.selectForm, bytes(attr(attrs, "name")), bytes((String) attrs.get("id")), -1, -1, attrs.get("multiple") != null, attrs.get("disabled") != null, false);
            this.push(tag, CLOSE_SELECT, attrs);
        } else if (tag.equals("option")) {
            // The option's text gathers until endOption, where a missing value falls back to the
            // label.
            this.optionText = new StringBuffer();
            this.optionValue = (String) attrs.get("value");
            this.optionSelected = attrs.get("selected") != null;
        } else if (tag.equals("form")) {
            this.flush();
            String action = (String) attrs.get("action");
            // A missing action is resolved as "", and an empty result falls back to the page URL.
            action = this.resolve(action == null ? "" : action);
            if (StringUtil.isEmpty(action)) {
                action = this.page.url;
            }
            String enctype = (String) attrs.get("enctype");
            boolean multipart = enctype != null && enctype.toLowerCase().startsWith("multipart/");
            // The method code is 1 only for post in any letter case, otherwise 0, a missing method
            // included; multipart is 1 for any multipart/ enctype.
            this.form = this.page.addForm(bytes(action), "post".equals(attr(attrs, "method").toLowerCase()) ? 1 : 0, multipart ? 1 : 0, attrs.get("target"), attrs.get("accept-charset"));
            this.push(tag, CLOSE_FORM, attrs);
        } else if (tag.equals("a")) {
            this.openAnchor(attrs);
        } else if (tag.equals("table")) {
            this.flush();
            this.applyStyle(tag, attrs, null);
            this.page.openTable();
            this.push(tag, CLOSE_ELEMENT, attrs);
        } else if (tag.equals("tr")) {
            this.flush();
            this.applyStyle(tag, attrs, null);
            this.page.openRow();
            this.push(tag, CLOSE_ELEMENT, attrs);
        } else if (tag.equals("td") || tag.equals("th")) {
            this.flush();
            this.applyStyle(tag, attrs, tag.equals("th") ? "font-weight:bold;" : null);
            this.page.openCell();
            this.push(tag, CLOSE_ELEMENT, attrs);
            this.spaced = true;
        } else if (tag.equals("li")) {
            this.openElement(tag, attrs);
            // The top list's counter is read and then incremented. In an ol the first li reads 0
            // but the flag 1 gives "1. ", the second reads 1 and gives "2. "; an li outside any
            // list has no counter, number 0, and gets a bullet.
            int number = this.counters.size() == 0 ? 0 : ((int[]) this.counters.lastElement())[0]++;
            this.addText(number > 0 || this.counters.size() > 0 && ((int[]) this.counters.lastElement())[1] == 1 ? (number + 1) + ". " : "\u2022 ");
        } else if (tag.equals("ul") || tag.equals("ol")) {
            this.openElement(tag, attrs);
            // Each list pushes its own counter; closeTop pops it when the ul or ol closes.
            this.counters.addElement(new int[]{0, tag.equals("ol") ? 1 : 0});
        } else if (VOID_TAGS.indexOf("," + tag + ",") == -1) {
            this.openElement(tag, attrs);
        }
    }

    // A block element opens a section, an inline one a generic element; both carry their style.
    private void openElement(String tag, Hashtable attrs) {
        // Text before the element is flushed so it stays outside it.
        this.flush();
        if (tag.equals("pre")) {
            this.inPre = true;
        }
        // Any tag not listed as inline, unknown ones included, becomes a section, so only
        // INLINE_TAGS names open as generic tags.
        if (BLOCK_TAGS.indexOf("," + tag + ",") != -1 || INLINE_TAGS.indexOf("," + tag + ",") == -1) {
            this.applyStyle(tag, attrs, defaultStyle(tag, attrs));
            this.page.openSection();
            this.push(tag, CLOSE_SECTION, attrs);
            this.spaced = true;
        } else {
            this.applyStyle(tag, attrs, defaultStyle(tag, attrs));
            this.page.openTag(tag, null);
            this.push(tag, CLOSE_TAG, attrs);
        }
        // An id adds an empty named anchor right after the open, so a #id fragment can reach the
        // element.
        String id = (String) attrs.get("id");
        if (StringUtil.isNotEmpty(id)) {
            this.page.openTag("a", id);
            this.page.closeTag();
        }
    }

    private void openAnchor(Hashtable attrs) {
        this.flush();
        String name = (String) attrs.get("name");
        if (StringUtil.isEmpty(name)) {
            name = (String) attrs.get("id");
        }
        if (StringUtil.isNotEmpty(name)) {
            // A named anchor (tag 27) that #fragment addresses scroll to.
            this.page.openTag("a", name);
            this.page.closeTag();
        }
        String href = (String) attrs.get("href");
        // An a without href still gets a stack entry with CLOSE_NONE, so its end tag pops it
        // without a builder call; push still matches rules when a sheet exists.
        if (href == null) {
            this.push("a", CLOSE_NONE, attrs);
            return;
        }
        href = href.trim();
        // Fragment-only links stay as written for in-page scrolling; others resolve against the
        // base. The link style comes first, so sheet rules and the style attribute are appended
        // after it.
        String target = href.startsWith("#") ? href : this.resolve(href);
        this.applyStyle("a", attrs, ImageBundle.linkStyle + "text-decoration:underline;");
        this.page.openLink(target, attrs.get("target"));
        this.push("a", CLOSE_LINK, attrs);
    }

    private void addImage(Hashtable attrs) {
        this.flush();
        String src = (String) attrs.get("src");
        String alt = (String) attrs.get("alt");
        StringBuffer size = new StringBuffer();
        // width and height attributes become px defaults ahead of sheet rules and the style
        // attribute, and only values above zero are written, e.g. width 40 alone gives
        // "width:40px;".
        int w = StringUtil.parseInt((String) attrs.get("width"), -1);
        int h = StringUtil.parseInt((String) attrs.get("height"), -1);
        if (w > 0) {
            size.append("width:").append(w).append("px;");
        }
        if (h > 0) {
            size.append("height:").append(h).append("px;");
        }
        byte[] data = null;
        String address = null;
        if (StringUtil.isNotEmpty(src)) {
            address = this.resolve(src.trim());
            // Image data is fetched right away through the loader, but not in text-only mode;
            // addImage then gets the address with null data.
            if (this.loader != null && !this.page.isTextOnly()) {
                data = this.loader.fetchResource(address);
            }
        }
        this.applyStyle("img", attrs, size.toString());
        this.page.openTag("img", alt);
        // An img without src is added with an empty address.
        this.page.addImage(bytes(address == null ? "" : address), alt, data);
        this.page.closeTag();
        this.spaced = false;
    }

    private void addInput(Hashtable attrs) {
        this.flush();
        String type = attr(attrs, "type").toLowerCase();
        String name = attr(attrs, "name");
        String value = (String) attrs.get("value");
        // Controls outside a form go to form 0.
        int form = this.form >= 0 ? this.form : 0;
        boolean disabled = attrs.get("disabled") != null;
        // Hidden fields get no style and leave the spacing state alone.
        if (type.equals("hidden")) {
            this.page.addHiddenField(form, name, (String) attrs.get("id"), value == null ? "" : value);
            return;
        }
        this.applyStyle("input", attrs, null);
        if (type.equals("checkbox") || type.equals("radio")) {
            // A checkbox or radio without value submits "on", and both are given an 18 by 18 size.
            this.page.addCheckbox(form, bytes(name), bytes((String) attrs.get("id")), bytes(value == null ? "on" : value), 18, 18, attrs.get("checked") != null, type.equals("radio"), disabled, false);
        } else if (type.equals("submit") || type.equals("image") || type.equals("button") || type.equals("reset")) {
            // Only submit and image types add a button; button and reset add nothing.
            if (type.equals("submit") || type.equals("image")) {
                this.page.addSubmitButton(form, name, value == null ? "Submit" : value, (byte) 0);
            }
        } else if (type.equals("file")) {
            this.page.addPathField(form, bytes(name), bytes((String) attrs.get("id")), null, null, attrs.get("accept"), -1, -1, -1, 1, 0);
        } else {
            // Every other type, unknown ones included, becomes a one-line edit field, masked only
            // for password, with maxlength defaulting to 1024.
            this.page.addEditField(form, name, null, value == null ? "" : value, attrs.get("placeholder"), (byte) 0, 1, StringUtil.parseInt((String) attrs.get("maxlength"), 1024), -1, 1, 0, type.equals("password"));
        }
        this.spaced = false;
    }

    /**
     * Does nothing while no option is open, so the calls from a new option, </option> and closing
     * select add each option once.
     */
    private void endOption() {
        if (this.optionText == null) {
            return;
        }
        String label = collapse(decode(this.optionText.toString())).trim();
        // The label is decoded, collapsed and trimmed; without a value attribute the label is also
        // the submitted value.
        this.page.addOption(this.selectForm, bytes(label), bytes(this.optionValue == null ? label : this.optionValue), null, this.optionSelected);
        this.optionText = null;
    }

    /**
     * Pushes an open element. If applyStyle just ran, its matched nodes are reused; otherwise
     * rules are matched now, for their nodes only, when a sheet exists. Without any sheet the
     * element shares its parent's descendant vector and gets empty children. matched is cleared
     * afterwards so it never carries over to the next element.
     */
    private void push(String tag, int close, Hashtable attrs) {
        Object[] parent = this.open.size() == 0 ? null : (Object[]) this.open.lastElement();
        if (this.matched == null && this.hasSheet) {
            this.matchRules(tag, attrs, null);
        }
        if (this.matched != null) {
            this.open.addElement(new Object[]{tag, new Integer(close), this.matched[0], this.matched[1]});
        } else {
            this.open.addElement(new Object[]{tag, new Integer(close), parent == null ? new Vector() : parent[2], new Vector()});
        }
        this.matched = null;
    }

    // Closes the open element named tag, unless one of the stop elements is met first.
    private void closeIfOpen(String tag, String stops) {
        for (int i = this.open.size() - 1; i >= 0; i--) {
            String name = (String) ((Object[]) this.open.elementAt(i))[0];
            if (name.equals(tag)) {
                this.closeElement(tag);
                return;
            }
            // With no stop list, any block other than p ends the search, e.g. for body, p, div
            // open, a new li leaves the outer p open.
            if (stops != null && stops.indexOf("," + name + ",") != -1 || stops == null && BLOCK_TAGS.indexOf("," + name + ",") != -1 && !name.equals("p")) {
                return;
            }
        }
    }

    /**
     * Closes tag and everything opened inside it, innermost first; an end tag with no open element
     * is ignored, so it cannot close unrelated elements.
     */
    private void closeElement(String tag) {
        // </option> only ends the option text, since options are never put on the stack.
        if (tag.equals("option")) {
            this.endOption();
            return;
        }
        if (tag.equals("p") && !this.isOpen("p")) {
            // A stray </p> is an empty paragraph.
            this.flush();
            this.page.addBreak();
            return;
        }
        if (!this.isOpen(tag)) {
            return;
        }
        while (this.open.size() > 0) {
            String name = this.closeTop();
            if (name.equals(tag)) {
                break;
            }
        }
    }

    private boolean isOpen(String tag) {
        for (int i = this.open.size() - 1; i >= 0; i--) {
            if (tag.equals(((Object[]) this.open.elementAt(i))[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pops one element, flushing its text first so the text stays inside it, then issues the
     * builder close that matches how it was opened.
     */
    private String closeTop() {
        Object[] top = (Object[]) this.open.lastElement();
        this.open.removeElementAt(this.open.size() - 1);
        String tag = (String) top[0];
        this.flush();
        // A select closing over an unfinished option adds that option before closeSelect.
        if (tag.equals("select")) {
            this.endOption();
        }
        switch (((Integer) top[1]).intValue()) {
            case CLOSE_SECTION:
                this.page.closeSection();
                this.spaced = true;
                break;
            case CLOSE_TAG:
                this.page.closeTag();
                break;
            case CLOSE_LINK:
                this.page.closeLink();
                break;
            case CLOSE_ELEMENT:
                this.page.closeElement();
                this.spaced = true;
                break;
            case CLOSE_SELECT:
                this.page.closeSelect(this.selectForm);
                break;
            case CLOSE_FORM:
                // Leaving a form sends later controls to form 0 again.
                this.form = -1;
                break;
            default:
                break;
        }
        if (tag.equals("pre")) {
            this.inPre = false;
        }
        if ((tag.equals("ul") || tag.equals("ol")) && this.counters.size() > 0) {
            this.counters.removeElementAt(this.counters.size() - 1);
        }
        return tag;
    }

    // ---- style ----

    private void addSheet(String css) {
        // Blank sheets are ignored so they never set hasSheet; sheets are named style1, style2 and
        // so on in arrival order, that number also passed along.
        if (css == null || css.trim().length() == 0) {
            return;
        }
        this.sheets++;
        this.sheet.parse("style" + this.sheets, css, this.sheets);
        this.hasSheet = true;
    }

    /**
     * Gives the next element its style: the defaults, the matching rules of the page's sheets in
     * cascade order, then the style attribute. The element's matcher nodes are left for push.
     */
    private void applyStyle(String tag, Hashtable attrs, String defaults) {
        StringBuffer css = new StringBuffer();
        if (defaults != null) {
            css.append(defaults);
        }
        // Presentational attributes come after the defaults and before sheet rules, so CSS follows
        // align, color and bgcolor; an img align is not turned into text-align.
        String align = (String) attrs.get("align");
        if (align != null && !tag.equals("img")) {
            css.append("text-align:").append(align.toLowerCase()).append(';');
        }
        String color = (String) attrs.get("color");
        if (color != null) {
            css.append("color:").append(color).append(';');
        }
        String bg = (String) attrs.get("bgcolor");
        if (bg != null) {
            css.append("background-color:").append(bg).append(';');
        }
        // Reset first so push cannot reuse nodes from an earlier element when no sheet exists.
        this.matched = null;
        if (this.hasSheet) {
            Vector styles = new Vector();
            this.matchRules(tag, attrs, styles);
            for (int i = 0; i < styles.size(); i++) {
                StyleRule rule = (StyleRule) styles.elementAt(i);
                for (int j = 0; j < rule.properties.size(); j++) {
                    css.append(rule.properties.elementAt(j)).append(':').append(rule.values.elementAt(j)).append(';');
                }
            }
        }
        String inline = (String) attrs.get("style");
        if (inline != null && inline.trim().length() > 0) {
            // The style attribute goes last, with a ';' added when missing so later text cannot
            // merge into its last value.
            css.append(inline.trim());
            if (!inline.trim().endsWith(";")) {
                css.append(';');
            }
        }
        // setStyle is called only when some CSS was gathered, with each url(...) swapped for a
        // slot number.
        if (css.length() > 0) {
            this.page.setStyle(this.backgrounds(css.toString()));
        }
    }

    // Each url(...) of css becomes url(N), N the page's image slot for that address, which
    // StyleTable keeps as the background image (attribute 51). The data is fetched once per
    // address, and not while Images is Off.
    private String backgrounds(String css) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        int end;
        // E.g. "color:red;background:url('a.png')" becomes "color:red;background:url(0)" when the
        // page had no image slots yet; a url( with no closing parenthesis is copied unchanged.
        while ((at = css.indexOf("url(", from)) != -1 && (end = css.indexOf(')', at)) != -1) {
            String ref = css.substring(at + 4, end).trim();
            // The first and last characters are dropped whenever the first is a quote, so a
            // matching closing quote is assumed.
            if (ref.length() > 1 && (ref.charAt(0) == '"' || ref.charAt(0) == '\'')) {
                ref = ref.substring(1, ref.length() - 1);
            }
            String address = this.resolve(ref);
            Integer slot = (Integer) this.backgrounds.get(address);
            // A new address takes imageData's size before addImageSlot as its number, and later
            // uses of the same address reuse it without fetching again.
            if (slot == null) {
                slot = new Integer(this.page.imageData.size());
                this.page.addImageSlot(this.loader == null || this.page.isTextOnly() ? null : this.loader.fetchResource(address), bytes(address));
                this.backgrounds.put(address, slot);
            }
            out.append(css.substring(from, at + 4)).append(slot).append(')');
            from = end + 1;
        }
        return out.append(css.substring(from)).toString();
    }

    // Child and descendant matcher nodes of the element being opened (used by push).
    private Vector[] matched;

    /**
     * Collects the rules for an element into styles. The candidates are the sheet's root, the
     * descendant nodes handed back for the ancestors and the child nodes of the parent.
     */
    public void matchRules(String tag, Hashtable attrs, Vector styles) {
        // Candidates are tried in order: the sheet root, the descendant nodes carried from the
        // ancestors, then the parent's child nodes. Each candidate's applyRules gets styles and
        // the two node vectors to fill for this element.
        Object[] parent = this.open.size() == 0 ? null : (Object[]) this.open.lastElement();
        Vector candidates = new Vector();
        candidates.addElement(this.sheet);
        if (parent != null) {
            Vector inherited = (Vector) parent[2];
            for (int i = 0; i < inherited.size(); i++) {
                candidates.addElement(inherited.elementAt(i));
            }
            Vector children = (Vector) parent[3];
            for (int i = 0; i < children.size(); i++) {
                candidates.addElement(children.elementAt(i));
            }
        }
        Vector childNodes = new Vector();
        Vector descendantNodes = new Vector();
        // Only an a with href is matched with the link pseudo-class.
        String pseudo = "a".equals(tag) && attrs.get("href") != null ? "link" : null;
        for (int i = 0; i < candidates.size(); i++) {
            ((Stylesheet) candidates.elementAt(i)).applyRules(tag, pseudo, attrs, styles, childNodes, descendantNodes);
        }
        // Ancestors' descendant nodes are carried down so they stay candidates at any depth, while
        // child nodes are not, so they reach one level only.
        if (parent != null) {
            Vector inherited = (Vector) parent[2];
            for (int i = 0; i < inherited.size(); i++) {
                descendantNodes.addElement(inherited.elementAt(i));
            }
        }
        this.matched = new Vector[]{descendantNodes, childNodes};
    }

    private static String defaultStyle(String tag, Hashtable attrs) {
        // hN is checked by shape, so h7 or hx fall through to the end; n is 0 for h1.
        if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            int n = tag.charAt(1) - '1';
            return "display:block;font-weight:bold;font-size:" + HEADING_SIZES.substring(n * 5, n * 5 + 5) + ";margin-top:4px;margin-bottom:4px;";
        }
        if (tag.equals("p") || tag.equals("dl") || tag.equals("blockquote")) {
            return tag.equals("blockquote") ? "display:block;margin:4px 0 4px 16px;" : "display:block;margin-top:4px;margin-bottom:4px;";
        }
        if (tag.equals("ul") || tag.equals("ol") || tag.equals("dd")) {
            return "display:block;padding-left:12px;";
        }
        if (tag.equals("center")) {
            return "display:block;text-align:center;";
        }
        if (tag.equals("b") || tag.equals("strong")) {
            return "font-weight:bold;";
        }
        if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("var") || tag.equals("dfn")) {
            return "font-style:italic;";
        }
        if (tag.equals("u") || tag.equals("ins")) {
            return "text-decoration:underline;";
        }
        if (tag.equals("s") || tag.equals("strike") || tag.equals("del")) {
            return "text-decoration:line-through;";
        }
        if (tag.equals("small") || tag.equals("sub") || tag.equals("sup")) {
            return "font-size:small;";
        }
        if (tag.equals("big")) {
            return "font-size:large;";
        }
        if (tag.equals("pre") || tag.equals("code") || tag.equals("tt") || tag.equals("kbd") || tag.equals("samp")) {
            return tag.equals("pre") ? "display:block;font-family:monospace;" : "font-family:monospace;";
        }
        if (tag.equals("font")) {
            String size = (String) attrs.get("size");
            // A missing size adds nothing; a size starting with + or parsing above 3 gives large,
            // below 3 small, else medium, e.g. "5" gives large and "2" small.
            return size == null ? null : "font-size:" + (size.startsWith("+") || StringUtil.parseInt(size, 3) > 3 ? "large" : StringUtil.parseInt(size, 3) < 3 ? "small" : "medium") + ";";
        }
        // Other block tags get display:block; every remaining tag has no defaults.
        return BLOCK_TAGS.indexOf("," + tag + ",") != -1 ? "display:block;" : null;
    }

    // ---- text ----

    private void addText(String s) {
        // Text inside an open option goes, raw, to the option label.
        if (this.optionText != null) {
            this.optionText.append(s);
            return;
        }
        // Preformatted text is kept whole; flush deals with its line breaks.
        if (this.inPre) {
            this.pending.append(s);
            return;
        }
        // Each run of white space becomes one space, and none at all where spaced is already set,
        // e.g. spaced false then "  a\n b" gives " a b".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f') {
                if (!this.spaced) {
                    this.pending.append(' ');
                    this.spaced = true;
                }
            } else {
                this.pending.append(c);
                this.spaced = false;
            }
        }
    }

    // Hands the collected text to the builder; in pre text every line break is kept.
    private void flush() {
        if (this.pending.length() == 0) {
            return;
        }
        String s = this.pending.toString();
        this.pending.setLength(0);
        if (!this.inPre) {
            // Non-breaking spaces survive collapsing in addText and become plain spaces only here.
            this.page.addText(s.replace('\u00a0', ' '));
            return;
        }
        int start = 0;
        // Each \n becomes a break and a trailing \r is dropped, e.g. "a\r\nb\n" gives text a,
        // break, text b, break; empty lines give breaks only.
        while (start <= s.length()) {
            int nl = s.indexOf('\n', start);
            String line = s.substring(start, nl == -1 ? s.length() : nl);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0) {
                this.page.addText(line);
            }
            if (nl == -1) {
                break;
            }
            this.page.addBreak();
            start = nl + 1;
        }
    }

    // ---- tokens ----

    /**
     * The next token: Object[]{String text}, or Object[]{Boolean start, String tag, Hashtable
     * attributes} (Boolean.FALSE for an end tag, tag "!" for comments and declarations); null at
     * the end.
     */
    private Object[] next() {
        String t = this.text;
        int n = t.length();
        if (this.pos >= n) {
            return null;
        }
        // Everything up to the next '<' is one text token; with no '<' left the rest of the page
        // is text.
        int lt = t.indexOf('<', this.pos);
        if (lt != this.pos) {
            int end = lt == -1 ? n : lt;
            String s = t.substring(this.pos, end);
            this.pos = end;
            return new Object[]{s};
        }
        // A comment runs to the next "-->", or to the end of the text when unclosed.
        if (t.startsWith("<!--", this.pos)) {
            int end = t.indexOf("-->", this.pos + 4);
            this.pos = end == -1 ? n : end + 3;
            return new Object[]{Boolean.TRUE, "!", null};
        }
        int p = this.pos + 1;
        // Declarations such as <!DOCTYPE ...> and <?...?> end at the first '>' and come back as
        // "!" tokens.
        if (p < n && (t.charAt(p) == '!' || t.charAt(p) == '?')) {
            int end = t.indexOf('>', p);
            this.pos = end == -1 ? n : end + 1;
            return new Object[]{Boolean.TRUE, "!", null};
        }
        boolean end = p < n && t.charAt(p) == '/';
        if (end) {
            p++;
        }
        int nameStart = p;
        while (p < n && isNameChar(t.charAt(p))) {
            p++;
        }
        if (p == nameStart) {
            // A '<' that starts no tag is text.
            this.pos++;
            return new Object[]{"<"};
        }
        // Tag and attribute names are lowercased; values keep their case.
        String tag = t.substring(nameStart, p).toLowerCase();
        Hashtable attrs = new Hashtable();
        while (p < n) {
            char c = t.charAt(p);
            if (c == '>') {
                p++;
                break;
            }
            // Slashes and white space between attributes are skipped, so <br/> and <img ... />
            // parse as plain start tags.
            if (c == '/' || c <= ' ') {
                p++;
                continue;
            }
            int an = p;
            while (p < n && t.charAt(p) > ' ' && t.charAt(p) != '=' && t.charAt(p) != '>' && t.charAt(p) != '/') {
                p++;
            }
            String name = t.substring(an, p).toLowerCase();
            while (p < n && t.charAt(p) <= ' ') {
                p++;
            }
            // An attribute without '=' gets "", which is still non-null, so checks like
            // attrs.get("selected") != null see it.
            String value = "";
            if (p < n && t.charAt(p) == '=') {
                p++;
                while (p < n && t.charAt(p) <= ' ') {
                    p++;
                }
                if (p < n && (t.charAt(p) == '"' || t.charAt(p) == '\'')) {
                    char q = t.charAt(p);
                    int close = t.indexOf(q, p + 1);
                    // An unclosed quote runs to the end of the text.
                    close = close == -1 ? n : close;
                    value = t.substring(p + 1, close);
                    p = Math.min(n, close + 1);
                } else {
                    int vs = p;
                    // An unquoted value ends only at white space or '>', so a '/' stays in it,
                    // e.g. href=a/b.
                    while (p < n && t.charAt(p) > ' ' && t.charAt(p) != '>') {
                        p++;
                    }
                    value = t.substring(vs, p);
                }
                value = decode(value);
            }
            // The first occurrence of a repeated attribute wins.
            if (name.length() > 0 && attrs.get(name) == null) {
                attrs.put(name, value);
            }
        }
        this.pos = p;
        return new Object[]{end ? Boolean.FALSE : Boolean.TRUE, tag, attrs};
    }

    private static boolean isNameChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == ':' || c == '_';
    }

    // The raw text up to the end tag of tag (script, style, title, textarea), which is consumed.
    private String rawText(String tag) {
        // The end tag is found in a lowercased copy so </STYLE> matches too.
        String lower = this.text.toLowerCase();
        int end = lower.indexOf("</" + tag, this.pos);
        String s = this.text.substring(this.pos, end == -1 ? this.text.length() : end);
        // Without an end tag the rest of the page is taken and pos moves to the end.
        if (end == -1) {
            this.pos = this.text.length();
        } else {
            int gt = this.text.indexOf('>', end);
            this.pos = gt == -1 ? this.text.length() : gt + 1;
        }
        return s;
    }

    /** Replaces character references (&amp;amp; &amp;#65; &amp;#x41; and the common names). */
    public static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp == -1) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        int i = 0;
        while (amp != -1) {
            out.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);
            // References without ';' or longer than nine characters are left as text; e.g. "&#65;"
            // and "&#x41;" give "A" and "&amp;" gives "&".
            String ref = semi == -1 || semi - amp > 10 ? null : s.substring(amp + 1, semi);
            char c = 0;
            if (ref != null && ref.startsWith("#")) {
                try {
                    // A bad number leaves c at 0, so the '&' is kept and scanning resumes just
                    // after it.
                    c = (char) (ref.startsWith("#x") || ref.startsWith("#X") ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1)));
                } catch (NumberFormatException e) {
                    c = 0;
                }
            } else if (ref != null) {
                for (int k = 0; k < ENTITY_NAMES.length; k++) {
                    if (ENTITY_NAMES[k].equals(ref)) {
                        c = ENTITY_CHARS.charAt(k);
                        break;
                    }
                }
            }
            if (c != 0) {
                out.append(c);
                i = semi + 1;
            } else {
                out.append('&');
                i = amp + 1;
            }
            amp = s.indexOf('&', i);
        }
        out.append(s.substring(i));
        return out.toString();
    }

    /**
     * Every run of spaces and control characters becomes one space; leading and trailing spaces
     * remain, so callers trim.
     */
    private static String collapse(String s) {
        StringBuffer out = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ') {
                if (!space) {
                    out.append(' ');
                }
                space = true;
            } else {
                out.append(c);
                space = false;
            }
        }
        return out.toString();
    }

    // The charset a meta element of the first bytes names, or null.
    private static String sniffCharset(byte[] bytes) {
        // Only the first 2048 bytes are read, as Latin-1 with ASCII letters lowercased, so the
        // search ignores case whatever the real encoding.
        int n = Math.min(bytes.length, 2048);
        StringBuffer head = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            char c = (char) (bytes[i] & 0xff);
            head.append(c >= 'A' && c <= 'Z' ? (char) (c + 32) : c);
        }
        String h = head.toString();
        int meta = h.indexOf("<meta");
        while (meta != -1) {
            int end = h.indexOf('>', meta);
            String tag = h.substring(meta, end == -1 ? h.length() : end);
            int at = tag.indexOf("charset=");
            if (at != -1) {
                int s = at + 8;
                // Quotes and spaces before the name are skipped and the name ends at a quote, ';',
                // space, '/' or '>', e.g. content="text/html; charset=UTF-8" gives "utf-8".
                while (s < tag.length() && (tag.charAt(s) == '"' || tag.charAt(s) == '\'' || tag.charAt(s) == ' ')) {
                    s++;
                }
                int e = s;
                while (e < tag.length() && "\"'; />".indexOf(tag.charAt(e)) == -1) {
                    e++;
                }
                if (e > s) {
                    return tag.substring(s, e);
                }
            }
            // A meta without a usable charset moves the search on to the next <meta.
            meta = h.indexOf("<meta", meta + 5);
        }
        return null;
    }

    // A link, form or image address against the base URL; the browser's own one-letter schemes
    // ("u:" and "t:" commands) stay as they are.
    private String resolve(String href) {
        if (href.startsWith("u:") || href.startsWith("t:")) {
            return href;
        }
        return Stylesheet.resolveUrl(this.page.baseUrl, href);
    }

    /**
     * A missing attribute reads as "", so callers can call toLowerCase or equals on it without a
     * null check.
     */
    private static String attr(Hashtable attrs, String name) {
        String v = (String) attrs.get(name);
        return v == null ? "" : v;
    }

    /**
     * null stays null, so optional names and ids reach the builder as null.
     */
    private static byte[] bytes(String s) {
        return s == null ? null : TapDetector.toBytes(s);
    }
}
