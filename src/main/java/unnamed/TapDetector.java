package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Static helpers: font metrics by font id, text breaking, image headers and cache keys, alerts,
 * size formatting, sleeping and the touch velocity tracker.
 *
 * A font id selects a system font: bits 0-1 the size (0 medium, 1 small, 2 large), bit 2 bold,
 * bit 3 italic, bit 4 underlined.
 */
public final class TapDetector {
    /** UI font id and text font id chosen by setup. */
    public static byte uiFontId;
    public static byte textFontId;

    /** The image cached for an image that failed to decode. */
    public static Image NO_IMAGE = createPlaceholder();

    /** SMS hand-off to the sending task. */
    public static String pendingNumber;
    public static String pendingText;

    public static Object cachedScreen;
    public static Object cachedData;

    public static int velocityX;
    public static int velocityY;

    private static final int CLICK_SLOP = 8;

    private static Font[] fonts = new Font[32];

    private static int[] sampleX = new int[4];
    private static int[] sampleY = new int[4];
    private static long[] sampleTime = new long[4];
    private static int sampleCount;

    private TapDetector() {
    }

    private static Image createPlaceholder() {
        try {
            return Image.createImage(1, 1);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Picks the UI and text fonts: small ones on small screens, medium ones elsewhere. */
    public static void setup(BrowserScreen screen, boolean touch) {
        byte id = (byte) (Platform.isSmallScreen() ? 1 : 0);
        uiFontId = id;
        textFontId = id;
        reset();
    }

    /** Drops the cached fonts, after a settings change. */
    public static void reset() {
        fonts = new Font[32];
    }

    // ---- fonts and text ----

    public static Font getFont(byte id) {
        int key = id & 31;
        Font f = fonts[key];
        if (f == null) {
            int size = (key & 3) == 1 ? Font.SIZE_SMALL : (key & 3) == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            int style = ((key & 4) != 0 ? Font.STYLE_BOLD : 0) | ((key & 8) != 0 ? Font.STYLE_ITALIC : 0)
                    | ((key & 16) != 0 ? Font.STYLE_UNDERLINED : 0);
            try {
                f = Font.getFont(Font.FACE_SYSTEM, style, size);
            } catch (Throwable e) {
                f = Font.getDefaultFont();
            }
            fonts[key] = f;
        }
        return f;
    }

    /**
     * The font id for a text style (bit 0 bold, bit 1 italic) and a size in points: 10 or less is
     * small, 16 or more large, the rest medium.
     */
    public static byte fontFor(int style, int size) {
        int id = size <= 10 ? 1 : size >= 16 ? 2 : 0;
        if ((style & 1) != 0) {
            id |= 4;
        }
        if ((style & 2) != 0) {
            id |= 8;
        }
        return (byte) id;
    }

    public static int fontHeight(int id) {
        return getFont((byte) id).getHeight();
    }

    public static int stringWidth(int id, String text) {
        return text == null ? 0 : getFont((byte) id).stringWidth(text);
    }

    public static int charWidth(int id, char c) {
        return getFont((byte) id).charWidth(c);
    }

    /** Width of a typical character. */
    public static int charWidth(byte id) {
        return getFont(id).charWidth('W');
    }

    public static int charsWidth(int id, char[] text, int offset, int length) {
        return length <= 0 ? 0 : getFont((byte) id).charsWidth(text, offset, length);
    }

    /** The narrowest width a text line may be given: one wide character, so a line always takes one. */
    public static int minLineWidth(int id) {
        return getFont((byte) id).charWidth('W');
    }

    /**
     * Breaks text from start into a line of at most width pixels. Returns the index after the
     * last character taken, and leaves its width in state[2]; -1 when there is no text left.
     * At least one character is taken, so a caller always makes progress; a break after a space
     * is preferred.
     */
    public static int breakLine(char[] text, int start, int width, int id, int[] state) {
        if (text == null || start >= text.length) {
            return -1;
        }
        Font f = getFont((byte) id);
        int used = 0;
        int end = start;
        int lastSpace = -1;
        int widthAtSpace = 0;
        while (end < text.length) {
            int w = f.charWidth(text[end]);
            if (used + w > width && end > start) {
                break;
            }
            used += w;
            end++;
            if (text[end - 1] == ' ') {
                lastSpace = end;
                widthAtSpace = used;
            }
        }
        if (end < text.length && lastSpace > start) {
            end = lastSpace;
            used = widthAtSpace;
        }
        state[2] = used;
        return end;
    }

    /** Splits text into lines of at most width pixels. */
    public static char[][] wrapText(String text, int width, Object unused, int id) {
        char[] chars = text == null ? new char[0] : text.toCharArray();
        Vector lines = new Vector();
        int[] state = new int[3];
        int start = 0;
        int end;
        while ((end = breakLine(chars, start, width, id, state)) > start) {
            char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            start = end;
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    // ---- strings ----

    public static byte[] toBytes(String text) {
        if (text == null) {
            return new byte[0];
        }
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    public static String replace(String text, String find, String with) {
        if (text == null || find == null || find.length() == 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(find, from)) != -1) {
            out.append(text.substring(from, at)).append(with);
            from = at + find.length();
        }
        return out.append(text.substring(from)).toString();
    }

    /** 512 gives "512B", 1536 gives "1.5K", 3145728 gives "3.0M". */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String unit = "K";
        long scaled = size * 10 / 1024;
        if (scaled >= 10240) {
            unit = "M";
            scaled = scaled / 1024;
        }
        return scaled / 10 + "." + scaled % 10 + unit;
    }

    /** Keeps the dialable characters of a phone number (a "tel:" prefix is dropped). */
    public static String normalizePhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        if (number.startsWith("tel:")) {
            number = number.substring(4);
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9' || c == '+' || c == '*' || c == '#') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Reorders the columns of rows[0] and rows[1] by ascending rows[1]. */
    public static int[][] sortColumns(int[][] rows) {
        int[] keys = rows[0];
        int[] values = rows[1];
        for (int i = 1; i < values.length; i++) {
            int key = keys[i];
            int value = values[i];
            int j = i - 1;
            while (j >= 0 && values[j] > value) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
                j--;
            }
            keys[j + 1] = key;
            values[j + 1] = value;
        }
        return rows;
    }

    public static String getProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void sleep(long millis) {
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // ---- images ----

    public static Image createImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /** Cache key of an image: its bytes, index and target size; null without bytes. */
    public static Long createKey(byte[] data, int index, int width, int height) {
        if (data == null) {
            return null;
        }
        long hash = data.length;
        for (int i = 0; i < data.length; i++) {
            hash = hash * 31 + data[i];
        }
        hash = ((hash * 31 + index) * 4099 + width) * 4099 + height;
        return new Long(hash);
    }

    /** {width, height} read from a PNG, GIF, JPEG or BMP header; {0, 0} when unknown. */
    public static int[] getImageSize(byte[] data) {
        int[] size = new int[2];
        try {
            if (data == null || data.length < 10) {
                return size;
            }
            if ((data[0] & 0xff) == 0x89 && data[1] == 'P' && data.length >= 24) {
                size[0] = ImageBundle.readInt(data, 16);
                size[1] = ImageBundle.readInt(data, 20);
            } else if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
                size[0] = (data[6] & 0xff) | (data[7] & 0xff) << 8;
                size[1] = (data[8] & 0xff) | (data[9] & 0xff) << 8;
            } else if (data[0] == 'B' && data[1] == 'M' && data.length >= 26) {
                size[0] = (data[18] & 0xff) | (data[19] & 0xff) << 8;
                size[1] = Math.abs((data[22] & 0xff) | (data[23] & 0xff) << 8 | (data[24] & 0xff) << 16 | data[25] << 24);
            } else if ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
                int offset = 2;
                while (offset + 9 < data.length) {
                    if ((data[offset] & 0xff) != 0xff) {
                        break;
                    }
                    int marker = data[offset + 1] & 0xff;
                    if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                        size[1] = ImageBundle.readUnsignedShort(data, offset + 5);
                        size[0] = ImageBundle.readUnsignedShort(data, offset + 7);
                        break;
                    }
                    offset += 2 + ImageBundle.readUnsignedShort(data, offset + 2);
                }
            }
        } catch (Exception e) {
        }
        return size;
    }

    // ---- dialogs ----

    public static void showMessage(Display display, String text, Displayable next) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        alert.setTimeout(2000);
        if (next == null || next instanceof Alert) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, next);
        }
    }

    /**
     * A confirmation over the screen on show: command goes to the browser screen's commandAction
     * (with the alert as its screen), a Cancel command back to next. The alert is made current
     * without a next screen, so it follows a switch the display still has queued (MicroEmulator's
     * command menu returns to its screen that way).
     */
    public static void show(final Display display, String text, final Displayable next, int timeout, int type, final Command command) {
        Alert alert = new Alert(null, text, null, AlertType.CONFIRMATION);
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        if (command != null) {
            final Command cancel = new Command(StringTable.get(424), Command.BACK, 1);
            alert.addCommand(command);
            alert.addCommand(cancel);
            alert.setCommandListener(new CommandListener() {
                public void commandAction(Command c, Displayable d) {
                    if (c == command && BrowserScreen.getInstance() != null) {
                        BrowserScreen.getInstance().commandAction(c, d);
                    } else if (next != null) {
                        display.setCurrent(next);
                    }
                }
            });
        }
        display.setCurrent(alert);
    }

    /**
     * The address prompt: a TextBox holding url; OK loads the typed address in the active window
     * (special schemes such as tel: or sms: as such, except in mode 2), Cancel goes back.
     */
    public static void showPrompt(final Display display, String url, final BrowserScreen screen, final int mode) {
        final TextBox box = new TextBox(StringTable.get(508), url == null ? "" : url, Platform.getInstance().getProperty(25), TextField.URL);
        final Command ok = new Command(StringTable.get(422), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(StringTable.get(424), Command.BACK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(screen);
                String text = box.getString();
                if (c == ok && text != null && text.length() > 0) {
                    screen.loadUrl(text, mode != 2 && ArgumentBuilder.isSecureUrl(text) ? 1 : 0);
                }
            }
        });
        display.setCurrent(box);
    }

    /** Frees memory before a "t:ppff" load, whose page the gateway hands over whole. */
    public static void prepare() {
        Runtime.getRuntime().gc();
    }

    // Drops a found record's hold on the stored page data once the page was filled.
    public static void releaseRecord(PageRecord record) {
        if (record != null) {
            record.data = null;
        }
    }

    /** Nothing but the two references holds the cached screen and data; the caller drops them. */
    public static void releasePending(Object screen, Object data) {
    }

    // ---- velocity tracker ----

    public static void resetVelocity() {
        sampleCount = 0;
    }

    public static void addSample(int x, int y, long time) {
        if (sampleCount == sampleX.length) {
            System.arraycopy(sampleX, 1, sampleX, 0, sampleCount - 1);
            System.arraycopy(sampleY, 1, sampleY, 0, sampleCount - 1);
            System.arraycopy(sampleTime, 1, sampleTime, 0, sampleCount - 1);
            sampleCount--;
        }
        sampleX[sampleCount] = x;
        sampleY[sampleCount] = y;
        sampleTime[sampleCount] = time;
        sampleCount++;
    }

    /** Sets velocityX and velocityY (pixels per second) from the oldest to the newest sample. */
    public static void computeVelocity() {
        velocityX = 0;
        velocityY = 0;
        if (sampleCount < 2) {
            return;
        }
        long dt = sampleTime[sampleCount - 1] - sampleTime[0];
        if (dt <= 0) {
            return;
        }
        velocityX = (int) ((sampleX[sampleCount - 1] - sampleX[0]) * 1000L / dt);
        velocityY = (int) ((sampleY[sampleCount - 1] - sampleY[0]) * 1000L / dt);
    }

    /** True when the point is within 8 pixels of the down point on both axes. */
    public static boolean isClick(int x, int y, int downX, int downY) {
        return Math.abs(x - downX) <= CLICK_SLOP && Math.abs(y - downY) <= CLICK_SLOP;
    }
}
