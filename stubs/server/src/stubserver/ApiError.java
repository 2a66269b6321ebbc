// Stand-in for the publisher's server: an error answer, {"error":"<code>"} with an HTTP status.
package stubserver;

final class ApiError extends RuntimeException {

    final int status;

    ApiError(int status, String code) {
        super(code);
        this.status = status;
    }

    static ApiError bad(String code) {
        return new ApiError(400, code);
    }

    static ApiError forbidden(String code) {
        return new ApiError(403, code);
    }

    static ApiError notFound(String code) {
        return new ApiError(404, code);
    }
}
