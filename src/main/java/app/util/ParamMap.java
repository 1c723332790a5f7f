package app.util;

import java.util.HashMap;

/**
 * Small builders for request parameters and URL strings.
 */
public class ParamMap {

    /**
     * A map of the given key/value pairs, e.g. paramsOf("a", "1", "b", "2") gives {a=1, b=2}.
     */
    public static HashMap<String, String> paramsOf(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static String withPath(String base, String path) {
        return join(base, path);
    }

    public static String joinAll(String... parts) {
        return join(parts);
    }
}
