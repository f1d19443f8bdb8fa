package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play services (which draws the map) is not on this machine, so getMapAsync never answers: the test hands
 * the map callback a GoogleMap whose delegate records what the activity adds to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapaActivityTest {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> lines = new ArrayList<>();

    /** A delegate of the given interface: records added markers and lines, answers a marker's options. */
    @SuppressWarnings("unchecked")
    private <T> T delegate(Class<T> type, Object options) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (method.getName().equals("addMarker")) markers.add((MarkerOptions) args[0]);
            if (method.getName().equals("addPolyline")) lines.add((PolylineOptions) args[0]);
            if (r == String.class) return answer(new Throwable().getStackTrace(), (MarkerOptions) options);
            if (r == boolean.class) return args != null && args.length == 1 && args[0] == proxy;
            if (r == int.class) return System.identityHashCode(proxy);
            if (r == float.class) return 0f;
            if (r.getName().endsWith("IObjectWrapper")) return ObjectWrapper.wrap(null);
            if (r.isInterface() && r != android.os.IBinder.class) return delegate(r, args == null ? null : args[0]);
            return null;
        });
    }

    /** Marker.getTitle()/getSnippet() ask the delegate through obfuscated methods: answer by the asking getter. */
    private static String answer(StackTraceElement[] stack, MarkerOptions options) {
        for (StackTraceElement e : stack) {
            if (!e.getClassName().equals(Marker.class.getName())) continue;
            if (e.getMethodName().equals("getTitle")) return options.getTitle();
            if (e.getMethodName().equals("getSnippet")) return options.getSnippet();
        }
        return null;
    }

    /** Opens the screen and hands its map callback the recording map. */
    private MapaActivity start() {
        BitmapDescriptorFactory.zza(delegate(com.google.android.gms.internal.maps.zzi.class, null));
        CameraUpdateFactory.zza(delegate(ICameraUpdateFactoryDelegate.class, null));
        MapaActivity activity = Robolectric.buildActivity(MapaActivity.class).setup().get();
        activity.showTrip(new GoogleMap(delegate(IGoogleMapDelegate.class, null)));
        return activity;
    }

    @Test
    public void journeyMarkersAndLine_markerGoesToItsVerse() {
        SharedPreferences options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0);
        options.edit().putInt("mapa", 1).commit();
        MapaActivity activity = start();

        String[] stops = activity.getResources().getStringArray(R.array.Paulo2);
        assertEquals(stops.length, markers.size());
        assertEquals("Antioquia da Síria", markers.get(0).getTitle());
        assertEquals("Paulo escolhe Silas e parte.;44N;15;35", markers.get(0).getSnippet());
        assertEquals(1, lines.size());
        assertEquals(stops.length, lines.get(0).getPoints().size());
        assertEquals(36.20, lines.get(0).getPoints().get(0).latitude, 0.001);

        Marker athens = activity.point[8];
        assertTrue(activity.onMarkerClick(athens));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("44N", options.getString("livro", null));
        assertEquals(17, options.getInt("cap", 0));
        assertEquals(15, options.getInt("ver", 0));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity", reader.getComponent().getClassName());
    }

    @Test
    public void nextAndPreviousJourneyWrapAround() {
        SharedPreferences options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0);
        options.edit().putInt("mapa", 3).commit();
        MapaActivity last = start();
        shadowOf(last).clickMenuItem(R.id.mapa_avancar);
        assertEquals(0, options.getInt("mapa", -1));
        assertTrue(last.isFinishing());

        MapaActivity first = start();
        shadowOf(first).clickMenuItem(R.id.mapa_voltar);
        assertEquals(3, options.getInt("mapa", -1));
    }
}
