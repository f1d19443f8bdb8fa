package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.telnolor.EventsMapFragment;
import app.telnolor.TelnoLorFragment;
import maps.RecordingMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EventsTest.KnownAddresses.class)
public class EventsTest {

    /** The geocoder of this machine knows one address (no location service here). */
    @Implements(Geocoder.class)
    public static class KnownAddresses {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            if (!name.equals("Rua Augusta 100, São Paulo")) return Collections.emptyList();
            Address address = new Address(Locale.getDefault());
            address.setLatitude(-23.55);
            address.setLongitude(-46.65);
            return Collections.singletonList(address);
        }
    }

    private DatabaseReference db;
    private String uid;

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "x");
        idle();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db = FirebaseDatabase.getInstance().getReference();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object stored(String path) {
        return CourseData.read(null, path);
    }

    private static void type(AddEventActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens a date dialog and confirms its date, then its time. */
    private static void pickDate(AddEventActivity activity, int layout) {
        activity.findViewById(layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.okButton).performClick();
        dialog.findViewById(R.id.okButton).performClick();
    }

    private static String snackbar(AddEventActivity activity) {
        idle();
        View bar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return bar == null ? null : ((TextView) bar).getText().toString();
    }

    @Test
    public void addEvent_fieldsChecked_savedWithItsPlaceAndLocation() {
        AddEventActivity activity = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        type(activity, R.id.nome, "Culto de jovens");
        activity.findViewById(R.id.salvarButton).performClick();
        String message = snackbar(activity);
        assertTrue(message, message.startsWith("Preencha:") && message.contains("Descrição") && message.contains("Início")
                && message.contains("Término") && !message.contains("Nome do evento"));

        type(activity, R.id.desc, "Louvor e estudo");
        type(activity, R.id.igreja, "Igreja Central");
        type(activity, R.id.local, "Rua Augusta 100, São Paulo");
        pickDate(activity, R.id.dateIntent);
        pickDate(activity, R.id.dateIntent2);
        activity.findViewById(R.id.salvarButton).performClick();
        idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainIgrejasActivity.class.getName(), next.getComponent().getClassName());
        String key = activity.eventKey;
        Map<?, ?> event = (Map<?, ?>) stored("eventos/" + key);
        assertEquals("Culto de jovens", event.get("nome"));
        assertEquals("Igreja Central", event.get("place_name"));
        assertEquals("Igreja Central", event.get("place_id"));
        assertEquals(uid, event.get("uid"));
        assertEquals(true, stored("users/" + uid + "/eventos/" + key));
        assertEquals(-23.55, ((Number) stored("eventos/geofire/" + key + "/l/0")).doubleValue(), 1e-9);
        assertEquals(-46.65, ((Number) stored("eventos/geofire/" + key + "/l/1")).doubleValue(), 1e-9);
    }

    private String seedEvent(String owner) {
        String key = db.child("eventos").push().getKey();
        db.child("eventos").child(key).setValue(new app.model.EventData("Culto de jovens", "Louvor e estudo", owner,
                "Rua Augusta 100, São Paulo", 1_900_000_000_000L, 1_900_000_600_000L, "Igreja Central", "", "Igreja Central", 0));
        db.child("users").child(owner).child("eventos").child(key).setValue(true);
        idle();
        return key;
    }

    @Test
    public void ownersEventListedAndShown_sharedEditedAndDeleted() {
        String key = seedEvent(uid);
        MainIgrejasActivity list = Robolectric.buildActivity(MainIgrejasActivity.class).setup().get();
        idle();
        RecyclerView events = list.findViewById(R.id.recyclerView);
        events.measure(0, 0);
        events.layout(0, 0, 1080, 1920);
        assertEquals("Culto de jovens", ((TextView) events.getChildAt(0).findViewById(R.id.person_name)).getText().toString());
        events.getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(key, open.getStringExtra("id"));

        ShowEventActivity show = Robolectric.buildActivity(ShowEventActivity.class, open).setup().get();
        idle();
        assertEquals("Culto de jovens", ((CollapsingToolbarLayout) show.findViewById(R.id.toolbar_layout)).getTitle().toString());
        assertEquals("Igreja Central", ((TextView) show.findViewById(R.id.igreja)).getText().toString());

        show.findViewById(R.id.fab).performClick();
        Intent share = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("https://share.example/app/eventos.php?") && text.contains("&id=" + key));

        show.findViewById(R.id.editButton).performClick();
        assertEquals(key, shadowOf(show).getNextStartedActivity().getStringExtra("key"));

        show.findViewById(R.id.deleButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(stored("eventos/" + key));
        assertNull(stored("users/" + uid + "/eventos/" + key));
        assertEquals(MainIgrejasActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());

        ShowEventActivity others = Robolectric.buildActivity(ShowEventActivity.class,
                new Intent().putExtra("id", seedEvent("someone-else"))).setup().get();
        idle();
        assertEquals(View.GONE, others.findViewById(R.id.deleButton).getVisibility());
    }

    private static RecyclerView rows(Fragment fragment) {
        RecyclerView list = fragment.requireView().findViewById(R.id.rv);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void churchesAndEventsNearTheGivenLocation() {
        GeoFire churches = new GeoFire(db.child("igrejas/geofire"));
        churches.setLocation("perto", new GeoLocation(-23.551, -46.651));
        churches.setLocation("longe", new GeoLocation(-22.90, -43.20));
        db.child("igrejas/perto").setValue(Collections.singletonMap("place_name", "Igreja Central"));
        db.child("igrejas/longe").setValue(Collections.singletonMap("place_name", "Igreja do Rio"));
        String event = seedEvent("someone-else");
        new GeoFire(db.child("eventos/geofire")).setLocation(event, new GeoLocation(-23.552, -46.652));
        idle();
        Location here = new Location("gps");
        here.setLatitude(-23.55);
        here.setLongitude(-46.65);
        MainIgrejasActivity main = Robolectric.buildActivity(MainIgrejasActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);

        tabs.getTabAt(1).select();
        TelnoLorFragment near = (TelnoLorFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapa_container);
        RecordingMap map = new RecordingMap(new LatLng(-23.55, -46.65));
        near.onMapReady(map.map);
        near.onLocationChanged(here);
        // a reload before the first answer lists each church once
        near.requireView().findViewById(R.id.btnRestaurant).performClick();
        idle();
        RecyclerView list = rows(near);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Igreja Central", ((TextView) list.getChildAt(0).findViewById(R.id.person_name)).getText().toString());
        assertEquals("Igreja Central", map.markers.get(map.markers.size() - 1).getTitle());
        assertTrue(map.markers.stream().anyMatch(m -> "Current Position".equals(m.getTitle())));

        tabs.getTabAt(2).select();
        EventsMapFragment events = (EventsMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapa_container);
        RecordingMap eventsMap = new RecordingMap(new LatLng(-23.55, -46.65));
        events.onMapReady(eventsMap.map);
        events.onLocationChanged(here);
        events.requireView().findViewById(R.id.btnRestaurant).performClick();
        idle();
        list = rows(events);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(eventsMap.markers.stream().anyMatch(m -> "Current Position".equals(m.getTitle())));
        assertEquals("Culto de jovens", ((TextView) list.getChildAt(0).findViewById(R.id.person_name)).getText().toString());
        list.getChildAt(0).performClick();
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowEventActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(event, show.getStringExtra("key"));
        assertEquals("Igreja Central", show.getStringExtra("igreja"));
    }

    @Test
    public void editKeepsTheKeyAndSavesTheChange() {
        String key = seedEvent(uid);
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class, new Intent().putExtra("key", key)).setup().get();
        idle();
        EditText name = edit.findViewById(R.id.nome);
        assertEquals("Culto de jovens", name.getText().toString());
        name.setText("Culto de jovens (sábado)");
        edit.findViewById(R.id.salvarButton).performClick();
        idle();
        assertEquals("Culto de jovens (sábado)", ((Map<?, ?>) stored("eventos/" + key)).get("nome"));
        assertEquals(MainIgrejasActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }
}
