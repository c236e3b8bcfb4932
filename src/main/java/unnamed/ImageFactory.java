package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Translucent copies of images.
 */
public final class ImageFactory {
    private ImageFactory() {
    }

    /** A copy of image with every pixel's alpha set to alpha (0-255). */
    public static Image create(int alpha, Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int a = (alpha & 0xff) << 24;
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rgb[i] & 0xffffff | a;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
