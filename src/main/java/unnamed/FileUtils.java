package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File copies for annotation attachments.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Copies {@code src} to {@code dst} (its folder is made when missing). */
    public static void copyFile(File src, File dst) throws IOException {
        // The stream is closed here even when the write fails, since copyStream leaves closing to
        // its caller.
        try (InputStream in = new FileInputStream(src)) {
            copyStream(in, dst);
        }
    }

    /** Writes the stream's bytes to {@code dst} (its folder is made when missing); the stream stays open. */
    public static void copyStream(InputStream in, File dst) throws IOException {
        StreamUtils.writeToFile(in, dst);
    }
}
