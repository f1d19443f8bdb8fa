package maps;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play services (which draws maps) is not on this machine, so a map callback never comes: tests hand the
 * screens' callbacks this GoogleMap, whose delegate records the markers and lines added to it and shows a fixed
 * area around a centre.
 */
public final class RecordingMap {

    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> lines = new ArrayList<>();
    public final GoogleMap map;
    private final LatLng center;

    public RecordingMap(LatLng center) {
        this.center = center;
        BitmapDescriptorFactory.zza(delegate(com.google.android.gms.internal.maps.zzi.class, null));
        CameraUpdateFactory.zza(delegate(ICameraUpdateFactoryDelegate.class, null));
        map = new GoogleMap(delegate(IGoogleMapDelegate.class, null));
    }

    @SuppressWarnings("unchecked")
    private <T> T delegate(Class<T> type, Object options) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (method.getName().equals("addMarker")) markers.add((MarkerOptions) args[0]);
            if (method.getName().equals("addPolyline")) lines.add((PolylineOptions) args[0]);
            if (r == String.class) return answer(new Throwable().getStackTrace(), (MarkerOptions) options);
            if (r == CameraPosition.class) return new CameraPosition(center, 12, 0, 0);
            if (r == VisibleRegion.class) {
                LatLng sw = new LatLng(center.latitude - 0.05, center.longitude - 0.05);
                LatLng ne = new LatLng(center.latitude + 0.05, center.longitude + 0.05);
                return new VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude), new LatLng(ne.latitude, sw.longitude), ne,
                        new LatLngBounds(sw, ne));
            }
            if (r == LatLng.class) return ((MarkerOptions) options).getPosition();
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
}
