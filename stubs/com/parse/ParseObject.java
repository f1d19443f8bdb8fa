// Stand-in for the Parse SDK's ParseObject (not served by the registry). There is no Parse server here: saved
// objects are kept in this process, per class name, and queries answer from them. Callbacks run on the main thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {
    static final Map<String, List<ParseObject>> saved = new HashMap<>();
    final String className;
    private final Map<String, Object> values = new HashMap<>();
    private Date updatedAt;

    public ParseObject(String className) { this.className = className; }

    public void put(String key, Object value) { values.put(key, value); }

    public Object get(String key) { return values.get(key); }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public Date getUpdatedAt() { return updatedAt; }

    public void setACL(ParseACL acl) { }

    public void saveInBackground(SaveCallback callback) {
        synchronized (saved) {
            List<ParseObject> objects = saved.computeIfAbsent(className, k -> new ArrayList<>());
            if (!objects.contains(this)) objects.add(this);
            updatedAt = new Date();
        }
        onMain(() -> callback.done(null));
    }

    static void onMain(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
