// Stand-in for the Parse SDK's ParseInstallation (not served by the registry). The installation is kept on this
// device only (no Parse server here), so a save in the background keeps it as it is.
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseInstallation {
    private static final ParseInstallation current = new ParseInstallation();
    private final Map<String, Object> values = new HashMap<>();

    public static ParseInstallation getCurrentInstallation() { return current; }

    public void put(String key, Object value) { values.put(key, value); }

    public void saveInBackground() { }
}
