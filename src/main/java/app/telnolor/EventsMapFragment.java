/*
 * Shows events stored in Firebase on a map and in a list below it, searched around the map's
 * camera centre. When the map is ready and fine location is granted, a GoogleApiClient connects,
 * takes one location fix, centres the camera there and calls loadPlaces. loadPlaces runs a GeoFire
 * radius query and collects the keys it finds; when the query is ready, each event record is read
 * once and, if kept, is appended at the same index to four lists (rows, event data, keys,
 * markers). The adapter's click handler reads those lists by position. The geoQuery field acts as
 * a generation token, so callbacks of a replaced query drop their results. Lifecycle calls are
 * forwarded to the child map fragment by hand.
 */
package app.telnolor;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas.ShowEventActivity;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.bible.ui.PersonAdapter;
import maps.MapUtils;
import app.model.EventData;
import app.model.EventListItem;
import app.model.EventLocation;
import utils.BibleUtils;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;

public class EventsMapFragment extends Fragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        LocationListener {
    /**
     * Keys for the arguments bundle, written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * The system recreates fragments through this no-argument constructor, so values must travel
     * in the arguments set by newInstance, not through other constructors.
     */
    public EventsMapFragment() {
        // Required empty public constructor
    }
    /**
     * Kept across onCreateView calls; onCreateView detaches it from any old parent before
     * inflating again.
     */
    View rootView;
    private GoogleMap googleMap;
    GoogleApiClient googleApiClient;
    Location lastLocation;
    Marker currentLocationMarker;
    /**
     * Request code sent with every fine-location permission request made in this class.
     */
    public static final int REQUEST_LOCATION_CODE = 99;
    double latitude, longitude;
    private int searchRadius=1000;
    private String placeType="church";
    LocationRequest locationRequest;
    ArrayList<EventLocation> eventLocations;
    private DatabaseReference dbRoot;
    private DatabaseReference eventsGeoRef;
    private DatabaseReference churchesGeoRef;
    /**
     * listItems, eventList, eventKeys and markers are parallel: onDataChange appends to all four
     * in one branch, so index i names the same event in each, which the row click handler relies
     * on.
     */
    private List<EventListItem> listItems;
    private List<EventData> eventList;
    ImageButton restaurantButton;
    /**
     * The live GeoFire query. Callbacks compare their own captured query with this field, and
     * loadPlaces or onDetach replace or null it to silence older callbacks.
     */
    GeoQuery geoQuery;
    private List<String> eventKeys;
    private List<Marker> markers;
    private RecyclerView recyclerView;
    PersonAdapter adapter;
    TextView emptyView;
    /**
     * Centre used by the last reload or location fix; onCameraIdle measures camera movement from
     * here and updates it only when it reloads.
     */
    LatLng lastLatLng;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private BackupManager backupManager;
    /**
     * Read from the "modo" preference; values of 1 or more pick a theme through
     * BibleUtils.themeForMode.
     */
    Integer themeMode;
    SupportMapFragment mapFragment;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment EventsMapFragment.
     */
    public static EventsMapFragment newInstance(String param1, String param2) {
        EventsMapFragment fragment = new EventsMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when Play services report SUCCESS. For an error the user can resolve, the
     * Play services dialog is shown first (request code 0), and false is returned in every
     * non-success case. onCreateView only logs the result.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(requireActivity());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(requireActivity(), result,
                        0).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers this fragment for both connection callbacks and connects. connect() returns at
     * once; location updates are requested later in onConnected.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(requireActivity()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    /**
     * Returns true when fine location is already granted. Otherwise it starts a permission request
     * (the same request in both rationale branches) and returns false, so the caller cannot use
     * location yet; onResume repeats the set-up once the grant is in place.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(requireActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_CODE);
            } else {
                ActivityCompat.requestPermissions(requireActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_CODE);
            }
            return false;
        } else
            return true;
    }

    /**
     * False when there is no active network or it is neither connected nor connecting. Any
     * exception also leaves false, for example requireActivity throwing IllegalStateException when
     * the fragment is detached.
     */
    public boolean isNetworkAvailable() {
        boolean isConnected=false;
        try {
            ConnectivityManager cm = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null
                    && activeNetwork.isConnectedOrConnecting();
        }catch(Exception e){

        }
        return isConnected;
    }

    /**
     * Rebuilds everything around the current camera target. Every step runs on each call: clear
     * the map, drop the old query, reset the lists and, when online, start a new GeoFire query.
     */
    protected void loadPlaces(String type){
        Log.d("onLocationChanged", "loadPlaces called");
        // This removes every marker, including the current-position marker; onLocationChanged adds
        // that marker back only after calling this method.
        googleMap.clear();
        // Removing the listeners and nulling the field together with the currentQuery checks below
        // means results of the previous query can no longer reach the new lists.
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
            geoQuery = null;
        }
        // New lists rather than cleared ones: the previous adapter keeps its own list reference
        // until onGeoQueryReady installs a new adapter.
        eventLocations = new ArrayList<>();
        listItems = new ArrayList<>();
        eventList = new ArrayList<>();
        eventKeys = new ArrayList<>();
        if(isNetworkAvailable()) {

            // The query is centred on the camera target, not on the device position, so panning
            // searches elsewhere.
            LatLng latLng = googleMap.getCameraPosition().target;
            GeoFire geoFire = new GeoFire(eventsGeoRef);
            markers=new ArrayList<>();
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            // GeoFire takes its radius in kilometres. Half the visible diagonal is divided by 1000
            // and clamped. Example: a distance of 30000 halves to 15000, becomes 15 and is capped
            // to 10; 8000 gives 4 and is kept. A negative value also becomes 10.
            double radius = MapUtils.distanceBetween(bounds.northeast, bounds.southwest) / 2.0;
            radius = radius / 1000.0;
            if (radius >= 10 || radius < 0) radius = 10;


            geoQuery = geoFire.queryAtLocation(new GeoLocation(latLng.latitude, latLng.longitude), radius);
            // Captured so each callback can tell whether it still belongs to the current query;
            // once geoQuery is replaced or nulled, these callbacks return without touching lists,
            // views or the map.
            final GeoQuery currentQuery = geoQuery;

            geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                @Override
                public void onKeyEntered(String key, final GeoLocation location) {
                    if (currentQuery != geoQuery) return;
                    EventLocation eventLocation = new EventLocation();
                    eventLocation.key = key;
                    eventLocation.lat = location.latitude;
                    eventLocation.lon = location.longitude;

                    eventLocations.add(eventLocation);
                }

                @Override
                public void onGeoQueryReady() {
                    if (currentQuery != geoQuery) return;
                    // A new adapter is bound to this query's listItems. On a row click, the
                    // position indexes markers, eventList and eventKeys together. The camera moves
                    // to the marker, its info window opens, and ShowEventActivity starts with the
                    // event fields and the marker's coordinates. Any exception on the way is
                    // caught and logged.
                    adapter = new PersonAdapter(listItems,requireActivity(), new PersonAdapter.PersonSelectionListener() {
                        @Override
                        public void onItemSelected(View view, int position) {
                            Log.v("Evento", "" + position);
                            try {
                                Marker currentMarker = markers.get(position);
                                googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));
                                currentMarker.showInfoWindow();

                                EventData pData = eventList.get(position);
                                String pKey = eventKeys.get(position);
                                Intent eventIntent = new Intent(requireActivity(), ShowEventActivity.class);
                                Bundle bundle1 = new Bundle();
                                bundle1.putLong("dataini", pData.dataini);
                                bundle1.putLong("datafim", pData.datafim);
                                bundle1.putString("key", pKey);
                                bundle1.putString("desc", pData.desc);
                                bundle1.putString("nome", pData.nome);
                                bundle1.putString("endereco", pData.endereco);
                                bundle1.putString("igreja", pData.place_name);
                                bundle1.putString("url_image", pData.url_image);
                                bundle1.putString("uid", pData.uid);
                                bundle1.putString("place_id", pData.place_id);
                                bundle1.putDouble("latitude", currentMarker.getPosition().latitude);
                                bundle1.putDouble("longitude", currentMarker.getPosition().longitude);
                                bundle1.putInt("freq", pData.freq);
                                eventIntent.putExtras(bundle1);
                                startActivity(eventIntent);
                            } catch (Exception e) {
                                Log.v("Evento: ", e.getMessage());
                            }
                        }
                    });
                    recyclerView.setAdapter(adapter);
                    // Starts one read per collected key. Rows appear in the order the reads
                    // complete, not in loop order; i is used only in a log line.
                    for(int i=0;i<eventLocations.size();i++) {
                        loadEvent(i, eventLocations.get(i).key, eventLocations.get(i).lat, eventLocations.get(i).lon, adapter);
                    }
                    // Decided by the number of keys found, before any record loads; keys later
                    // dropped by the date rule still count as found.
                    if(eventLocations.size()<=0)
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.INVISIBLE);
                }

                // Moves and exits are ignored; markers and rows stay until the next loadPlaces.
                @Override
                public void onKeyMoved(String key, GeoLocation location) {}

                @Override
                public void onKeyExited(String key) {}

                @Override
                public void onGeoQueryError(DatabaseError error) {
                    // The empty view is shown; the lists stay as loadPlaces reset them.
                    if (currentQuery != geoQuery) return;
                    Log.e("Evento", "Geo query error: " + error.getMessage());
                    emptyView.setVisibility(View.VISIBLE);
                }

                // Reads /eventos/<key> once. Cancellation is ignored, so a failed read simply adds
                // no row.
                public void loadEvent(final int i, final String key, final double lat, final double lon, final PersonAdapter adapter) {
                    dbRoot.child("eventos").child(key).addListenerForSingleValueEvent(new ValueEventListener() {

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (currentQuery != geoQuery) return;
                            // getValue returns null when the record is missing; the resulting
                            // NullPointerException is swallowed by the catch at the end, so that
                            // key is skipped.
                            EventData eventData = dataSnapshot.getValue(EventData.class);
                            String horaevento = "";

                            try {

                                // For freq 1 the displayed start is the next date on dataini's
                                // weekday, at dataini's hour and minute. Calendar counts Sunday as
                                // 1 and Saturday as 7. Example: today Friday (6), event Wednesday
                                // (4): 6 > 4, so 7-(6-4)=5 days are added. Today Monday (2): 4-2=2
                                // days. The same weekday adds 0, giving today even if the hour has
                                // passed.
                                if (eventData.freq == 1) {
                                    Date dataDbIni =  new Date(eventData.dataini);
                                    Date dataDbFim = new Date(eventData.datafim);

                                    Calendar cal1 = Calendar.getInstance();
                                    int dayWeek=cal1.get(Calendar.DAY_OF_WEEK);
                                    int dayWeek1;
                                    Calendar cal2 = Calendar.getInstance();
                                    cal2.setTime(dataDbIni);
                                    dayWeek1=cal2.get(Calendar.DAY_OF_WEEK);
                                    if (dayWeek  <= dayWeek1) {
                                        dayWeek1=dayWeek1-dayWeek;
                                        cal1.add(Calendar.DATE,dayWeek1);
                                    } else {
                                        dayWeek1=(7-(dayWeek-dayWeek1));
                                        cal1.add(Calendar.DATE,dayWeek1);
                                    }
                                    cal1.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                                    cal1.set(Calendar.HOUR_OF_DAY,cal2.get(Calendar.HOUR_OF_DAY));
                                    cal1.setTimeZone(cal2.getTimeZone());
                                    // In an English locale this yields e.g. "05 Wed | 19h30"; the
                                    // month is added when the date is not in the current month.
                                    // Only the time of day from datafim is appended, e.g. " -
                                    // 21h00".
                                    DateFormat odf1 = new SimpleDateFormat("dd EEE | HH'h'mm", Locale.getDefault());
                                    if (!BibleUtils.isSameMonth(new Date(), cal1.getTime()))
                                        odf1 = new SimpleDateFormat("dd/MMM EEE | HH'h'mm", Locale.getDefault());
                                    DateFormat odf2 = new SimpleDateFormat(" - HH'h'mm", Locale.getDefault());
                                    horaevento = odf1.format(cal1.getTime()) + odf2.format(dataDbFim);
                                } else {
                                    Date dataDbIni = new Date(eventData.dataini);
                                    Date dataDbFim = new Date(eventData.datafim);
                                    DateFormat odf1 = new SimpleDateFormat("dd EEE | HH'h'mm", Locale.getDefault());
                                    if (!BibleUtils.isSameMonth(new Date(), dataDbIni))
                                        odf1 = new SimpleDateFormat("dd/MMM EEE | HH'h'mm", Locale.getDefault());
                                    DateFormat odf2 = new SimpleDateFormat(" - HH'h'mm", Locale.getDefault());
                                    // One-off events: the end also shows day and weekday when it
                                    // falls on another day than the start. Whether the month is
                                    // shown depends on the start date's month, for both start and
                                    // end.
                                    if (!BibleUtils.isSameDay(dataDbIni, dataDbFim)) {
                                        odf2 = new SimpleDateFormat(" - dd EEE | HH'h'mm", Locale.getDefault());
                                        if (!BibleUtils.isSameMonth(new Date(), dataDbIni))
                                            odf2 = new SimpleDateFormat(" - dd/MMM EEE | HH'h'mm", Locale.getDefault());
                                    }
                                    horaevento = odf1.format(dataDbIni) + odf2.format(dataDbFim);
                                }
                                // get the current calendar
                                Calendar calendar = Calendar.getInstance();
                                // events that started more than 12 hours ago are skipped unless weekly
                                long now = calendar.getTimeInMillis();
                                // 12*3600*1000 = 43,200,000 ms, which fits in int arithmetic.
                                // Weekly events bypass this cut-off, since their displayed date is
                                // recomputed above.
                                long cutoff = now - (12*3600*1000);
                                if(eventData.dataini>=cutoff || eventData.freq==1) {
                                    Log.v("Evento", i + " E");
                                    // All four parallel lists are appended inside this one branch,
                                    // keeping the shared index the click handler relies on. The
                                    // adapter is refreshed after every kept event.
                                    listItems.add(new EventListItem(eventData.nome,horaevento, R.drawable.ic_event_black_24dp, eventData.place_name,eventData.endereco));
                                    eventList.add(new EventData(eventData.nome, eventData.desc, eventData.uid, eventData.endereco, eventData.dataini, eventData.datafim, eventData.place_name, eventData.url_image, eventData.place_id, eventData.freq));

                                    eventKeys.add(key);
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    markerOptions.position(new LatLng(lat, lon));
                                    markerOptions.title(eventData.nome);
                                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                    Marker m = googleMap.addMarker(markerOptions);
                                    markers.add(m);
                                    adapter.notifyDataSetChanged();
                                }
                            }catch(Exception e){}
                        }
                    });
                }
            });
        }//network
        else{
            try {
                // Offline: a long snackbar with the cannot_buy string. requireView throws when
                // there is no view; that case is caught and nothing is shown.
                Snackbar.make(requireView(), getString(R.string.cannot_buy), Snackbar.LENGTH_LONG).show();
            }catch (Exception e){}
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only when present; otherwise both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onCameraMove() {
        // There is now a new camera position. You might want to display
        // this on the screen.
        Log.d("onLocationChanged", "The camera is moving.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        backupManager = new BackupManager(requireActivity());
        preferences = requireActivity().getSharedPreferences("Options", android.content.Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        themeMode = preferences.getInt("modo", 0);
        // A mode of 0, or no stored value, keeps the activity's current theme.
        if (themeMode >= 1)
            requireActivity().setTheme(BibleUtils.themeForMode(themeMode,false));

        // A view kept from an earlier call must leave its old parent before being returned again,
        // or adding it fails because the child already has a parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // If inflation throws, rootView keeps the previous view and that is returned; on a
            // first call it would still be null.
            rootView = inflater.inflate(R.layout.fragment_eventos_mapa, container, false);
        } catch (InflateException e) {
        /* map is already there, just return view as it is */
        }
        Log.v("Mapa", "Eventos");
        try {
            // The permission request is not awaited here; onMapReady checks the grant again, and
            // onResume restarts the set-up once it is granted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                checkLocationPermission();
            }
            if (!checkPlayServices()) {
                Log.d("onCreate", "Finishing test case since Google Play Services are not available");
            } else {
                Log.d("onCreate", "Google Play Services available.");
            }
            eventLocations = new ArrayList<>();
            listItems = new ArrayList<>();
            eventList = new ArrayList<>();
            eventKeys = new ArrayList<>();
            emptyView = (TextView) rootView.findViewById(R.id.nodata);
            dbRoot = FirebaseDatabase.getInstance().getReference();
            eventsGeoRef = FirebaseDatabase.getInstance().getReference("/eventos/geofire");
            churchesGeoRef = FirebaseDatabase.getInstance().getReference("/igrejas/geofire");

            // The child map fragment gets onCreate and onResume by hand here, and onPause,
            // onLowMemory and onDestroy from this fragment's matching methods.
            mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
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
            // onMapReady is called later with the map. Any exception in this outer block is
            // swallowed, so a missing map fragment leaves the screen without a map or a message.
            mapFragment.getMapAsync(this);
        }catch(Exception e){}
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Disconnecting the client also ends any location updates still registered with it.
        super.onDestroy();
        try {
            if (mapFragment != null)
                mapFragment.onDestroy();
            if (googleApiClient != null)
                googleApiClient.disconnect();
        }catch(Exception e){}
    }

    @Override
    public void onCameraMoveCanceled() {
        // Movement has been canceled.
        Log.d("onLocationChanged", "Camera movement canceled.");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulling the query makes every pending callback's currentQuery check fail, so no late
        // result touches a detached fragment.
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
            geoQuery = null;
        }
    }

    @Override
    public void onCameraIdle() {
        try {
            // Reloads only when the centre has moved at least a quarter of the visible diagonal
            // from lastLatLng. Example: a diagonal of 20000 gives a threshold of 5000, so a 6000
            // shift reloads and a 3000 one does not. Small pans add up, because lastLatLng changes
            // only on reload. The adapter checked below is still the previous query's, since
            // loadPlaces replaces it only in onGeoQueryReady.
            LatLng cameraCenter = googleMap.getCameraPosition().target;
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            double radius = MapUtils.distanceBetween(bounds.northeast, bounds.southwest) / 4.0;

            if (MapUtils.distanceBetween(cameraCenter, lastLatLng) >= radius) {
                loadPlaces(placeType);
                lastLatLng = cameraCenter;
                if (adapter != null) {
                    if (adapter.getItemCount() <= 0)
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.INVISIBLE);
                }
            }
            Log.d("onLocationChanged", "Parei o movimento: " + cameraCenter.latitude);

        }catch(Exception e){}
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only logs which kind of movement started; reloading waits for onCameraIdle.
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

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("onLocationChanged", "Connectei");
        try {
            // Interval 10 s, fastest 5 s, balanced power. Updates are requested only with fine
            // location granted; onLocationChanged removes them after the first fix, so each
            // connection yields one fix.
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                Log.d("onLocationChanged", "Connectei 2");
            }
        }catch(Exception e){}
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // DO Nothing
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("onLocationChanged", "entered");

        // One fix drives the whole set-up: centre the camera, zoom to 12, load events, put back
        // the position marker and stop updates. lastLatLng is set to the fix, so the camera-idle
        // event that follows reloads only if the centre has moved far enough.
        lastLocation = location;
        if (currentLocationMarker != null) {
            currentLocationMarker.remove();
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(lastLatLng);
        markerOptions.title("Current Position");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(lastLatLng));
        // loadPlaces runs right after this call, so its radius comes from the visible region at
        // that moment, while the zoom animation has only started.
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(12));

        loadPlaces(placeType);
        // Added after loadPlaces because its map.clear() would otherwise remove this marker at
        // once.
        currentLocationMarker = googleMap.addMarker(markerOptions);
        Log.d("onLocationChanged", String.format("latitude:%.3f longitude:%.3f",
                latitude, longitude));

        //stop location updates
        if (googleApiClient != null) {
            // Stops further updates after the first fix; onResume calls onConnected again only
            // when no fix has arrived yet.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            Log.d("onLocationChanged", "Removing Location Updates");
        }
        Log.d("onLocationChanged", "Exit");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // DO Nothing
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if (mapFragment != null)
                mapFragment.onLowMemory();
        }catch(Exception e){}

    }

    @Override
    public void onPause() {
        // Stopping updates here prevents location callbacks while paused; onResume may request
        // them again through onConnected.
        super.onPause();
        try {
            if (mapFragment != null)
                mapFragment.onPause();
        }catch(Exception e){}
        try {
            if (googleApiClient != null)
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }catch(Exception e){}
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // On API 23 and up without fine location, no client is built and no camera listeners are
        // set, and a permission request is made instead. onResume calls this method again once the
        // grant exists and the client is still null. Before API 23 permissions are granted at
        // install time, so set-up runs directly. The list and the button are wired in every path.
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                googleMap.setOnCameraIdleListener(this);
                googleMap.setOnCameraMoveStartedListener(this);
                googleMap.setOnCameraMoveListener(this);
                googleMap.setOnCameraMoveCanceledListener(this);
                googleMap.setMyLocationEnabled(true);
            } else {
                checkLocationPermission();
            }
        } else {
            buildGoogleApiClient();
            googleMap.setOnCameraIdleListener(this);
            googleMap.setOnCameraMoveStartedListener(this);
            googleMap.setOnCameraMoveListener(this);
            googleMap.setOnCameraMoveCanceledListener(this);
            googleMap.setMyLocationEnabled(true);
        }
        recyclerView=(RecyclerView) rootView.findViewById(R.id.rv);
        LinearLayoutManager llm1 = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(llm1);
        recyclerView.setHasFixedSize(true);
        restaurantButton = (ImageButton) rootView.findViewById(R.id.btnRestaurant);
        // The button reloads around the current camera target without the distance threshold used
        // by onCameraIdle.
        restaurantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPlaces(placeType);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if(mapFragment!=null)
                mapFragment.onResume();
        }catch(Exception e){}
        try {
            // A permission granted after the map became ready, or a first fix not yet come when
            // the screen was left, starts the location set-up again here.
            if (googleMap != null && googleApiClient == null && ContextCompat.checkSelfPermission(requireActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                onMapReady(googleMap);
            } else if (googleApiClient != null && googleApiClient.isConnected() && lastLocation == null) {
                onConnected(null);
            }
        }catch(Exception e){}
    }
}
