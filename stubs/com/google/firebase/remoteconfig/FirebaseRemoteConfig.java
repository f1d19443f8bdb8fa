// Stand-in for Firebase Remote Config (firebase-config is not served). There is no backend: values are the defaults
// that the app sets, else those of the defaults file shipped with the app (res/xml/remote_config_defaults.xml).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
            instance.loadDefaultsFile();
        }
        return instance;
    }

    private void loadDefaultsFile() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            int id = context.getResources().getIdentifier("remote_config_defaults", "xml", context.getPackageName());
            if (id == 0) return;
            XmlResourceParser xml = context.getResources().getXml(id);
            String tag = null, key = null;
            for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlResourceParser.START_TAG) tag = xml.getName();
                else if (e == XmlResourceParser.END_TAG) tag = null;
                else if (e == XmlResourceParser.TEXT && "key".equals(tag)) key = xml.getText();
                else if (e == XmlResourceParser.TEXT && "value".equals(tag) && key != null) defaults.put(key, xml.getText());
            }
        } catch (Exception e) {
            // no defaults file: every key answers its static default
        }
    }


    public String getString(String key) {
        String v = defaults.get(key);
        return v == null ? "" : v;
    }

    public boolean getBoolean(String key) { return Boolean.parseBoolean(getString(key)); }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
