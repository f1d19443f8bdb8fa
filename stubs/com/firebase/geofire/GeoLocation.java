// Stand-in for GeoFire for Android (com.firebase:geofire-android, not served; the app's two copies, geofire.* and
// geo.*, point here): a latitude/longitude pair.
package com.firebase.geofire;

public final class GeoLocation {
    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
