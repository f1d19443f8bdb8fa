package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.squareup.picasso.PicassoProvider;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.LinkedHashMap;
import java.util.Map;

/** The course's nodes in the Realtime Database, written and read as the backend would. */
public final class CourseData {
    private CourseData() {
    }

    /** Android creates the manifest's providers at start, Robolectric does not: Picasso's, for the lesson covers. */
    public static void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelnevio.bibleoffline_pt_ra.com.squareup.picasso");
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

    /** Row i of a list, laid out on a tall screen so that every row is there. */
    public static View row(RecyclerView list, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The token Play services gave this device earlier, kept in FirebaseMessaging's own token store (there is no server here). */
    public static void deviceHasPushToken(String token) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Firebase keeps its apps in statics, which outlive the Application of earlier tests
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        com.google.firebase.FirebaseApp.initializeApp(app);
        Method getStore = FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class);
        getStore.setAccessible(true);
        Object store = getStore.invoke(null, app);
        Method save = store.getClass().getMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(store, "", app.getString(R.string.gcm_defaultSenderId), token,
                String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
    }

    /** FileProvider keeps its roots in a static cache; each Robolectric test has new app directories. */
    public static void fileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
