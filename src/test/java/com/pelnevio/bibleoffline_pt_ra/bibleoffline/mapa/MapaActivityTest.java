package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import maps.RecordingMap;

@RunWith(RobolectricTestRunner.class)
public class MapaActivityTest {

    private RecordingMap map;

    /** Opens the screen and hands its map callback the recording map. */
    private MapaActivity start() {
        map = new RecordingMap(new LatLng(0, 0));
        MapaActivity activity = Robolectric.buildActivity(MapaActivity.class).setup().get();
        activity.showTrip(map.map);
        return activity;
    }

    @Test
    public void journeyMarkersAndLine_markerGoesToItsVerse() {
        SharedPreferences options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0);
        options.edit().putInt("mapa", 1).commit();
        MapaActivity activity = start();

        String[] stops = activity.getResources().getStringArray(R.array.Paulo2);
        assertEquals(stops.length, map.markers.size());
        assertEquals("Antioquia da Síria", map.markers.get(0).getTitle());
        assertEquals("Paulo escolhe Silas e parte.;44N;15;35", map.markers.get(0).getSnippet());
        assertEquals(1, map.lines.size());
        assertEquals(stops.length, map.lines.get(0).getPoints().size());
        assertEquals(36.20, map.lines.get(0).getPoints().get(0).latitude, 0.001);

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
