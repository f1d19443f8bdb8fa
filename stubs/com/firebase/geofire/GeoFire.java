// Stand-in for GeoFire for Android (com.firebase:geofire-android, not served), built on the Realtime Database
// stand-in: each key's location is kept under the GeoFire node as GeoFire writes it, {"g": geohash, "l": [lat, lon]}.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private final DatabaseReference reference;

    public GeoFire(DatabaseReference reference) {
        this.reference = reference;
    }

    public DatabaseReference getDatabaseReference() {
        return reference;
    }

    public void setLocation(String key, GeoLocation location) {
        Map<String, Object> value = new HashMap<>();
        value.put("g", geohash(location, 10));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        reference.child(key).setValue(value);
    }

    public void removeLocation(String key) {
        reference.child(key).removeValue();
    }

    /** The keys within radius kilometres of center. */
    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(this, center, radius);
    }

    static String geohash(GeoLocation location, int precision) {
        double[] lat = {-90, 90}, lon = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bit = 0, ch = 0;
        while (hash.length() < precision) {
            double[] range = even ? lon : lat;
            double value = even ? location.longitude : location.latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
