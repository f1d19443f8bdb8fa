// Stand-in for GeoFire's GeoQuery (see GeoFire): a listener gets onKeyEntered for each key stored within the radius,
// then onGeoQueryReady, from one read of the GeoFire node.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private final GeoFire geoFire;
    private final GeoLocation center;
    private final double radius;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();

    GeoQuery(GeoFire geoFire, GeoLocation center, double radius) {
        this.geoFire = geoFire;
        this.center = center;
        this.radius = radius;
    }

    public void addGeoQueryEventListener(GeoQueryEventListener listener) {
        listeners.add(listener);
        geoFire.getDatabaseReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!listeners.contains(listener)) return;
                for (DataSnapshot child : snapshot.getChildren()) {
                    Map<?, ?> value = child.getValue(Map.class);
                    Object l = value == null ? null : value.get("l");
                    // the database keeps a list as a map keyed "0", "1", ... (as Firebase does)
                    if (l instanceof Map) l = Arrays.asList(((Map<?, ?>) l).get("0"), ((Map<?, ?>) l).get("1"));
                    if (!(l instanceof List) || ((List<?>) l).size() < 2 || ((List<?>) l).contains(null)) continue;
                    List<?> at = (List<?>) l;
                    GeoLocation location = new GeoLocation(((Number) at.get(0)).doubleValue(), ((Number) at.get(1)).doubleValue());
                    if (distanceKm(center, location) <= radius) listener.onKeyEntered(child.getKey(), location);
                }
                listener.onGeoQueryReady();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (listeners.contains(listener)) listener.onGeoQueryError(error);
            }
        });
    }

    /** Removes every listener: a read still pending then reports nothing. */
    public void removeAllListeners() {
        listeners.clear();
    }

    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }
}
