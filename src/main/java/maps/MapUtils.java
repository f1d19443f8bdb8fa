package maps;

import com.google.android.gms.maps.model.LatLng;

/** Map helpers of the churches and events maps. */
public final class MapUtils {
    private static final double EARTH_RADIUS_M = 6371000.0;

    private MapUtils() {
    }

    /** Great-circle distance between two points, in metres. */
    public static double distanceBetween(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }
}
