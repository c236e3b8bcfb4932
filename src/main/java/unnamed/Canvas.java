package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The browser's drawing surface: an lcdui Graphics plus saved states, clip stack, fonts by id and
 * the boxed text, gradient and frame primitives the painters use. Colour and font are set on
 * graphics itself, so callers may mix wrapper calls with direct graphics calls.
 */
public class Canvas {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    public Graphics graphics;
    // save(): {Font, int[]{colour, stroke, clipX, clipY, clipW, clipH}}, clip in screen coordinates
    private final Vector states = new Vector();
    // pushClip(): int[]{clipX, clipY, clipW, clipH} in screen coordinates
    private final Vector clips = new Vector();
    // begin(): int[]{translateX, translateY}
    private final Vector origins = new Vector();

    // Drops the saved states, for a new frame.
    public void reset() {
        states.removeAllElements();
        clips.removeAllElements();
        origins.removeAllElements();
    }

    // Saves colour, font, stroke style and clip.
    public void save() {
        Graphics g = graphics;
        int[] v = absoluteClip();
        states.addElement(new Object[]{g.getFont(), new int[]{g.getColor(), g.getStrokeStyle(), v[0], v[1], v[2], v[3]}});
    }

    public void restore() {
        if (states.isEmpty()) {
            return;
        }
        Object[] state = (Object[]) states.lastElement();
        states.removeElementAt(states.size() - 1);
        int[] v = (int[]) state[1];
        graphics.setFont((Font) state[0]);
        graphics.setColor(v[0]);
        graphics.setStrokeStyle(v[1]);
        setAbsoluteClip(v[2], v[3], v[4], v[5]);
    }

    public void pushClip() {
        clips.addElement(absoluteClip());
    }

    public void restoreClip() {
        if (clips.isEmpty()) {
            return;
        }
        int[] v = (int[]) clips.lastElement();
        clips.removeElementAt(clips.size() - 1);
        setAbsoluteClip(v[0], v[1], v[2], v[3]);
    }

    private int[] absoluteClip() {
        Graphics g = graphics;
        return new int[]{g.getClipX() + g.getTranslateX(), g.getClipY() + g.getTranslateY(), g.getClipWidth(), g.getClipHeight()};
    }

    private void setAbsoluteClip(int x, int y, int w, int h) {
        graphics.setClip(x - graphics.getTranslateX(), y - graphics.getTranslateY(), w, h);
    }

    // Intersects the clip with the rectangle.
    public void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public int getClipX() {
        return graphics.getClipX();
    }

    public int getClipY() {
        return graphics.getClipY();
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    // Puts the origin at (x, y) of the screen.
    public void setOrigin(int x, int y) {
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    // Starts drawing in screen coordinates (overlays: toast, tab strip, spinner) until end().
    public void begin() {
        origins.addElement(new int[]{graphics.getTranslateX(), graphics.getTranslateY()});
        setOrigin(0, 0);
    }

    public void end() {
        if (origins.isEmpty()) {
            return;
        }
        int[] o = (int[]) origins.lastElement();
        origins.removeElementAt(origins.size() - 1);
        setOrigin(o[0], o[1]);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    // Sets the font with the given font id.
    public void setFont(int fontId) {
        graphics.setFont(TapDetector.getFont((byte) fontId));
    }

    // Graphics.DOTTED draws dotted lines; every other style draws solid lines.
    public void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style == Graphics.DOTTED ? Graphics.DOTTED : Graphics.SOLID);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    // Outline of the w by h box with its four corner pixels left out.
    public void drawOutline(int x, int y, int w, int h) {
        int right = x + w - 1;
        int bottom = y + h - 1;
        graphics.drawLine(x + 1, y, right - 1, y);
        graphics.drawLine(x + 1, bottom, right - 1, bottom);
        graphics.drawLine(x, y + 1, x, bottom - 1);
        graphics.drawLine(right, y + 1, right, bottom - 1);
    }

    // Frame of the w by h box with corners of the given arc; an open frame has no bottom edge (a tab).
    public void drawFrame(int x, int y, int w, int h, int arc, boolean closed) {
        if (closed) {
            graphics.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
            return;
        }
        int r = arc >> 1;
        int right = x + w - 1;
        int bottom = y + h - 1;
        graphics.drawLine(x + r, y, right - r, y);
        graphics.drawLine(x, y + r, x, bottom);
        graphics.drawLine(right, y + r, right, bottom);
        if (r > 0) {
            graphics.drawArc(x, y, arc, arc, 90, 90);
            graphics.drawArc(right - arc, y, arc, arc, 0, 90);
        }
    }

    /**
     * Fills the box top to bottom with the count colours colors[start..start+count-1]: blended
     * between them as gradient stops, or else as count equal bands.
     */
    public void drawPattern(int[] colors, int x, int y, int w, int h, boolean blend, int start, int count) {
        if (w <= 0 || h <= 0 || count <= 0) {
            return;
        }
        Graphics g = graphics;
        int saved = g.getColor();
        if (count == 1) {
            g.setColor(colors[start]);
            g.fillRect(x, y, w, h);
        } else if (!blend) {
            for (int i = 0; i < count; i++) {
                int top = h * i / count;
                g.setColor(colors[start + i]);
                g.fillRect(x, y + top, w, h * (i + 1) / count - top);
            }
        } else {
            int steps = h > 1 ? h - 1 : 1;
            for (int row = 0; row < h; row++) {
                // Position along the stops in 1/256 steps.
                int pos = row * (count - 1) * 256 / steps;
                int i = pos >> 8;
                if (i >= count - 1) {
                    i = count - 2;
                }
                g.setColor(mix(colors[start + i], colors[start + i + 1], pos - (i << 8)));
                g.drawLine(x, y + row, x + w - 1, y + row);
            }
        }
        g.setColor(saved);
    }

    private static int mix(int a, int b, int f) {
        int r = ((a >> 16) & 255) + ((((b >> 16) & 255) - ((a >> 16) & 255)) * f >> 8);
        int gr = ((a >> 8) & 255) + ((((b >> 8) & 255) - ((a >> 8) & 255)) * f >> 8);
        int bl = (a & 255) + (((b & 255) - (a & 255)) * f >> 8);
        return (r << 16) | (gr << 8) | bl;
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor == 0 ? TOP_LEFT : anchor);
        }
    }

    // Draws the icon, then, when shaded, covers its box with the translucent shade tile.
    public void drawThemedImage(Image icon, Image shade, int x, int y, int anchor, boolean shaded) {
        if (icon == null) {
            return;
        }
        drawImage(icon, x, y, anchor);
        if (!shaded || shade == null) {
            return;
        }
        int w = icon.getWidth();
        int h = icon.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        pushClip();
        clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += shade.getHeight()) {
            for (int tx = x; tx < x + w; tx += shade.getWidth()) {
                graphics.drawImage(shade, tx, ty, TOP_LEFT);
            }
        }
        restoreClip();
    }

    public void drawChars(char[] data, int offset, int length, int x, int y) {
        if (length > 0) {
            graphics.drawChars(data, offset, length, x, y, TOP_LEFT);
        }
    }

    // One line of text in the box, clipped to it (align 1 left/top, 2 centre, 3 right/bottom).
    public void drawString(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawText(text, x, y, w, h, hAlign, vAlign, null, true, 0);
    }

    public void drawLabel(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip, int shift) {
        drawText(text, x, y, w, h, hAlign, vAlign, null, clip, shift);
    }

    /**
     * One line of text in the box: cut to the width with the ellipsis appended when it is too
     * long, aligned (1 left/top, 2 centre, 3 right/bottom), moved down by shift pixels, and clipped
     * to the box when clip is set.
     */
    public void drawText(String text, int x, int y, int w, int h, int hAlign, int vAlign, String ellipsis, boolean clip, int shift) {
        if (text == null || text.length() == 0) {
            return;
        }
        Font font = graphics.getFont();
        if (ellipsis != null && font.stringWidth(text) > w) {
            int room = w - font.stringWidth(ellipsis);
            int n = text.length();
            while (n > 0 && font.substringWidth(text, 0, n) > room) {
                n--;
            }
            text = text.substring(0, n) + ellipsis;
        }
        int tx = x;
        int width = font.stringWidth(text);
        if (hAlign == 2) {
            tx = x + (w - width) / 2;
        } else if (hAlign == 3) {
            tx = x + w - width;
        }
        int ty = y;
        if (vAlign == 2) {
            ty = y + (h - font.getHeight()) / 2;
        } else if (vAlign == 3) {
            ty = y + h - font.getHeight();
        }
        if (clip) {
            pushClip();
            clipRect(x, y, w, h);
        }
        graphics.drawString(text, tx, ty + shift, TOP_LEFT);
        if (clip) {
            restoreClip();
        }
    }

    // Text wrapped into lines of the box width (at spaces where possible, and at line breaks),
    // drawn from the top until the box height is used.
    public void drawWrappedChars(char[] text, int x, int y, int w, int h) {
        Font font = graphics.getFont();
        int lineHeight = font.getHeight();
        int start = 0;
        int bottom = y + h;
        while (start < text.length && y < bottom) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n' && font.charsWidth(text, start, end - start + 1) <= w) {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length && text[end] != '\n' && lastSpace > start) {
                end = lastSpace + 1;
            } else if (end == start && end < text.length && text[end] != '\n') {
                end++;
            }
            drawChars(text, start, end - start, x, y);
            y += lineHeight;
            start = end < text.length && text[end] == '\n' ? end + 1 : end;
        }
    }

    // A bar in the colour standing for text that is too small to draw (zoomed-out pages), filling
    // the width and the middle half of the clip's height.
    public void drawTextPlaceholder(int x, int y, int w, int color) {
        int h = getClipY() + getClipHeight() - y;
        int saved = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(x, y + (h >> 2), w, h >> 1);
        graphics.setColor(saved);
    }
}
