// Stand-in for the publisher's server: one incoming call (path parameters, query, JSON body, the caller's
// installation), as the handlers see it.
package stubserver;

import java.util.Map;

final class Call {

    final Map<String, String> params;
    final Map<String, String> query;
    final Map<String, Object> body;
    final ServerData.Installation installation;
    /** Server root URL, without "/api". */
    final String root;

    Call(Map<String, String> params, Map<String, String> query,
         Map<String, Object> body, ServerData.Installation installation, String root) {
        this.params = params;
        this.query = query;
        this.body = body;
        this.installation = installation;
        this.root = root;
    }

    long longParam(String name) {
        try {
            return Long.parseLong(params.get(name));
        } catch (NumberFormatException e) {
            throw ApiError.bad("string.is.empty");
        }
    }

    int intParam(String name) {
        return (int) longParam(name);
    }

    String text(String key) {
        String value = Json.str(body, key);
        return value == null ? "" : value.trim();
    }

    long number(String key) {
        return Json.lng(body, key, -1);
    }
}
