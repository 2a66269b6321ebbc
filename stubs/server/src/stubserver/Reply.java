// Stand-in for the publisher's server: an answer body (JSON, or the bytes of a file).
package stubserver;

import java.nio.file.Path;

final class Reply {

    final Object json;
    final byte[] bytes;
    final Path file;
    final String contentType;

    private Reply(Object json, byte[] bytes, Path file, String contentType) {
        this.json = json;
        this.bytes = bytes;
        this.file = file;
        this.contentType = contentType;
    }

    static Reply json(Object value) {
        return new Reply(value, null, null, "application/json; charset=utf-8");
    }

    static Reply file(Path file, String contentType) {
        return new Reply(null, null, file, contentType);
    }

    static Reply bytes(byte[] bytes, String contentType) {
        return new Reply(null, bytes, null, contentType);
    }
}
