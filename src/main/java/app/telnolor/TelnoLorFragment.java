/*
 * Shows churches from a Firebase GeoFire index near the map's centre, both as map markers and as a
 * scrollable list. onCreateView inflates the layout, asks for fine location, sets up Firebase
 * references and requests the map; onMapReady then builds the location client, registers camera
 * listeners and wires the list and reload button. The first location fix centres the map, runs
 * loadPlaces and stops further updates; after that, a camera that settles far enough from the last
 * centre reruns loadPlaces. loadPlaces gathers keys from a GeoFire radius query, then fetches each
 * church record and appends its list item and marker together. Callbacks from a replaced query are
 * dropped by comparing their captured query with the geoQuery field.
 */
package app.telnolor;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import utils.BibleUtils;
import com.pelnevio.bibleoffline_pt_ra.android.models.Igreja;
import app.model.EventData;
import app.model.EventListItem;
import app.model.EventLocation;

import app.bible.ui.PersonAdapter;
import maps.MapUtils;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;

public class TelnoLorFragment extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
		com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraIdleListener,
		GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, LocationListener {
	View rootView;
    private GoogleMap map;
    GoogleApiClient apiClient;
    LocationRequest locationRequest;
    Location lastLocation;
    Marker currentMarker;
    private int searchRadius = 1000;
    ImageButton restaurantButton;
	/**
	 * Keys and coordinates reported by the current GeoFire query; read only once the query reports
	 * ready.
	 */
	ArrayList<EventLocation> entries;
    private String searchType = "church";
    double currentLat;
    double currentLng;
    private DatabaseReference database;
    private DatabaseReference geoRef;
    private DatabaseReference geoRefAlt;
    /**
     * The live GeoFire query. Each listener captures its own query and returns early when this
     * field no longer points to it.
     */
    GeoQuery geoQuery;
    /**
     * Rows shown by the adapter. Each row is appended together with one marker in markers, so a
     * list position indexes the matching marker.
     */
    private List<EventListItem> listItems;
    private List<EventData> placeList;
    private List<String> placeIds;
    private List<Marker> markers;
    private RecyclerView recycler;
    PersonAdapter adapter;
	TextView emptyView;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private BackupManager backupManager;
	/**
	 * Theme mode read from the "modo" preference; 0 means the default theme.
	 */
	Integer mode;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String firstArg;
    private String secondArg;
    /**
     * Map centre at the last reload, compared against in onCameraIdle; first set by
     * onLocationChanged.
     */
    LatLng lastCenter;
    SupportMapFragment mapFragment;

    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(requireActivity());
        // This returns false for every code other than SUCCESS. The dialog appears only when
        // isUserResolvableError accepts the code.
        if (code != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(code)) {
                // Shows the platform's resolution dialog with request code 0; the method still
                // returns false right away.
                api.getErrorDialog(requireActivity(), code,0).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns a new instance of this fragment with the given arguments.
     */
    public static TelnoLorFragment newInstance(String firstArg, String secondArg) {
        TelnoLorFragment fragment = new TelnoLorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, firstArg);
        args.putString(ARG_PARAM2, secondArg);
        fragment.setArguments(args);
        return fragment;
    }



    public TelnoLorFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both argument fields stay null when the fragment was created without a Bundle.
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM1);
			secondArg = getArguments().getString(ARG_PARAM2);
        }

    }

    /**
     * The fragment is registered for both connection callbacks, so a successful connect leads to
     * onConnected, which starts location updates.
     */
    protected synchronized void buildApiClient() {
		apiClient = new GoogleApiClient.Builder(requireActivity()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		apiClient.connect();
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it starts the request with
     * code 99 and returns false at once, before the user answers.
     */
    public boolean requestLocationPermission() {
        // Ask for the permission if it has not been granted yet
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The rationale case also requests the permission directly.
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * Handles a single fix: recentres the map, reloads places and then unsubscribes, so later
     * reloads come only from camera idling or the button.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("onLocationChanged", "entered");

        lastLocation = location;
        // Removing the old marker keeps at most one position marker on the map.
        if (currentMarker != null) {
            currentMarker.remove();
        }
        currentLat = location.getLatitude();
        currentLng = location.getLongitude();

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        lastCenter= latLng;

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title("Current Position");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
		map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
		map.animateCamera(CameraUpdateFactory.zoomTo(12));
		// loadPlaces clears every marker on the map, so the position marker is added only after
		// this call; added before it, it would be wiped. The query centre is read from the camera
		// just moved to latLng.
		loadPlaces(searchType);
		currentMarker = map.addMarker(markerOptions);

        String message = String.format("latitude:%.3f longitude:%.3f", currentLat, currentLng);
        Log.d("onLocationChanged", message);

        if (apiClient != null) {
            // Stopping updates here makes location a one-shot; onResume or onConnected can request
            // it again.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            Log.d("onLocationChanged", "Removing Location Updates");
        }
        Log.d("onLocationChanged", "Exit");

    }

    /**
     * Any exception, such as requireActivity throwing when the fragment is not attached, is
     * reported as no network.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    protected void loadPlaces(String tipoProcura) {

        Log.d("onLocationChanged", "loadPlaces called");
		// Clears all markers, including the current-position marker, before the new results are
		// drawn.
		map.clear();
		// Listeners of the previous query are detached so it stops delivering results into the new
		// lists.
		if (geoQuery != null) {
			geoQuery.removeAllListeners();
			geoQuery = null;
		}
        // These lists are replaced, not cleared, on every call. Callbacks still pending from an
        // earlier query are ignored once that query has been replaced.
        entries = new ArrayList<EventLocation>();
        listItems = new ArrayList<>();
        placeList = new ArrayList<>();
        placeIds = new ArrayList<>();

        if (isNetworkAvailable()) {
			LatLng center = map.getCameraPosition().target;
            GeoFire geoFire = new GeoFire(geoRef);
            markers = new ArrayList<Marker>();
			LatLngBounds latlng = map.getProjection().getVisibleRegion().latLngBounds;
            // GeoFire takes its radius in kilometres. Half the visible diagonal divided by 1000
            // gives kilometres when distanceBetween returns metres: an 8000 diagonal gives 4,
            // while 30000 gives 15, which is clamped to 10, as is any negative value.
            double radius = MapUtils.distanceBetween(latlng.northeast, latlng.southwest) / 2000;
            if ((radius >= 10) || (radius < 0)) {
                radius = 10;
            }
            // Create a new geoQuery
            geoQuery = geoFire.queryAtLocation(new GeoLocation(center.latitude, center.longitude), radius);
            // Captured so every callback below can tell whether its query is still the current
            // one.
            final GeoQuery currentQuery = geoQuery;
			geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
				@Override
				public void onGeoQueryReady() {
					if (currentQuery != geoQuery) return;
					// A fresh adapter is built over listItems. Selecting a row moves the camera to
					// the marker at the same index; an index with no marker yet throws, and that
					// is only logged.
					adapter = new PersonAdapter(listItems, requireActivity(), new PersonAdapter.PersonSelectionListener() {
						@Override
						public void onItemSelected(View view, int position) {
							Log.v("Evento", position+"");
							try {
								Marker marker = markers.get(position);
								map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
								marker.showInfoWindow();
							} catch (Exception ex) {
								Log.v("Evento: ", ex.getMessage());
							}
						}
					});
					recycler.setAdapter(adapter);
					// Only keys gathered before the ready event are fetched; keys entering
					// afterwards are added to entries but not loaded by this query.
					for (int i = 0; i < entries.size(); i++) {
								loadChurch(i, entries.get(i).key, entries.get(i).lat, entries.get(i).lon, adapter);
					}
					// Visibility depends on the number of keys found, not on how many records
					// loaded successfully.
					if (entries.size() > 0) {
						emptyView.setVisibility(View.INVISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onKeyMoved(String key, GeoLocation location) {

				}

				@Override
				public void onKeyExited(String key) {

				}

				@Override
				public void onGeoQueryError(DatabaseError error) {
					if (currentQuery != geoQuery) return;
					Log.e("Evento", "Geo query error: " + error.getMessage());
					emptyView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onKeyEntered(String key, GeoLocation location) {
					// Stale queries are ignored so their keys do not land in the lists of a newer
					// query.
					if (currentQuery != geoQuery) return;
					EventLocation nea = new EventLocation();
					nea.key = key;
					nea.lat = location.latitude;
					nea.lon = location.longitude;
					entries.add(nea);
				}

				// Reads igrejas/<key> once; each result appends a row, a place entry, an id and a
				// marker in the same step, keeping all four lists aligned.
				public void loadChurch(final int i, final String key, final double lat, final double lon, final PersonAdapter adapter) {
					database
							.child("igrejas")
							.child(key)
							.addListenerForSingleValueEvent(new ValueEventListener() {
								@Override
								public void onCancelled(DatabaseError error) {

								}

								@Override
								public void onDataChange(DataSnapshot dataSnapshot) {
									if (currentQuery != geoQuery) return;
									// getValue yields null for a missing record, so
									// church.toString throws and the catch below logs it without
									// adding anything.
									Igreja church = dataSnapshot.getValue(Igreja.class);
									try {
										Log.v("Evento", church.toString());
										listItems.add(new EventListItem(
												church.place_name,
												"",
												R.drawable.ic_event_black_24dp,
												"",
												church.place_adress));
										placeList.add(new EventData(church.place_name,
												church.place_locale,
												church.place_id,
												church.place_adress,
												0,
												0,
												church.place_name,
												church.place_web,
												church.place_id,
												1));
										placeIds.add(key);

										MarkerOptions markerOptions = new MarkerOptions();
										markerOptions.position(new LatLng(lat, lon));
										markerOptions.title(church.place_name);
										markerOptions.icon(BitmapDescriptorFactory
												.defaultMarker(BitmapDescriptorFactory.HUE_RED));
										// then add the marker to the map!
										Marker marker = map.addMarker(markerOptions);
										markers.add(marker);
										// Notified after each record because the fetches finish
										// one by one in any order.
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										Log.v("Evento",e.getLocalizedMessage());
									}

								}
							});
				}
			});

        } else {
            try {
                // requireView throws if the view is gone; the empty catch discards that case.
                Snackbar.make(requireView(), getString(R.string.cannot_buy), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {

            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// BackupManager, preferences and editor are set up here, before the layout is inflated.
		this.backupManager = new BackupManager(requireActivity());
		prefs = requireActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		mode = 0;
		mode = prefs.getInt("modo", mode);
        // The theme is set before inflation so the new views use it. A rootView kept from an
        // earlier call is detached from its old parent before a new one is inflated.
        if (mode >= 1) requireActivity().setTheme(BibleUtils.themeForMode(mode, false));if (rootView != null) {

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
        }
        try {
            // If inflation throws, rootView keeps its previous value, which may be null, and the
            // steps below then fail inside the outer catch.
            rootView = inflater.inflate(R.layout.fragment_geo_church, container, false);
        } catch (InflateException e) {
        }
        Log.v("Mapa", "Eventos");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Marshmallow+
                requestLocationPermission();
            } // else, permission is automatically granted on sdk<23 upon installation

            // The result is only logged; setup continues either way.
            if (!checkPlayServices()) {
                Log.d("onCreate", "Finishing test case since Google Play Services are not available");
            } else {
                Log.d("onCreate", "Google Play Services available.");

            }
			// Fresh lists so a later loadPlaces or adapter never sees data from an earlier view.
			entries = new ArrayList<EventLocation>();
            listItems = new ArrayList<>();
            placeList = new ArrayList<>();
            placeIds = new ArrayList<>();
			emptyView = (TextView) rootView.findViewById(R.id.nodata);
            // FireBase
            database = FirebaseDatabase.getInstance().getReference();
            // Both references point to the same GeoFire path; only geoRef is passed to GeoFire in
            // loadPlaces.
            geoRef = FirebaseDatabase.getInstance().getReference("/igrejas/geofire");
            geoRefAlt = FirebaseDatabase.getInstance().getReference("/igrejas/geofire");

            // OBTER MapFragment
			mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            // The child map fragment is driven by hand here; a failure is shown as a toast and
            // setup goes on.
            try {
                mapFragment.onCreate(savedInstanceState);
            } catch (Exception e) {
                Toast.makeText(requireActivity(), "Google Maps problem", Toast.LENGTH_SHORT).show();
            }
            mapFragment.onResume();
            try {
                MapsInitializer.initialize(requireActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Map setup continues in onMapReady once the map is available.
            mapFragment.getMapAsync(this);
        } catch (Exception ex) {

        }


        return rootView;
    }


    @Override
    public void onCameraMoveStarted(int reason) {
        // Logs only; reloading is decided in onCameraIdle.
        if (reason == REASON_GESTURE) {
            // The user gestured on the map.
            Log.d("onLocationChanged", "The user gestured on the map.");
        } else if (reason == REASON_API_ANIMATION) {
            // The user tapped something on the map.
            Log.d("onLocationChanged", "The user tapped something on the map.");
        } else if (reason == REASON_DEVELOPER_ANIMATION) {
            // The app moved the camera.
            Log.d("onLocationChanged", "The app moved the camera.");
        }
    }

    /**
     * Reloads when the centre has moved at least a quarter of the visible diagonal since the last
     * reload. With an 8000 diagonal the threshold is 2000, so a 2500 pan reloads and a 1500 pan
     * does not.
     */
    @Override
    public void onCameraIdle() {
        try {
            LatLng centerCurrent = map.getCameraPosition().target;
            LatLngBounds latlng = map.getProjection().getVisibleRegion().latLngBounds;
            double radius = MapUtils.distanceBetween(latlng.northeast, latlng.southwest) / 4;
            double distance = MapUtils.distanceBetween(centerCurrent, lastCenter);
            if (distance >= radius) {
                loadPlaces(searchType);
                lastCenter = centerCurrent;
				// The adapter checked here still belongs to the earlier query, since loadPlaces
				// builds its new adapter only when the new query is ready.
				if (adapter != null) {
					if (adapter.getItemCount() > 0) {
						emptyView.setVisibility(View.INVISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
            }
            Log.d("onLocationChanged", "Parei o movimento: " + centerCurrent.latitude);
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
			if (mapFragment != null) mapFragment.onResume();
        } catch (Exception ex) {
        }
        try {
			// Covers permission granted after onMapReady first ran without it: onMapReady is run
			// again to build the client and listeners.
			if (map != null && apiClient == null && ContextCompat.checkSelfPermission(requireActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				onMapReady(map);
			} else if (apiClient != null && apiClient.isConnected() && lastLocation == null) {
				onConnected(null);
			}
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
			if (mapFragment != null) mapFragment.onDestroy();
			// Disconnecting the client ends any pending location callbacks.
			if (apiClient != null) apiClient.disconnect();
        } catch (Exception ex) {
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
		// Stops GeoFire callbacks from reaching a fragment with no activity, where requireActivity
		// would throw.
		if (geoQuery != null) {
			geoQuery.removeAllListeners();
			geoQuery = null;
		}
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("onLocationChanged", "Connectei");
        try {
            // Updates every 10 s, at most every 5 s, at balanced accuracy; the first delivered fix
            // removes them again in onLocationChanged.
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			// requestLocationUpdates needs fine location granted; without it nothing is requested
			// and no fix arrives.
			if (ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                Log.d("onLocationChanged", "Connectei 2");
            }

        } catch (Exception e) {

        }

    }


    /**
     * The map is stored before the permission check, so onResume can re-enter here once permission
     * is granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildApiClient();
                map.setOnCameraIdleListener(this);
                map.setOnCameraMoveStartedListener(this);
                map.setOnCameraMoveListener(this);
                map.setOnCameraMoveCanceledListener(this);
				map.setMyLocationEnabled(true);
            } else {
                // Without permission no client or camera listeners are set up; onResume retries
                // once the permission is granted.
                requestLocationPermission();
            }
        } else {
            // Pre-Marshmallow
            buildApiClient();
            map.setOnCameraIdleListener(this);
            map.setOnCameraMoveStartedListener(this);
            map.setOnCameraMoveListener(this);
            map.setOnCameraMoveCanceledListener(this);
			map.setMyLocationEnabled(true);
        }

        // The recycler is assigned here, and onGeoQueryReady sets its adapter, so place loading
        // depends on this method having run.
        recycler = (RecyclerView) rootView.findViewById(R.id.rv);
		LinearLayoutManager lm = new LinearLayoutManager(requireActivity());
		recycler.setLayoutManager(lm);
        recycler.setHasFixedSize(true);

        restaurantButton = rootView.findViewById(R.id.btnRestaurant);
        // The button reloads places around the current camera centre.
        restaurantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPlaces(searchType);
            }
        });

    }


    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onCameraMove() {
        Log.d("onLocationChanged", "The camera is moving.");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("onLocationChanged", "Camera movement canceled.");
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
        	if (mapFragment != null) mapFragment.onLowMemory();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();


        // The map fragment's pause is forwarded by hand, as with its other lifecycle calls.
        try {
        	if (mapFragment != null) mapFragment.onPause();
        } catch (Exception ex) {

        }
        try {
			// Location updates stop while paused; onResume can restart them through onConnected.
			if (apiClient != null) LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        } catch (Exception ex) {

        }
    }

}
