package com.pelnevio.bibleoffline_pt_ra.bibleoffline;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * The app's Application class. It hands the fragments their @Inject fields (inject) and keeps one
 * Analytics tracker per kind (getTracker).
 */
public class YourApplication extends Application {

    /** The trackers the app uses: the app's own, and a global one for all apps of the publisher. */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    private static final String PROPERTY_ID = "UA-00000000-0";

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The library's FirebaseInitProvider does this where library providers are merged into the manifest
        FirebaseApp.initializeApp(this);
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return trackers.get(trackerId);
    }

    /**
     * Sets each @Inject field of target (its class and superclasses) to a new instance of the
     * field's type, made with its (Context) constructor or else its no-argument one.
     */
    public void inject(Object target) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Inject.class)) continue;
                try {
                    field.setAccessible(true);
                    field.set(target, newInstance(field.getType()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot inject " + field, e);
                }
            }
        }
    }

    private Object newInstance(Class<?> type) throws ReflectiveOperationException {
        try {
            Constructor<?> withContext = type.getDeclaredConstructor(Context.class);
            withContext.setAccessible(true);
            return withContext.newInstance(this);
        } catch (NoSuchMethodException e) {
            Constructor<?> plain = type.getDeclaredConstructor();
            plain.setAccessible(true);
            return plain.newInstance();
        }
    }
}
