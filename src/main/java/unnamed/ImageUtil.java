package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image helpers.
 */
public final class ImageUtil {
    private ImageUtil() {
    }

    /** null for a missing image or the failed-decode placeholder, else the image. */
    public static Image normalize(Image image) {
        return image == TapDetector.NO_IMAGE ? null : image;
    }
}
