package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file into a bitmap.
 */
public final class ImageDecoder {

    private final String path;

    private ImageDecoder(String path) {
        this.path = path;
    }

    public static ImageDecoder from(String path) {
        return new ImageDecoder(path);
    }

    /** Null when the file is missing or not an image. */
    public Bitmap toBitmap() {
        // BitmapFactory returns null instead of throwing when the file can't be decoded. The image
        // is decoded at full size.
        return BitmapFactory.decodeFile(path);
    }
}
