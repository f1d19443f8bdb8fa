package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.LinkedHashMap;
import java.util.Map;

/** The course's nodes in the Realtime Database, written and read as the backend would. */
public final class CourseData {
    private CourseData() {
    }

    /** url null: the default database. */
    private static FirebaseDatabase db(String url) {
        return url == null ? FirebaseDatabase.getInstance() : FirebaseDatabase.getInstance(url);
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    public static void write(String url, String path, Object value) {
        db(url).getReference(path).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Object read(String url, String path) {
        Object[] value = new Object[1];
        db(url).getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }
}
