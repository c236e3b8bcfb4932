package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * String helpers (static), and a CSS tokenizer over one style sheet (an instance, used by
 * Stylesheet and StyleRule).
 *
 * Token types of the tokenizer: -1 end of input, -2 identifier, -3 at-keyword (value without
 * '@'), -4 quoted string (value without quotes), -5 url(...) (value is the address), -6 hash
 * (value without '#'), -7 number, percentage or dimension, -14 white space or comments, -17 "~=",
 * -18 "|=", -19 "<!--", -20 "-->". Any other character is its own token, with the character as
 * type and as value.
 */
public final class StringUtil {

    /** The type of the current token. */
    public int type;
    /** The value of the current token; null at the end of input. */
    public String value;

    private final String source;
    private final int length;
    private int position;
    private int tokenStart;

    /**
     * Starts tokenizing code and reads the first token, skipping white space. sheet names the
     * source (a URL or "style") and is not needed for the tokens.
     */
    public StringUtil(String sheet, String code) {
        this.source = code == null ? "" : code;
        this.length = this.source.length();
        this.next(false);
    }

    /** Reads the next token. White space gives a -14 token only when keepSpace is true. */
    public final void next(boolean keepSpace) {
        do {
            this.read();
        }
        while (this.type == -14 && !keepSpace);
    }

    /** The source text of the current token. */
    public final String text() {
        return this.source.substring(this.tokenStart, this.position);
    }

    private void read() {
        this.tokenStart = this.position;

        if (this.position >= this.length) {
            this.type = -1;
            this.value = null;
            return;
        }

        char c = this.source.charAt(this.position);

        if (this.isSpaceOrComment(this.position)) {
            while (this.position < this.length && this.isSpaceOrComment(this.position)) {
                if (this.source.charAt(this.position) == '/') {
                    int end = this.source.indexOf("*/", this.position + 2);
                    this.position = end == -1 ? this.length : end + 2;
                } else {
                    this.position++;
                }
            }
            this.type = -14;
            this.value = " ";
            return;
        }

        if (c == '"' || c == '\'') {
            this.position++;
            this.type = -4;
            this.value = this.readString(c);
            return;
        }

        if (this.source.startsWith("<!--", this.position)) {
            this.position += 4;
            this.setChars(-19);
            return;
        }

        if (this.source.startsWith("-->", this.position)) {
            this.position += 3;
            this.setChars(-20);
            return;
        }

        if ((c == '~' || c == '|') && this.charAt(this.position + 1) == '=') {
            this.position += 2;
            this.setChars(c == '~' ? -17 : -18);
            return;
        }

        if (c == '#' && this.isNameChar(this.position + 1)) {
            this.position++;
            this.type = -6;
            this.value = this.readName();
            return;
        }

        if (c == '@' && this.isNameStart(this.position + 1)) {
            this.position++;
            this.type = -3;
            this.value = this.readName();
            return;
        }

        if (this.isNumberStart(this.position)) {
            if (c == '+' || c == '-') this.position++;
            while (this.isDigit(this.charAt(this.position)) || this.charAt(this.position) == '.' && this.isDigit(this.charAt(this.position + 1))) {
                this.position++;
            }
            if (this.charAt(this.position) == '%') {
                this.position++;
            } else if (this.isNameStart(this.position)) {
                this.readName();
            }
            this.setChars(-7);
            return;
        }

        if (this.isNameStart(this.position)) {
            String name = this.readName();

            if (this.charAt(this.position) == '(' && "url".equals(name.toLowerCase())) {
                this.position++;
                this.type = -5;
                this.value = this.readUrl();
                return;
            }

            this.type = -2;
            this.value = name;
            return;
        }

        this.position++;
        this.type = c;
        this.value = String.valueOf(c);
    }

    private void setChars(int tokenType) {
        this.type = tokenType;
        this.value = this.source.substring(this.tokenStart, this.position);
    }

    private char charAt(int index) {
        return index < this.length ? this.source.charAt(index) : (char) 0;
    }

    private boolean isSpaceOrComment(int index) {
        char c = this.charAt(index);
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == '/' && this.charAt(index + 1) == '*';
    }

    private boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private boolean isNameChar(int index) {
        char c = this.charAt(index);
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || this.isDigit(c) || c == '-' || c == '_' || c >= 128 || c == '\\' && index + 1 < this.length;
    }

    private boolean isNameStart(int index) {
        char c = this.charAt(index);
        if (c == '-') {
            c = this.charAt(index + 1);
            return c == '-' || c != '\\' && !this.isDigit(c) && this.isNameChar(index + 1) || c == '\\' && index + 2 < this.length;
        }
        return !this.isDigit(c) && c != '-' && this.isNameChar(index);
    }

    private boolean isNumberStart(int index) {
        char c = this.charAt(index);
        if (c == '+' || c == '-') c = this.charAt(++index);
        return this.isDigit(c) || c == '.' && this.isDigit(this.charAt(index + 1));
    }

    /** Reads name characters from the position, resolving backslash escapes. */
    private String readName() {
        StringBuffer name = new StringBuffer();
        while (this.position < this.length && this.isNameChar(this.position)) {
            char c = this.source.charAt(this.position++);
            name.append(c == '\\' ? this.readEscape() : c);
        }
        return name.toString();
    }

    /** Reads the escape after a backslash: up to six hex digits and one space, or one character. */
    private char readEscape() {
        int code = 0;
        int digits = 0;
        while (digits < 6 && Character.digit(this.charAt(this.position), 16) != -1) {
            code = code * 16 + Character.digit(this.source.charAt(this.position++), 16);
            digits++;
        }
        if (digits == 0) {
            return this.source.charAt(this.position++);
        }
        if (this.charAt(this.position) == ' ') this.position++;
        return code > 0xffff ? '\ufffd' : (char) code;
    }

    /** Reads a string after its opening quote up to the closing quote or the end of the line. */
    private String readString(char quote) {
        StringBuffer text = new StringBuffer();
        while (this.position < this.length) {
            char c = this.source.charAt(this.position);
            if (c == quote) {
                this.position++;
                break;
            }
            if (c == '\n') break;
            this.position++;
            if (c == '\\' && this.position < this.length) {
                if (this.source.charAt(this.position) == '\n') {
                    this.position++;
                } else {
                    text.append(this.readEscape());
                }
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    /** Reads the address of url( after the parenthesis, through the closing parenthesis. */
    private String readUrl() {
        while (this.position < this.length && this.source.charAt(this.position) <= ' ') this.position++;
        String address;
        char c = this.charAt(this.position);
        if (c == '"' || c == '\'') {
            this.position++;
            address = this.readString(c);
        } else {
            int start = this.position;
            while (this.position < this.length && this.source.charAt(this.position) != ')') this.position++;
            address = this.source.substring(start, this.position).trim();
        }
        int close = this.source.indexOf(')', this.position);
        this.position = close == -1 ? this.length : close + 1;
        return address;
    }

    // ----------------------------------------------------------------------------------------
    // Static string helpers

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** a + b; null counts as "". */
    public static String concat(String a, String b) {
        return new StringBuffer().append(a == null ? "" : a).append(b == null ? "" : b).toString();
    }

    /** The five strings in order; null counts as "". */
    public static String concat(String a, String b, String c, String d, String e) {
        String[] parts = {a, b, c, d, e};
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) buffer.append(parts[i]);
        }
        return buffer.toString();
    }

    /** first + separator + second, for example join("t:ppff", "|", url). */
    public static String join(String first, String separator, String second) {
        return concat(concat(first, separator), second);
    }

    /** split(s, separator, false). */
    public static String[] split(String s, String separator) {
        return split(s, separator, false);
    }

    /**
     * Splits s at every separator, keeping empty fields: split("a||b", "|", false) gives "a", "",
     * "b". With unescape, each field is decoded from escape's %XX form. A null s gives null.
     */
    public static String[] split(String s, String separator, boolean unescape) {
        if (s == null) return null;
        Vector fields = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) != -1 && separator.length() > 0) {
            fields.addElement(s.substring(start, end));
            start = end + separator.length();
        }
        fields.addElement(s.substring(start));
        String[] result = new String[fields.size()];
        for (int i = 0; i < result.length; i++) {
            String field = (String) fields.elementAt(i);
            result[i] = unescape ? unescape(field) : field;
        }
        return result;
    }

    /**
     * Percent-encodes the UTF-8 bytes of every character except letters, digits and
     * - _ . ! ~ * ' ( ) /, so "a b|c" gives "a%20b%7Cc". split(.., true) reverses it.
     */
    public static String escape(String s) {
        if (s == null) return null;
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.!~*'()/".indexOf(c) != -1) {
                out.append(c);
            } else if (c < 0x80) {
                appendHex(out, c);
            } else if (c < 0x800) {
                appendHex(out, 0xc0 | (c >> 6));
                appendHex(out, 0x80 | (c & 0x3f));
            } else {
                appendHex(out, 0xe0 | (c >> 12));
                appendHex(out, 0x80 | ((c >> 6) & 0x3f));
                appendHex(out, 0x80 | (c & 0x3f));
            }
        }
        return out.toString();
    }

    private static void appendHex(StringBuffer out, int b) {
        out.append('%').append("0123456789ABCDEF".charAt((b >> 4) & 15)).append("0123456789ABCDEF".charAt(b & 15));
    }

    /** Decodes %XX sequences as UTF-8 bytes; anything else is kept as it is. */
    private static String unescape(String s) {
        if (s.indexOf('%') == -1) return s;
        StringBuffer out = new StringBuffer(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int high;
            int low;
            if (c == '%' && i + 2 < s.length()
                    && (high = Character.digit(s.charAt(i + 1), 16)) != -1 && (low = Character.digit(s.charAt(i + 2), 16)) != -1) {
                bytes.write((high << 4) | low);
                i += 3;
                continue;
            }
            if (bytes.size() > 0) {
                out.append(Utf8Decoder.decode(bytes.toByteArray()));
                bytes.reset();
            }
            out.append(c);
            i++;
        }
        if (bytes.size() > 0) out.append(Utf8Decoder.decode(bytes.toByteArray()));
        return out.toString();
    }

    /** normalize(s, 0). */
    public static String normalize(String s) {
        return normalize(s, 0);
    }

    /** s trimmed, "" for null, and cut to maxLength characters when maxLength is positive. */
    public static String normalize(String s, int maxLength) {
        if (s == null) return "";
        s = s.trim();
        return maxLength > 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /** The number in s, or defaultValue when s is not an integer. */
    public static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** s with suffix appended unless s already ends with it (ignoring case). */
    public static String appendSuffix(String s, String suffix) {
        if (s == null) return suffix;
        return s.toLowerCase().endsWith(suffix.toLowerCase()) ? s : s + suffix;
    }

    /** s on one line: every control character (line breaks, tabs) becomes a space. */
    public static String toDisplayText(String s) {
        if (s == null) return "";
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(c < ' ' ? ' ' : c);
        }
        return out.toString();
    }

    /** The index of part in s from start on, ignoring case; -1 when absent. */
    public static int indexOf(String s, String part, int start) {
        if (s == null || part == null) return -1;
        return s.toLowerCase().indexOf(part.toLowerCase(), start);
    }
}
