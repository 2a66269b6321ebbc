package unnamed;

import java.util.List;

public final class StringUtils2 {

    private StringUtils2() {
    }

    public static String join(String separator, List<String> parts) {
        return String.join(separator, parts);
    }
}
