/*
 * Shows one church event on a screen with a collapsing toolbar, and lets the event's owner edit or
 * delete it. onCreate gets the event in one of two ways. With only an "id" extra, as from an app
 * link, it reads the event once from the "eventos" node of the Firebase Realtime Database.
 * Otherwise it reads a full set of intent extras. Both paths fill the same fields and then call
 * bindEventViews, so those fields must be set before it runs. bindEventViews fills the views,
 * shifts weekly events to their next occurrence, starts a background image download and wires the
 * map, share, edit and delete actions.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.firebase.geofire.GeoFire;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.model.EventData;
import utils.BibleUtils;

/**
 * Fields hold the current event. The click listeners set up in bindEventViews read them later, at
 * click time, not when the listeners are created.
 */
public class ShowEventActivity extends AppCompatActivity {
    String eventName;
    String description;
    String address;
    Long startDate;
    Long endDate;
    String eventId;
    String linkEventId;
    String imageUrl;
    /**
     * Starts as the formatted start date. For weekly events it is replaced by the next occurrence,
     * and the share button sends whichever value is current.
     */
    String dateText;

    TextView descriptionView;
    TextView dateLabel;
    TextView dateRangeLabel;
    TextView churchView;
    TextView placeView;
    TextView nextEventView;
    TextView frequencyView;
    String churchName;
    ImageView eventImage;

    /**
     * Read only by openMap to build the geo URI. They are set only on the extras path.
     */
    double latitude;
    double longitude;
    String ownerUid;
    String placeId;
    /**
     * Only the value 1 changes the display, to the weekly layout. Any other value shows the plain
     * start and end dates.
     */
    Integer frequency;

    LinearLayout placesLayout;
    LinearLayout placesInnerLayout;

    /**
     * Reassigned both when loading by link and when deleting. Each time it points at the database
     * root.
     */
    private DatabaseReference databaseRef;
    private DatabaseReference geoFireRef;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Theme mode read from the "modo" preference, with 0 as the default. It picks the theme and
     * decides whether the toolbar icons get a white tint.
     */
    Integer mode;
    String bibleVersion;

    private BackupManager backupManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options",MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The theme is chosen before super.onCreate and setContentView so that the inflated layout
        // picks up its colours.
        mode = prefs.getInt("modo",0);
        bibleVersion = prefs.getString("versaob",getString(R.string.versaob));
        if (mode>=1 )setTheme(BibleUtils.themeForMode(mode,false));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_event);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Safe to dereference here only because setSupportActionBar was called just above with the
        // layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
               // An "id" extra marks the link path. Its presence takes priority over any other
               // extras in the same intent.
               if (extras.getString("id")!=null) {
                   linkEventId = extras.getString("id");
                   Log.v("App Links N",linkEventId);
                   databaseRef = FirebaseDatabase.getInstance().getReference();
                   // A single read, not a live listener, so later edits to the event do not
                   // refresh this screen.
                   databaseRef.child("eventos").child(linkEventId)
                           .addListenerForSingleValueEvent(new ValueEventListener() {
                               @Override
                               public void onDataChange(DataSnapshot dataSnapshot) {
                                   EventData evento = dataSnapshot.getValue(EventData.class);
                                   // A missing node decodes to null. The screen then closes
                                   // instead of binding empty fields.
                                   if (evento == null) {
                                       finish();
                                       return;
                                   }

                                   eventName = evento.nome;
                                   description = evento.desc;
                                   // The database key is not part of the EventData object, so the
                                   // requested id is reused as the event's key for editing,
                                   // sharing and deleting.
                                   eventId = linkEventId;
                                   address = evento.endereco;
                                   startDate = evento.dataini;
                                   endDate = evento.datafim;
                                   churchName = evento.place_name;
                                   imageUrl = evento.url_image;
                                   ownerUid = evento.uid;
                                   placeId = evento.place_id;
                                   frequency = evento.freq;

                                   bindEventViews();
                               }

                               @Override
                               public void onCancelled(DatabaseError databaseError) {
                                   Toast.makeText(ShowEventActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                               }

                           });

               } else {
                   // Bundle getters return null for missing strings and 0 for missing longs. A
                   // missing date therefore formats as the epoch instant.
                   eventName = extras.getString("nome");
                   description = extras.getString("desc");
                   eventId = extras.getString("key");
                   address = extras.getString("endereco");
                   startDate = extras.getLong("dataini");
                   endDate = extras.getLong("datafim");
                   churchName = extras.getString("igreja");
                   imageUrl = extras.getString("url_image");
                   ownerUid = extras.getString("uid");
                   placeId = extras.getString("place_id");
                   frequency = extras.getInt("freq", 0);

                   latitude = extras.getDouble("latitude", 0);
                   longitude = extras.getDouble("longitude", 0);
                   bindEventViews();
               }
            }
        } catch (Exception e) {}
        // Light themes draw the toolbar over a coloured bar, so the up arrow, overflow icon and
        // title are tinted white. requireNonNull throws if the toolbar has no such icon.
        if (BibleUtils.lightTema(mode)) {
            Drawable upArrow = toolbar.getNavigationIcon();
            Objects.requireNonNull(upArrow).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            Drawable menuIcon = toolbar.getOverflowIcon();
            Objects.requireNonNull(menuIcon).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.WHITE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item is handled here. Any other item goes to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a geo URI that centres on the stored coordinates and searches for the address. For
     * example, -23.5, -46.6 and "Rua A" become "geo:-23.5,-46.6?q=Rua%20A".
     */
    private void openMap() {
        Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW);
        // The address goes into the query percent-encoded.
        geoIntent.setData(Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(address)));
        startActivity(geoIntent);
    }

    /**
     * Finds each view, writes the event fields into it and attaches all click handlers. It runs
     * once per load, after the fields are filled by either path in onCreate.
     */
    public void bindEventViews() {
        Date dateStart = new Date(startDate);
        Date dateEnd = new Date(endDate);

        // Uses a long date with a short time in the device locale. The same formatter is reused
        // below for the weekly next-occurrence date.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
                DateFormat.SHORT, Locale.getDefault());

        dateText = dateFormat.format(dateStart);
        String dateTextEnd = dateFormat.format(dateEnd);
        descriptionView = (TextView) findViewById(R.id.desc);
        dateLabel = (TextView) findViewById(R.id.dataLabel);
        dateRangeLabel = (TextView) findViewById(R.id.dataLabel2);
        churchView = (TextView) findViewById(R.id.igreja);
        placeView = (TextView) findViewById(R.id.local);
        eventImage = (ImageView) findViewById(R.id.event_image);

        nextEventView = (TextView) findViewById(R.id.dataiTextView);
        frequencyView = (TextView) findViewById(R.id.datafTextView);

        placesLayout = (LinearLayout) findViewById(R.id.placesIntent);
        placesInnerLayout = (LinearLayout) findViewById(R.id.placesIntentIn);

        descriptionView.setText(description);
        dateLabel.setText(dateText);
        dateRangeLabel.setText(dateTextEnd);
        churchView.setText(churchName);
        placeView.setText(address);
        CollapsingToolbarLayout eventTitle = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        eventTitle.setTitle(eventName);

        // The place row, its inner layout and the address text all open the same map intent, so a
        // tap anywhere on the place area works.
        placesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        placesInnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        placeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }

        });

        // For weekly events, the start date only supplies the weekday and the time. The shown date
        // becomes the next date that falls on that weekday.
        if (frequency == 1) {
            nextEventView.setText(getString(R.string.event_next));

            Calendar weekCalDay = Calendar.getInstance();
            // Calendar numbers the days from SUNDAY = 1 to SATURDAY = 7.
            int currentDay = weekCalDay.get(Calendar.DAY_OF_WEEK);

            Calendar weekCal = Calendar.getInstance();
            weekCal.setTime(dateStart);
            int dayOfWeek = weekCal.get(Calendar.DAY_OF_WEEK);

            int daysToAdd;

            // Days forward to the event's weekday. If today is Thursday (5) and the event is on
            // Tuesday (3), this gives 7 - (5 - 3) = 5. If today is Tuesday and the event is on
            // Thursday, it gives 5 - 3 = 2. The same weekday gives 0, which means today.
            if (currentDay<=dayOfWeek){
                daysToAdd = dayOfWeek-currentDay;
            } else {
                daysToAdd = 7 - (currentDay - dayOfWeek);
            }

            weekCalDay.add(Calendar.DATE, daysToAdd);

            // Copies the event's hour and minute onto the shifted day. The date part comes from
            // today plus daysToAdd, and the time zone is taken from the start calendar.
            weekCalDay.set(Calendar.MINUTE, weekCal.get(Calendar.MINUTE));
            weekCalDay.set(Calendar.HOUR_OF_DAY, weekCal.get(Calendar.HOUR_OF_DAY));
            weekCalDay.setTimeZone(weekCal.getTimeZone());

            dateText = dateFormat.format(weekCalDay.getTime());
            dateLabel.setText(dateText);

            // These patterns give a range such as "Tue, 19h30 - 21h00", with the weekday name in
            // the device locale. The quoted 'h' is printed as a literal letter.
            SimpleDateFormat timeStartFormat = new SimpleDateFormat("EEE, HH'h'mm", Locale.getDefault());
            SimpleDateFormat timeEndFormat = new SimpleDateFormat(" - HH'h'mm", Locale.getDefault());

            String timeEventStart = timeStartFormat.format(weekCalDay.getTime());
            // Only the time of day is taken from the end date. Its own calendar date is ignored in
            // the weekly range.
            String timeEventEnd = timeEndFormat.format(dateEnd);

            dateRangeLabel.setText(timeEventStart + timeEventEnd);

            frequencyView.setText(getString(R.string.event_weekly));
        }

        // The image is downloaded only when a URL is present. Otherwise the ImageView keeps
        // whatever the layout gives it.
        if (imageUrl!=null) {
            new ImageDownloadTask(eventImage).execute(imageUrl);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // The share link carries the Bible version, name, address, the shown date
                    // text, church, id and image URL as query parameters.
                    String url = "https://share.example/app/eventos.php?"+"versao="+Uri.encode(bibleVersion)+"&nome="+Uri.encode(eventName)+"&endereco="+Uri.encode(address)
                            +"&data="+Uri.encode(dateText)+"&place="+Uri.encode(churchName)+"&id="+Uri.encode(eventId)+"&url="+Uri.encode(imageUrl);
                    // Each value is percent-encoded, so no value can split or cut the query.
                    String parsed_url = url.replace(" ","%20");
                    // Sends the link as plain text through the system chooser. Any exception
                    // thrown while building or starting it is swallowed, so a tap then does
                    // nothing.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
                    sendIntent.putExtra(Intent.EXTRA_TEXT,parsed_url);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_dialog)));
                } catch(Exception e) {

                }
            }
        });

        try {

            // Edit and delete stay hidden unless a user is signed in and their uid matches the
            // event's owner uid.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user!=null && ownerUid.contentEquals(user.getUid())) {
                Button editButton = findViewById(R.id.editButton);
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the event key is passed on. The edit screen receives nothing else.
                        Intent intent = new Intent(ShowEventActivity.this, EditEventActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("key", eventId);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                Button delButton = findViewById(R.id.deleButton);
                delButton.setVisibility(View.VISIBLE);
                delButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShowEventActivity.this);
                        alertDialogBuilder
                                .setMessage(getString(R.string.event_del_dialog))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                // Deletion clears the owner's index entry, the
                                                // church's index entry, the GeoFire location and the
                                                // event node. The image in Storage goes last.
                                                databaseRef = FirebaseDatabase.getInstance().getReference();
                                                geoFireRef = FirebaseDatabase.getInstance().getReference("/eventos/geofire");
                                                GeoFire geoFire = new GeoFire(geoFireRef);


                                                DatabaseReference eventToDel = databaseRef.child("eventos").child(eventId);
                                                // Each index removal has its own try, so a failure
                                                // in one, such as a null id in the child path, does
                                                // not stop the other removals.
                                                try {
                                                    databaseRef.child("users").child(ownerUid).child("eventos").child(eventId).removeValue();
                                                } catch (Exception e) {}
                                                try {
                                                    databaseRef.child("igrejas").child(placeId).child("eventos").child(eventId).removeValue();
                                                } catch (Exception e) {}

                                                // The GeoFire location is keyed by the event id
                                                // under "/eventos/geofire". It is removed before the
                                                // event node itself.
                                                geoFire.removeLocation(eventId);
                                                eventToDel.removeValue();

                                                Log.v("Evento", String.valueOf(imageUrl));
                                                // The Storage object is addressed by "eventos/" plus
                                                // the event id, not by the stored URL. The URL only
                                                // decides whether a deletion is attempted.
                                                if (imageUrl != null && imageUrl.length()>0) {
                                                    // The success and failure listeners take no action.
                                                    // The screen does not wait for any of these removals
                                                    // to finish before it moves on.
                                                    FirebaseStorage.getInstance()
                                                            .getReference()
                                                            .child("eventos/"+eventId)
                                                            .delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            //Delete done
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception exception) {
                                                            //Delete error
                                                        }
                                                    });
                                                }
                                                // Opens the church list as a new activity and
                                                // finishes this one.
                                                startActivity(new Intent(ShowEventActivity.this, MainIgrejasActivity.class));
                                                finish();
                                            }
                                        });

                        // Cancelling simply closes the dialog and leaves the event untouched. The
                        // dialog cannot be dismissed by tapping outside it, because it is not
                        // cancelable.
                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });
            }

        } catch(Exception e) {}
    }


    /**
     * Loads a bitmap from a URL on a worker thread and places it into the given ImageView on the
     * main thread.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public ImageDownloadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = null;
            InputStream inputStream = null;
            try {
                inputStream = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                // The stream is closed in the finally block so it is released whether or not
                // decoding succeeded. Errors during close are ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {}
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
