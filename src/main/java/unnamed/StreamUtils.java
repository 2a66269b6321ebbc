package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for annotation attachments.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /** Writes the stream's bytes to {@code file} (its folder is made when missing); the stream stays open. */
    public static void writeToFile(InputStream in, File file) throws IOException {
        File dir = file.getParentFile();
        // This throws only when the folder is missing and cannot be made. A path without a folder
        // part is written where it stands.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // An existing file is overwritten. If reading fails, the part already written stays on
        // disk.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // read may return fewer bytes than the buffer holds, so only n bytes are written.
                out.write(buffer, 0, n);
            }
        }
    }
}
