/*
 * Screen where a user fills in and publishes a church event, with title, description, address,
 * church name, start and end date-times, a repeat frequency and an optional picture. onCreate
 * wires the views and reserves a database push key up front, the two date dialogs fill
 * startCalendar and endCalendar, and picking an image decodes a screen-sized, EXIF-rotated preview
 * while keeping its content URI in fileUri. On save the address is geocoded and the form checked;
 * then either saveEvent runs directly, or MyUploadService is started and its local broadcast
 * carries the download URL back through readTransferExtras and onUserReady into saveEvent.
 * saveEvent writes the event, a per-user link and a GeoFire location under the same key, then
 * returns to MainIgrejasActivity. fileUri and downloadUri survive recreation through the saved
 * instance state, and the transfer receiver is only registered between onStart and onStop.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.services.MyDownloadService;
import com.pelnevio.bibleoffline_pt_ra.android.services.MyUploadService;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.model.EventData;

import utils.BibleUtils;

public class AddEventActivity extends AppCompatActivity{

    private CoordinatorLayout coordinatorLayout;
    /**
     * Root reference of the Realtime Database; saveEvent reaches the event node and the user link
     * through child paths from here.
     */
    private DatabaseReference database;
    /**
     * Points at the geofire child inside the events node, where GeoFire stores each event's
     * coordinates under the same eventKey used for the event itself.
     */
    private DatabaseReference geoFireReference;
    Button saveButton;
    /**
     * Rebound each time a date dialog is built, so the click listeners always act on the button of
     * the most recently opened dialog.
     */
    Button okButton;
    EditText nameInput;
    EditText descriptionInput;
    EditText churchInput;
    EditText addressInput;
    EditText imageInput;
    LinearLayout placesIntentLayout;
    LinearLayout startDateLayout;
    LinearLayout endDateLayout;
    LinearLayout placeAutocompleteLayout;
    LinearLayout imageLayout;
    RelativeLayout timeLayout;
    /**
     * The picker, the time layout and the label fields below are also rebound per dialog, and the
     * second click of OK reads them back through these fields.
     */
    DatePicker datePicker;
    TimePicker timePicker;
    TextView dateLabel;
    TextView startDateLabel;
    TextView endDateLabel;
    ImageView imagePreview;
    Spinner frequencySpinner;
    /**
     * Stays null until the start dialog's second OK; showEndDateDialog reads it for the minimum
     * date, and both save paths refuse to save while it is null.
     */
    Calendar startCalendar;
    Calendar endCalendar;
    /**
     * Set in onActivityResult and only fed to the preview; the upload sends the file behind
     * fileUri, not this bitmap.
     */
    Bitmap selectedBitmap = null;

    /**
     * Generated once per screen in onCreate, so the event node, the user link, the GeoFire entry
     * and the uploaded file key all share one id.
     */
    String eventKey;
    String churchName;
    /**
     * Position index of the selected spinner item, stored as is in EventData; 0 until the listener
     * reports a selection.
     */
    Integer frequency;
    /**
     * Result of geocoding the address field, recomputed on every save click; null blocks saving.
     */
    LatLng location;

    int pickerStep = 1;
    int pickerLimit = 10;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private FirebaseAuth auth;
    private BackupManager backupManager;

    private ProgressDialog progressDialog;
    private BroadcastReceiver transferReceiver;
    /**
     * Non-null only once an upload result or a restored state supplied a URL; onUserReady treats
     * it as the signal that the event can be saved with its picture.
     */
    Uri downloadUri = null;
    /**
     * Content URI of the picked image; when non-null, the save click routes through the upload
     * service instead of saving directly.
     */
    private Uri fileUri = null;

    /**
     * Used both as the database child for events and as the child name passed to the upload
     * service, so both sides use the same node.
     */
    private String eventsNode = "eventos";

    String category;
    /**
     * Read from the "Options" preferences under "modo", defaulting to 0, which keeps the manifest
     * theme.
     */
    Integer themeMode;

    /**
     * Returns a subsampling factor so the decoded bitmap is close to the requested size. Example
     * from loadScaledBitmap: a 4000x3000 picture asked at 1080x810 gives round(3000/810 = 3.70) =
     * 4 and round(4000/1080 = 3.70) = 4, so 4. When neither side exceeds the request the factor
     * stays 1; taking the smaller ratio shrinks by the side that needs it least, and the decoder
     * then uses a power of two based on this value.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Reduce os bitmaps para evitar o _OutOfMemoryError_
        final int pictureOutHeight = options.outHeight;
        final int pictureOutWidth = options.outWidth;
        int inSampleSize = 1;

        if (pictureOutHeight > reqHeight || pictureOutWidth > reqWidth) {
            final int heightRatio = Math.round((float) pictureOutHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) pictureOutWidth / (float) reqWidth);

            // Calcula e devolve o valor de inSampleSize
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    /**
     * Two-pass decode: the first pass only reads the dimensions, the second decodes pixels at the
     * computed sample size. If a stream cannot be opened it stays null, decodeStream then returns
     * null, and the caller receives a null bitmap.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // With this flag the decoder fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;

        InputStream input = null;

        try {
            input = context.getContentResolver().openInputStream(uri);

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        }

        BitmapFactory.decodeStream(input, null, options);
        // The bounds pass has consumed the stream, so it is closed here and the URI is opened
        // again for the real decode.
        closeQuietly(input);

        // Calcula inSampleSize()
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Must be reset, or the second pass would again return no pixels.
        options.inJustDecodeBounds = false;

        try {
            input = context.getContentResolver().openInputStream(uri);

        } catch (FileNotFoundException e) {

            e.printStackTrace();
            input = null;
        }

        //Decodifica o bitmap com inSampleSize setado
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        closeQuietly(input);
        return bitmap;
    }

    /**
     * Accepts null and only prints an IOException, so callers can run it even after a failed open.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the date comes from the picker; hour, minute and second keep the current time because
     * Calendar.getInstance starts at now. Both APIs number months from 0, so the month passes
     * straight through.
     */
    public static Date getDateFromPicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Seconds are forced to 0, but milliseconds keep the value from the current time. Example: 2
     * in the month field with 14:30 yields the 3rd month at 14:30:00.
     */
    public static Calendar getCalendarFromPickers(DatePicker datePicker, TimePicker timePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        int hour;
        int minute;

        // getHour and getMinute exist only from API 23; older devices use the Integer-returning
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        }else{
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, 0);

        return calendar;
    }

    /**
     * Guards the case where no upload has been started yet and the dialog was never created.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Any content provider that returns images can answer; its reply comes back to
     * onActivityResult under request code 101.
     */
    private void pickImage() {

        Log.d("Storage#AddEvent", "launchCamera");
        // Pick an image from storage
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 101);
    }

    /**
     * Called for upload_completed and upload_error broadcasts and from onNewIntent. Both URIs are
     * overwritten; an extra that is missing becomes null, so onUserReady then saves nothing and a
     * later save click finds no fileUri and saves without a picture.
     */
    private void readTransferExtras(Intent data) {
        downloadUri = data.getParcelableExtra("extra_download_url");
        fileUri = data.getParcelableExtra("extra_file_uri");
        onUserReady(auth.getCurrentUser());
    }

    /**
     * Two-step dialog: the first OK fixes the date and reveals the time picker, the second builds
     * startCalendar and fills the visible label. Cancelling keeps any earlier startCalendar, and
     * any exception while building is swallowed, leaving no dialog.
     */
    private void showStartDateDialog() {
        try {
            // Display the date picker

            final Dialog dialog = new Dialog(
                    this);
            // Setando o layout do dialog do alerta
            dialog.setContentView(R.layout.custom_dialog_date);

            // Cancel button
            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            // OK button
            okButton = (Button) dialog.findViewById(R.id.okButton);
            okButton.setText("Definir Data Inicial");
            // Date Picker
            datePicker = (DatePicker) dialog.findViewById(R.id.datePicker1);
            // One second before now keeps today selectable while past days are blocked.
            datePicker.setMinDate(System.currentTimeMillis() - 1000);
            // Relative Layout que engloba o TimePicker
            timeLayout = (RelativeLayout) dialog.findViewById(R.id.horaLinear);
            //Textview com a data escolhida
            dateLabel = (TextView) dialog.findViewById(R.id.dateLabel);
            // Time Picker
            timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
            timePicker.setIs24HourView(true);

            datePicker.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the time layout's space reserved while the date picker is shown.
            timeLayout.setVisibility(View.INVISIBLE);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The date picker's visibility is the only step state: visible means the OK
                    // click is the date step.
                    if (datePicker.getVisibility() == View.VISIBLE) {
                        //O datePicker ainda está visivel, então a tarefa deve ser a de definir a data
                        timeLayout.setVisibility(View.VISIBLE);
                        datePicker.setVisibility(View.INVISIBLE);

                        // No locale is given, so day and month names follow the device default.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd - yyyy");

                        String strDate = sdf.format(getDateFromPicker(datePicker));

                        dateLabel.setText(strDate);
                        okButton.setText("Definir Hora Inicial");

                    }else {
                        //Data já definida, agora define a hora.
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "EEE, MMM dd HH:mm - yyyy");
                        startCalendar = getCalendarFromPickers(datePicker, timePicker);

                        //Set the data formatada
                        String strDate = sdf.format(startCalendar.getTime());

                        // Associa a data ao campo de texto
                        startDateLabel.setText(strDate);
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();

        }catch (Exception ex) {

        }
    }

    /**
     * Same two-step flow as the start dialog, with the end date bounded by startCalendar. If no
     * start was chosen yet, startCalendar.getTimeInMillis throws, the catch swallows it and no
     * dialog appears, so the start must be set first.
     */
    private void showEndDateDialog() {
        try {
            // Display the date picker

            final Dialog dialog = new Dialog(
                    this);
            // Setando o layout do dialog do alerta
            dialog.setContentView(R.layout.custom_dialog_date);

            // Cancel button
            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            // OK button
            okButton = (Button) dialog.findViewById(R.id.okButton);
            okButton.setText("Definir Data Final");
            // Date Picker
            datePicker = (DatePicker) dialog.findViewById(R.id.datePicker1);
            datePicker.setMinDate(startCalendar.getTimeInMillis());
            // Relative Layout que engloba o TimePicker
            timeLayout = (RelativeLayout) dialog.findViewById(R.id.horaLinear);
            //Textview com a data escolhida
            dateLabel = (TextView) dialog.findViewById(R.id.dateLabel);
            // Time Picker
            timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
            timePicker.setIs24HourView(true);

            datePicker.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.INVISIBLE);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (datePicker.getVisibility() == View.VISIBLE) {
                        //O datePicker ainda está visivel, então a tarefa deve ser a de definir a data
                        timeLayout.setVisibility(View.VISIBLE);
                        datePicker.setVisibility(View.INVISIBLE);

                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd - yyyy");

                        String strDate = sdf.format(getDateFromPicker(datePicker));

                        dateLabel.setText(strDate);
                        okButton.setText("Definir Hora Final");

                    } else {
                        //Data já definida, agora define a hora.
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "EEE, MMM dd HH:mm - yyyy");
                        endCalendar = getCalendarFromPickers(datePicker, timePicker);

                        //Set the data formatada
                        String strDate = sdf.format(endCalendar.getTime());

                        // Associa a data ao campo de texto
                        endDateLabel.setText(strDate);
                        dialog.dismiss();
                        // Both values are epoch milliseconds, the form in which EventData receives
                        // them.
                        Log.v("Data inicial:", "" + startCalendar.getTimeInMillis());
                        Log.v("Data Final:", "" + endCalendar.getTimeInMillis());
                    }
                }
            });

            dialog.show();

        } catch (Exception ex) {

        }
    }

    /**
     * Rotates about the origin through a Matrix; createBitmap fits the result to the rotated
     * bounds, so 90 and 270 degrees swap width and height, and filtering smooths the resampled
     * pixels.
     */
    public static Bitmap rotateBitmap(Bitmap original, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    /**
     * Built without buttons, so it is dismissed with back or a touch outside.
     */
    private void showAlert(String title, String message) {
        AlertDialog alert =
                new AlertDialog.Builder(AddEventActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .create();
        alert.show();
    }

    /**
     * Created lazily on first use and then reused; only the caption changes between calls.
     */
    private void showProgressDialog(String caption) {
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(AddEventActivity.this);
            progressDialog.setIndeterminate(true);
        }

        progressDialog.setMessage(caption);
        progressDialog.show();
    }

    /**
     * Saves only when downloadUri is set, meaning an upload has reported its URL. Called from
     * onStart, uploadFile and readTransferExtras, so a finished upload saves whichever of these
     * runs next.
     */
    private void onUserReady(FirebaseUser user) {
        if (downloadUri != null) {
            // There is an image, so display the image and hide the image field
            imagePreview.setVisibility(View.VISIBLE);
            imageInput.setVisibility(View.GONE);

            saveEvent(user.getUid());
        }
    }

    /**
     * Order matters: onUserReady runs first and saves if an earlier URL is still present, then
     * downloadUri is cleared so only the coming broadcast can trigger the save. The service
     * receives the event key and node name so the stored file matches the event.
     */
    private void uploadFile(Uri fileUri) {

        // Upload the image and save with the event
        Log.d("Storage#AddEvent", "uploadFromUri:src:" + fileUri.toString());
        this.fileUri = fileUri;
        onUserReady(auth.getCurrentUser());

        downloadUri = null;

        // Start MyUploadService to upload the file
        startService(new Intent(this, MyUploadService.class)
                .putExtra("extra_file_uri", fileUri)
                .putExtra("extra_file_key", eventKey)
                .putExtra("extra_child_name", eventsNode)
                .setAction("action_upload"));

        // Show loading spinner
        showProgressDialog(getString(R.string.progress_uploading));
    }

    /**
     * Checks the form again, then writes the event, the user link and the GeoFire position under
     * eventKey. An event without a picture stores an empty image URL.
     */
    private void saveEvent(String userId){
        // Save the event at /eventos/$key and link it at /users/$userid/eventos/$key

        final GeoFire geoFire = new GeoFire(geoFireReference);
        String imageUrl = "";

        if (downloadUri != null) {
            imageUrl = downloadUri.toString();
        }

        // Only null is tested for churchName here; the empty-name case is stopped earlier by the
        // save click handler.
        if (!nameInput.getText().toString().isEmpty() && !descriptionInput.getText().toString().isEmpty()
                && !(addressInput == null) && !(startCalendar == null) && !(endCalendar == null) && !(churchName == null)
                && !(location == null)) {

            String eventName = nameInput.getText().toString();
            String eventDescription = descriptionInput.getText().toString();
            double latitude = location.latitude;
            double longitude = location.longitude;
            String address = addressInput.getText().toString();
            // The church is named by the user (there is no place picker): its name, made a valid key, is the place id.
            category = churchName.replaceAll("[.#$\\[\\]/]", "_");
            EventData newEvent = new EventData(eventName, eventDescription, userId, address, startCalendar.getTimeInMillis(),
                    endCalendar.getTimeInMillis(), churchName, imageUrl, category, frequency);

            // None of the three writes is awaited; the screen moves on right after issuing them.
            database.child(eventsNode).child(eventKey).setValue(newEvent);
            database.child("users").child(userId).child(eventsNode).child(eventKey).setValue(true);
            geoFire.setLocation(eventKey, new GeoLocation(latitude, longitude));
            // Starting the list and finishing keeps back navigation from returning to a submitted
            // form.
            startActivity(new Intent(AddEventActivity.this, MainIgrejasActivity.class));
            // Cleared so onUserReady cannot save the same key a second time.
            downloadUri = null;
            finish();

        }else{
            // Each missing field is prepended, so the list reads in reverse check order with a
            // trailing comma. Example: empty title and church give "church, title, ".
            String errormessage = "";
            if (nameInput.getText().toString().isEmpty()) {
                errormessage = getString(R.string.event_titulo) + ", ";
            } if (descriptionInput.getText().toString().isEmpty()) {
                errormessage = getString(R.string.event_descricao) + ", " + errormessage;
            } if ((addressInput == null)) {
                errormessage = getString(R.string.event_address) + ", " + errormessage;
            } if ((startCalendar == null)) {
                errormessage = getString(R.string.event_inicio) + ", " + errormessage;
            } if ((endCalendar == null)) {
                errormessage = getString(R.string.event_datend) + ", " + errormessage;
            } if ((churchName == null)) {
                errormessage = getString(R.string.event_church) + ", " + errormessage;
            }
            Snackbar.make(coordinatorLayout, getString(R.string.check_login) + " " +
                    errormessage, Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Returns the first of up to five matches. A null list returns null; an empty list makes
     * get(0) throw, and that or a geocoder IOException is swallowed, so the result is null. The
     * lookup is synchronous and runs inside the save click.
     */
    public LatLng geocodeAddress(Context context, String strAddress){

        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng latlng = null;

        try{
            address = coder.getFromLocationName(strAddress,5);

            if(address == null){
                return null;
            }

            Address location = address.get(0);
            latlng = new LatLng(location.getLatitude(),location.getLongitude());

        }catch(Exception ex){

        }

        return latlng;
    }

    /**
     * Scales so the longer side fits the screen width, then decodes at that size. Example on a
     * 1080-pixel-wide screen: a 3000x4000 portrait gives a factor of 1080/4000 = 0.27 and asks for
     * 810x1080; square pictures take the width branch.
     */
    Bitmap loadScaledBitmap(Uri uri) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        InputStream data = null;

        try {
            data = getContentResolver().openInputStream(uri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(data, null, options);
        closeQuietly(data);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        try {
            data = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        closeQuietly(data);

        float scaleFactor = 1.0f;
        if(imageWidth < imageHeight){
            if(imageHeight*1f > width*1f){
                scaleFactor = (width*1f)/(imageHeight*1f);
            }
        }else{

            if(imageWidth*1f > width*1f){
                scaleFactor = (width*1f)/(imageWidth*1f);
            }
        }
        // decodeSampledBitmap reopens the URI itself, so only the computed target size is carried
        // over.
        return decodeSampledBitmap(this, uri, (int) (imageWidth*scaleFactor), (int) (imageHeight*scaleFactor));
    }

    /**
     * Handles only the image pick. fileUri is set before decoding, so even if decoding or EXIF
     * reading throws and the exception is swallowed, the picture is still uploaded on save, just
     * without a preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("Storage#AddEvent", "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        if (requestCode == 101) {

            if (resultCode == RESULT_OK) {
                fileUri = data.getData();
                Log.d("Storage#AddEvent", "onActivityResult:" + fileUri);
                if (fileUri != null) {

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;

                        Bitmap bitmap = loadScaledBitmap(fileUri);

                        //Verifica a rotação da imagem se houver

                        InputStream in;
                        in = getContentResolver().openInputStream(fileUri);

                        ExifInterface ei;
                        try {
                            ei = new ExifInterface(in);
                        } finally {
                            closeQuietly(in);
                        }

                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);

                        // Only the three pure rotations are corrected; normal, undefined and
                        // mirrored orientations keep the decoded bitmap.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = rotateBitmap(bitmap,  90.0f);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = rotateBitmap(bitmap, 180.0f);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = rotateBitmap(bitmap, 270.0f);
                                break;

                            case ExifInterface.ORIENTATION_NORMAL:
                            default:
                                break;
                        }

                        selectedBitmap = bitmap;
                        // Set the display image
                        Log.d("Storage#AddEvent", "onActivityResult:2" + selectedBitmap);
                        imagePreview.setVisibility(View.VISIBLE);
                        imageInput.setVisibility(View.GONE);
                        imagePreview.setImageBitmap(selectedBitmap);

                    }catch (Exception ex) {

                    }

                } else {
                    Log.w("Storage#AddEvent", "File URI is null");
                }
            } else {
                // A cancelled pick leaves any previous fileUri and preview untouched.
                Toast.makeText(this, "Taking picture failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backupManager = new BackupManager(this);
        preferences = getSharedPreferences("Options", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // The theme must be set before super.onCreate and setContentView, or the layout would
        // inflate with the manifest theme.
        themeMode = preferences.getInt("modo", 0);
        if(themeMode >=1){
            setTheme(BibleUtils.themeForMode(themeMode, false));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        auth = FirebaseAuth.getInstance();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // getSupportActionBar can return null; that failure is swallowed and the up arrow is
        // simply absent.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            
        }

        // Initialize Database
        database = FirebaseDatabase.getInstance().getReference();

        geoFireReference = FirebaseDatabase.getInstance().getReference("/eventos/geofire");

        // push() makes a unique, time-ordered key on the device without a network round trip; the
        // key is reserved even if nothing is ever saved.
        eventKey = database.child(eventsNode).push().getKey();

        // Initialize views
        saveButton = (Button) findViewById(R.id.salvarButton);
        nameInput = (EditText) findViewById(R.id.nome);
        descriptionInput = (EditText) findViewById(R.id.desc);
        placesIntentLayout = (LinearLayout) findViewById(R.id.placesIntent);
        placeAutocompleteLayout = (LinearLayout) findViewById(R.id.placeAutocompleteIntent);
        imageLayout = (LinearLayout) findViewById(R.id.imagemIntent);
        startDateLayout = (LinearLayout) findViewById(R.id.dateIntent);
        endDateLayout = (LinearLayout) findViewById(R.id.dateIntent2);
        addressInput = (EditText) findViewById(R.id.local);
        churchInput = (EditText) findViewById(R.id.igreja);
        imageInput = (EditText) findViewById(R.id.imagem_edit);
        startDateLabel = (TextView) findViewById(R.id.dataLabel);
        endDateLabel = (TextView) findViewById(R.id.dataLabel2);
        imagePreview = (ImageView) findViewById(R.id.image_view);
        frequencySpinner = findViewById(R.id.spinnerFrequency);
        // Matches the spinner's first position until the listener reports a choice.
        frequency = 0;

        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                frequency = i;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Setup dos OnClickListeners

        startDateLayout.setOnClickListener (new View.OnClickListener (){
            public void onClick (View view) {

                showStartDateDialog();
            }
        });

        endDateLayout.setOnClickListener (new View.OnClickListener (){
            public void onClick (View view) {
                showEndDateDialog();
            }
        });

        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        imageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Church name and location are re-read on every click, so editing the address
                // after a failed save is picked up.
                churchName = churchInput.getText().toString();
                location = geocodeAddress(AddEventActivity.this, addressInput.getText().toString());

                // Any failed check stops the save. When only the geocode fails, no field name
                // follows the prefix in the message.
                if (nameInput.getText().toString().isEmpty() || descriptionInput.getText().toString().isEmpty()
                        || (addressInput == null) || (startCalendar == null) || (endCalendar == null) || (churchName.isEmpty())
                        || (location == null)) {

                    String errormessage = "";
                    if (nameInput.getText().toString().isEmpty()) {
                        errormessage = getString(R.string.event_titulo) + ", ";
                    } if (descriptionInput.getText().toString().isEmpty()) {
                        errormessage = getString(R.string.event_descricao) + ", " + errormessage;
                    } if ((addressInput == null)) {
                        errormessage = getString(R.string.event_address) + ", " + errormessage;
                    } if ((startCalendar == null)) {
                        errormessage = getString(R.string.event_inicio) + ", " + errormessage;
                    } if ((endCalendar == null)) {
                        errormessage = getString(R.string.event_datend) + ", " + errormessage;
                    }
                    if ((churchName.isEmpty())) {
                        errormessage = getString(R.string.event_church) + ", " + errormessage;
                    }
                    Snackbar.make(coordinatorLayout, getString(R.string.check_login) + " " +
                            errormessage, Snackbar.LENGTH_LONG).show();

                } else {
                    // Upload the image first if one was picked, else save right away

                    if (fileUri != null) {
                        uploadFile(fileUri);
                    } else {
                        saveEvent(user.getUid());
                    }
                }
            }
        });

        // Restore instance state
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("key_file_uri");
            downloadUri = savedInstanceState.getParcelable("key_download_url");
        }

        // Handles a launch intent that already carries an upload result; transferReceiver is not
        // needed for this.
        onNewIntent(getIntent());
        // Local broadcast receiver
        transferReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Storage#AddEvent", "onReceive:" + intent);
                dismissProgressDialog();

                switch (intent.getAction()) {
                    case "download_completed":
                        // Get number of bytes downloaded
                        long numBytes = intent.getLongExtra("extra_bytes_downloaded", 0);

                        // Alert success
                        showAlert(
                                getString(R.string.success),
                                String.format(Locale.getDefault(),
                                        "%d bytes downloaded from %s",
                                        numBytes,
                                        intent.getStringExtra("extra_download_path")));
                        break;
                    case "download_error":
                        // Alert failure
                        showAlert(
                                "Error",
                                String.format(Locale.getDefault(),
                                        "Failed to download from %s",
                                        intent.getStringExtra("extra_download_path")));
                        break;
                    case "upload_completed":
                    case "upload_error":
                        readTransferExtras(intent);
                        break;
                }
            }
        };

        // Runs after setDisplayHomeAsUpEnabled, so the navigation icon exists; requireNonNull
        // throws if the toolbar lacks either icon.
        if(BibleUtils.isDarkTheme(themeMode)) {
            Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            Objects.requireNonNull(toolbar.getOverflowIcon()).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.WHITE);
        }
    }

    /**
     * Lets a result intent delivered to an existing instance reach readTransferExtras as well.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("extra_download_url")) {
            readTransferExtras(intent);
        }
    }

    /**
     * Up navigation starts the list screen explicitly and finishes this one, discarding the form.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, MainIgrejasActivity.class);

                startActivity(upIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keys match the ones read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Save instance state
        out.putParcelable("key_file_uri", fileUri);
        out.putParcelable("key_download_url", downloadUri);
    }

    /**
     * The pending save is checked before the receiver is registered; one receiver listens to both
     * the download and upload filters.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Salva o evento se a imagem já foi enviada
        onUserReady(auth.getCurrentUser());

        // Register transfer receiver
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(transferReceiver, MyDownloadService.getIntentFilter());
        manager.registerReceiver(transferReceiver, MyUploadService.getIntentFilter());
    }

    /**
     * LocalBroadcastManager does not queue broadcasts, so transfer results sent while stopped do
     * not reach this receiver.
     */
    @Override
    public void onStop() {
        super.onStop();


        // Unregister transfer receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferReceiver);
    }
}
