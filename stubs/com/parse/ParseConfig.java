// Stand-in for the Parse SDK's ParseConfig (not served by the registry). There is no Parse server here: a fetch
// fails with CONNECTION_FAILED and the current config is the one kept on this device, empty until values are put.
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseConfig {
    private static ParseConfig current = new ParseConfig(new HashMap<>());
    private final Map<String, Object> values;

    ParseConfig(Map<String, Object> values) { this.values = values; }

    public static ParseConfig getCurrentConfig() { return current; }

    public static void getInBackground(final ConfigCallback callback) {
        new Thread(() -> callback.done(null, new ParseException(ParseException.CONNECTION_FAILED, "no Parse server"))).start();
    }

    public String getString(String key, String defaultValue) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }
}
