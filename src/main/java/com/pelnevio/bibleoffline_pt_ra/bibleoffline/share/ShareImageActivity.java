/*
 * Lets the user build a picture of one or more Bible verses over a chosen background, then share
 * it, save it to the gallery or copy its text. onCreate reads preferences and intent extras,
 * builds the background strip and calls loadVerses, which fills a list of tappable verse rows from
 * the "bible" table and sets the caption and reference title. Taps go through verseClickListener
 * to CreateText, and both read and write the shared selectedVerses flags before rebuilding
 * mainText and titleText. A background comes from the adapter's resources, a downloaded image, or
 * a camera or gallery pick handled in onActivityResult. shareImage and saveImage then render the
 * shareImage view to a bitmap.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.share;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.db.BibleDatabaseHelper;
import app.model.BackgroundItem;
import utils.BibleUtils;

public class ShareImageActivity extends AppCompatActivity {
    /**
     * One flag per verse row, 1 for selected and 0 for not, indexed like verseViews and
     * verseTexts; loadVerses sizes it from the query's row count.
     */
    int[] selectedVerses;
    /**
     * Each view's id is set to its own index, so a tapped view's getId doubles as the index into
     * selectedVerses and verseTexts.
     */
    TextView[] verseViews;
    int verseCount;
    /**
     * Cleaned verse text without the bold number prefix; CreateText and loadVerses join these into
     * the caption.
     */
    String verseTexts[];
    TextView mainText;
    TextView titleText;
    ShareAdapter adapter;
    private ArrayList<String> pendingPermissions;
    private CoordinatorLayout coordinatorLayout;
    ImageButton insertButton;
    /**
     * Request code used for the storage request made before saving; onRequestPermissionsResult
     * matches on it.
     */
    private int storageRequestCode = 23;
    /**
     * Filled in onRequestPermissionsResult for request code 107 with the pending permissions that
     * are still not held.
     */
    private ArrayList<String> missingPermissions = new ArrayList<>();
    Bitmap shareBitmap;
    ProgressBar progressBar;
    private ArrayList<String> requestedPermissions = new ArrayList<>();
    Boolean noAds;
    LinearLayout verseContainer;
    ImageView backgroundView;
    /**
     * Content URI that the camera writes to, set by createImageUri; onActivityResult falls back to
     * it when getImageUri yields null.
     */
    private Uri cameraUri;
    String version;
    String bookKey;
    String chapterKey;
    ImageView logoView;
    BibleDatabaseHelper dbHelper;
    LinearLayout overlayLayout;
    private List<BackgroundItem> items;
    RecyclerView recyclerView;
    NestedScrollView scrollView;
    String verseKey;
    /**
     * URI of the last picked or captured image; onSaveInstanceState and onRestoreInstanceState
     * carry it across recreation under "pic_uri".
     */
    Uri picUri;
    private SharedPreferences prefs;
    String[] bookNames;
    String[] loadedBooks;
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;
    String selectedVerseList;
    /**
     * Theme mode read from the "modo" preference; 0 is the default, and 1 or more applies a theme
     * from BibleUtils.themeForMode.
     */
    Integer themeMode;
    /**
     * Set to 1 by loadVerses so the global-layout listener scrolls to the starting verse once; the
     * listener resets it to 0 after its first callback.
     */
    Integer scrollPending;


    /**
     * Runtime permissions exist from API 23, so this is true only for SDK_INT 23 and above.
     */
    private boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT > 22;
    }

    /**
     * Accepts null and swallows IOException, so the decode paths can close a stream even when
     * opening it failed.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }




    /**
     * Returns the smaller of the rounded height and width ratios, so the decoded image stays at
     * least about the requested size along one axis. Example: a 4000x3000 image with a 1000x1000
     * request gives heightRatio round(3.0)=3 and widthRatio round(4.0)=4, so 3 is returned. An
     * image that already fits in both dimensions returns 1, meaning no subsampling.
     */
    public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
        int inSampleSize;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height <= reqHeight && width <= reqWidth) {
            return 1;
        }
        int heightRatio = Math.round(((float) height) / ((float) reqHeight));
        int widthRatio = Math.round(((float) width) / ((float) reqWidth));
        if (heightRatio < widthRatio) {
            inSampleSize = heightRatio;
        } else {
            inSampleSize = widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first pass only reads the dimensions; the second decodes pixels
     * at the sample size computed from them. If the URI cannot be opened, the stream stays null
     * and the returned bitmap is null.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        Options options = new Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.decodeStream(inputStream, null, options);
        closeQuietly(inputStream);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // The first pass has consumed the stream, so a fresh one is opened for the real decode.
        InputStream reopenedStream = null;
        try {
            reopenedStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(reopenedStream, null, options);
        closeQuietly(reopenedStream);
        return bitmap;
    }

    /**
     * Returns, in the original order, the permissions from the list that hasPermission reports as
     * not held; an empty input gives an empty list.
     */
    private ArrayList<String> filterDeniedPermissions(ArrayList<String> permissions) {
        ArrayList<String> denied = new ArrayList<>();
        Iterator<String> it = permissions.iterator();
        while (it.hasNext()) {
            String permission = it.next();
            if (!hasPermission(permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Wraps the file from createImageFile in a content URI under the fixed FileProvider authority,
     * so camera apps can write to it. When the external cache dir is missing, or createImageFile
     * returns null and getUriForFile throws, both the result and cameraUri become null.
     */
    private Uri createImageUri() {
        Uri uri = null;
        if (getExternalCacheDir() != null) {
            try {
                uri = FileProvider.getUriForFile(this, "com.pelnevio.bibleoffline_pt_ra.provider", createImageFile());
            } catch (Exception unused) {
            }
        }
        // The URI is also stored in cameraUri, so onActivityResult can read the captured photo
        // from it later.
        this.cameraUri = uri;
        return uri;
    }

    /**
     * Points at one fixed file, IMG_BIBLE.jpg, inside the app's external files directory, so each
     * capture replaces the previous one. It returns null when the directory cannot be created or
     * any step throws.
     */
    private File createImageFile() {
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(getExternalFilesDir(null), "");
        try {
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.d("CAMERALOG", "failed to create directory");
                    return null;
                }
            }
            new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            return new File(file.getPath() + File.separator + "IMG_BIBLE.jpg");
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Below API 23 permissions are granted at install, so they count as held.
     */
    private boolean hasPermission(String permission) {
        // needsRuntimePermissions and the SDK_INT check test the same API level, so
        // checkSelfPermission is reached only on API 23 and above.
        return !needsRuntimePermissions() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Saving needs both read and write.
     */
    private boolean hasStoragePermissions() {
        return ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for read and write storage together under storageRequestCode; the outcome only shows a
     * Snackbar in onRequestPermissionsResult.
     */
    private void requestStoragePermissions() {
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE");
        ActivityCompat.requestPermissions(this, permissions, this.storageRequestCode);
    }

    /**
     * Rotates about the origin with filtering on; createBitmap returns a new bitmap whose width
     * and height are swapped for 90 and 270 degrees.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * OK runs the given listener and Cancel just dismisses the dialog.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", onClickListener).setNegativeButton("Cancel", null).create().show();
    }

    // Toggles the tapped verse and rebuilds the text and the reference title, joining consecutive verses as ranges
    public void CreateText(View view) {
        // The title starts as "<book name> <chapter>:", with the book name looked up by the index
        // that BibleUtils.getBookIndex returns for bookKey.
        String s1 = bookNames[BibleUtils.getBookIndex(bookKey)] + " " + this.chapterKey + ":";
        String s2 = "";
        String s = "";
        boolean first = true;
        // ultimo holds the index of the previously selected verse. Because verse number is index +
        // 1, after the increment below it equals the previous verse's number.
        int ultimo = 0;

        // Scans every verse, not only the tapped one. The tapped view's flag is toggled in
        // passing, and the caption and title are rebuilt from all flags in verse order.
        for (int i = 0; i < verseCount; ++i) {
            // Ids equal array indexes, so this matches exactly the row whose flag belongs to the
            // tapped view.
            if (this.verseViews[i].getId() == view.getId()) {
                if (this.selectedVerses[i] == 1) {
                    ((TextView) view).setBackgroundDrawable(null);
                    this.selectedVerses[i] = 0;
                } else {
                    this.selectedVerses[i] = 1;
                    ((TextView)view).setBackgroundColor(Color.LTGRAY);
                }
            }
            if (this.selectedVerses[i] == 1) {
                s += " " + this.verseTexts[i];
                if (first) {

                    s1 += (i + 1);
                    first = false;
                    ultimo = i;
                }

                else {
                    // After the increment ultimo equals i only when this verse directly follows
                    // the previously selected one.
                    ultimo++;
                    if (i == ultimo) {

                        // The text after the last "-" is the end of the current range when one is
                        // open. If it equals the previous verse's number, that end is replaced to
                        // extend the range; otherwise a new range is opened. Example, indexes
                        // 2,3,4,7: "Gen 1:3", then "Gen 1:3" differs from "3" so "-4" is added,
                        // then "4" equals "4" so the title becomes "Gen 1:3-5", then 7 is not
                        // adjacent and ",8" is added, giving "Gen 1:3-5,8".
                        String[] separated = s1.split("-");
                        String ultimo2 = separated[separated.length - 1];

                        String ultimo3 = String.valueOf(ultimo);
                        Log.v("CAMERALOG", ultimo2 + " " + ultimo3);
                        if (ultimo2.contentEquals(ultimo3)) {
                            s1 = s1.substring(0,s1.length()-ultimo3.length());
                            s1+= i+1;
                        } else {
                            s1 += "-" + (i + 1);
                        }
                    }


                    else {
                        // A gap starts a new comma-separated entry.
                        s1 += "," + (i + 1);
                    }
                    ultimo = i;
                }
            }
        }
        // With nothing selected, the caption shows the shareimageempty placeholder and the title
        // stays empty, because s2 is only filled when some text was collected.
        if (s.contentEquals("")) {
            s = getString(R.string.shareimageempty);
        } else {
            s2 = s1;
        }
        // fromHtml renders any markup left in the verse text instead of showing tags.
        this.mainText.setText(Html.fromHtml(s));
        this.titleText.setText(s2);
    }

    /**
     * Loads every row of one book and chapter into tappable views and applies the initial
     * selection. livro and capitulo are the query keys and versiculo is the 1-based verse to
     * scroll to. sver is "0" for a single verse, or a semicolon list of verse numbers.
     */
    public void loadVerses(String livro, final String capitulo, String versiculo, String sver) {

        this.dbHelper = new BibleDatabaseHelper(this);
        this.loadedBooks = BibleUtils.getBookNames(this.version, this);
        try {
            // An IOException from preparing the database becomes an Error, which is not caught by
            // the catch below and so ends the activity's startup.
            this.dbHelper.prepareDatabase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
        try {
            this.dbHelper.openReadOnly();
        } catch (SQLException e) {
            throw e;
        }
        Cursor cursor = null;
        try {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("bible",
                    new String[]{"livro", "capitulo", "versiculo", "texto"}, "livro = ? and capitulo = ?", new String[]{livro, capitulo},
                    null, null, null);
            // All three arrays are sized from the same row count, so row i, verseViews[i],
            // verseTexts[i] and selectedVerses[i] always describe the same verse.
            this.verseCount = cursor.getCount();
            this.verseViews = new TextView[cursor.getCount()];
            this.verseTexts = new String[cursor.getCount()];
            this.selectedVerses = new int[cursor.getCount()];

            for (int i = 0; i < cursor.getCount(); ++i) {
                cursor.moveToPosition(i);
                this.verseViews[i] = new TextView(this);
                // The shown row is "<b>N.</b> text". The cleanup strips <i> tags, replaces U+FFFD
                // with "à", removes "{~}", and empties whatever lies between <n> and </n>; the
                // lookbehind and lookahead keep the tags themselves.
                this.verseViews[i].setText(Html.fromHtml("<b>" + cursor.getString(2) + ".</b> " + cursor.getString(3).replace("<i>", "").replace("</i>", "").replace("\ufffd", "à").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "")));
                // The caption copy gets the same cleanup without the number prefix.
                this.verseTexts[i] = cursor.getString(3).replace("\ufffd", "à").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "").replace("<i>", "").replace("</i>", "");
                this.verseViews[i].setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.verseViews[i].setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                this.verseViews[i].setTextSize(14.0f);
                this.verseViews[i].setTextColor(BibleUtils.textColor(ShareImageActivity.this, themeMode));
                this.verseViews[i].isFocusable();
                this.verseViews[i].setOnClickListener(this.verseClickListener);
                // The last row gets 250 bottom padding and the first row 80 top padding. The
                // last-row test comes first, so a one-verse chapter receives only the last-row
                // padding.
                if (i == cursor.getCount() - 1) {
                    this.verseViews[i].setPadding(3, 0, 5, 250);
                } else if (i == 0) {
                    this.verseViews[i].setPadding(3, 80, 5, 5);
                } else {
                    this.verseViews[i].setPadding(3, 0, 5, 5);
                }

                // Using the index as id is what lets CreateText and the click listener map a
                // tapped view back to its flag.
                this.verseViews[i].setId(i);
                this.verseContainer.addView(this.verseViews[i]);
            }
            // The book key is read from the first row. With zero rows getString throws, and the
            // outer catch leaves an empty list.
            cursor.moveToPosition(0);
            this.bookKey = cursor.getString(0);
            cursor.close();
            dbHelper.close();
            Log.v("CAMERALOG", sver);
            // versiculo is 1-based, so "01" parses to 1 and gives off = 0.
            final Integer off = Integer.parseInt(versiculo) - 1;
            String livrox = this.bookNames[BibleUtils.getBookIndex(livro)];

            // Single-verse mode: the caption is the starting verse and the title is "<book>
            // <chapter>:<versiculo>" as passed in, e.g. "Gen 1:01".
            if (sver.contentEquals("0")) {
                this.mainText.setText(Html.fromHtml(this.verseTexts[off]));
                this.titleText.setText(String.format("%s %s:%s", livrox, capitulo, versiculo));
            } else {
                String s1 = livrox + " " +capitulo + ":";
                // "3;4;7" selects verses 3, 4 and 7. Capping the length at 7 keeps at most
                // seven entries, the same limit the click listener enforces.
                String[] separated = sver.split(";");
                int ig = separated.length;
                if (ig>7) ig = 7;
                int j = 1;
                String s = "";
                String ultimo2 = "ok";
                int ultimo = 0;
                boolean first = true;

                for (int i = 0; i < ig; i++) {

                    // Entries are 1-based verse numbers turned into indexes. A non-numeric or
                    // out-of-range entry throws into the outer catch, and the entries already
                    // applied stay selected.
                    j = Integer.valueOf(separated[i]);
                    --j;

                    this.verseViews[j].setBackgroundColor(Color.LTGRAY);
                    this.selectedVerses[j] = 1;

                    s += " " + this.verseTexts[j];
                    // Same range logic as CreateText, but entries are handled in the order given,
                    // not in verse order. Example "3;4;7": "Ps 23:3", then 3 follows 2 so "-4" is
                    // added, then 6 is not adjacent to 3 so ",7" is added, giving "Ps 23:3-4,7".
                    if (first) {

                        s1 += (j + 1);
                        first = false;
                    }

                    else {
                        ultimo++;
                        if (j == ultimo) {

                            String[] sep = s1.split("-");
                             ultimo2 = sep[sep.length - 1];

                            String ultimo3 = String.valueOf(ultimo);
                            Log.v("CAMERALOG", ultimo2 + " " + ultimo3);
                            if (ultimo2.contentEquals(ultimo3)) {
                                s1 = s1.substring(0,s1.length()-ultimo3.length());
                                s1+= j+1;
                            } else {
                                s1 += "-" + (j + 1);
                            }
                        }


                        else {
                            s1 += "," + (j + 1);
                        }
                    }
                    Log.v("CAMERALOG", s1);
                    // Updated for the first entry too, so the adjacency test in the next pass
                    // compares against the verse just handled.
                    ultimo = j;
                }
                mainText.setText(Html.fromHtml(s));
                titleText.setText(s1);
            }

            // The starting verse is highlighted and flagged in both modes; in list mode this
            // happens whether or not it appears in the list.
            this.verseViews[off].setBackgroundColor(Color.LTGRAY);
            this.selectedVerses[off] = 1;

            this.scrollPending = 1;


            // Screen positions are only valid after layout, so the scroll waits for a global
            // layout pass. The listener stays registered, but scrollPending drops to 0 after its
            // first call, so later layouts do not scroll again.
            this.verseContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.v("CAMERALOG", scrollPending.toString());
                        if (scrollPending == 1) {
                            int[] location = new int[2];
                            int[] location2 = new int[2];
                            verseViews[off].getLocationOnScreen(location);
                            scrollView.getLocationOnScreen(location2);
                            Log.v("CAMERALOG", location[1] + " " + location2[1]);

                            // The difference of the two screen y positions is the verse's offset
                            // inside the scroll view's content, taken before any scrolling has
                            // happened.
                            scrollView.scrollTo(0, location[1] - location2[1]);
                        }
                        scrollPending = 0;

                    }
            });
        } catch (Exception ignored) {
            // Any failure closes the cursor and helper if the cursor is still open; the exception
            // itself is dropped.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                dbHelper.close();
            }
        }
    }

    protected void copyToClipboard() {
        // The clipboard text is three lines: caption, reference title and app name.
        String text = this.mainText.getText() + "\n" + this.titleText.getText() + "\n" + getString(R.string.app_name);

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(text);
        Snackbar.make(coordinatorLayout, getString(R.string.copiarm), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Builds the background list: 16 fixed local entries followed by remote ones. ShareAdapter
     * treats positions below 16 as local resources, so the fixed count here and that threshold
     * must stay equal.
     */
    public List<BackgroundItem> buildBackgroundItems() {
        // The number of remote backgrounds comes from the Firebase Remote Config key
        // "intshareimages". The loop adds entries 1 through count-1, so 4 adds "001.jpg",
        // "002.jpg" and "003.jpg", and 0 or 1 adds none.
        long remoteCount = FirebaseRemoteConfig.getInstance().getLong("intshareimages");
        List<BackgroundItem> arrrayList = new ArrayList<BackgroundItem>();
        // The second argument is the txt the click handler tests. Only this white entry uses "1";
        // every other entry uses "0", which picks the other logo set.
        arrrayList.add(new BackgroundItem(R.color.white, "1",false,"not"));
        arrrayList.add(new BackgroundItem(R.color.black, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_bgrey, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_blue, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_brown, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_cyan, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_default, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_dpurple, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_green, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_indigo, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_lblue, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_orange, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_pink, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_purple, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_red, "0",false,"not"));
        arrrayList.add(new BackgroundItem(R.drawable.degrade_teal, "0",false,"not"));

        for (int i = 1; i < remoteCount; i++) {

            String fileName = String.format("%03d", i) + ".jpg";
            // Remote entries carry the placeholder image id 1 and transId true; the adapter loads
            // them by the file name in the last argument.
            arrrayList.add(new BackgroundItem(1, "0", true, fileName));
        }
        return arrrayList;

    }

    /**
     * Decodes a picked image so that its longer side is at most the screen width. Example: a 1080
     * px wide screen and a 3000x4000 portrait image give factor 1080/4000 = 0.27 and a request of
     * 810x1080. Both ratios round to 4, so the image is decoded at about 750x1000.
     */
    Bitmap loadScaledBitmap(Uri imagePath) {
        Bitmap bitmap = null;


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        float factor;

        InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(imagePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options on = new BitmapFactory.Options();
        on.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, on);
        closeQuietly(inputStream);

        // Only dimensions were decoded above, so these are the full-size width and height used to
        // pick the factor.
        int origHeight = on.outHeight;
        int origWidth = on.outWidth;

        // The longer of the two sides is compared with the screen width; images that already fit
        // keep factor 1.
        if (origWidth < origHeight) {
            if (origHeight > 1.0f * screenWidth) {
                factor = 1.0f * screenWidth / origHeight;
            } else factor = 1;
        } else {
            if (origWidth > 1.0f * screenWidth) {
                factor = 1.0f * screenWidth / origWidth;
            } else factor = 1;
        }
        try {
            inputStream = getContentResolver().openInputStream(imagePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        closeQuietly(inputStream);

        // The required size keeps the aspect ratio, so calculateInSampleSize sees equal ratios on
        // both axes, apart from rounding.
        int reqWidth = (int) (factor * origWidth);
        int reqHeight = (int) (factor * origHeight);

        bitmap = decodeSampledBitmap(ShareImageActivity.this, imagePath, reqWidth, reqHeight);
        return bitmap;
    }

    /**
     * Builds a chooser that offers every camera activity and every gallery activity found by
     * queryIntentActivities. Each camera intent writes to cameraUri when it exists. One intent
     * becomes the chooser's main target, and the rest go in EXTRA_INITIAL_INTENTS.
     */
    public Intent createPickerIntent() {
        Intent pickerIntent = null;

        cameraUri = createImageUri();
        List<Intent> intents = new ArrayList<Intent>();

        PackageManager packageManager = getPackageManager();

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(takePhotoIntent, 0);
        for (ResolveInfo res : listCam) {
            Intent intent = new Intent(takePhotoIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (cameraUri != null) {
                // Camera apps need an explicit grant on cameraUri so that they can write the photo
                // to the app's FileProvider file.
                getApplicationContext().grantUriPermission(res.activityInfo.packageName, cameraUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            }
            intents.add(intent);

        }

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");

        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(getContentIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(getContentIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intents.add(intent);
        }

        // The main target is the last intent in the list, usually the last gallery entry. A
        // DocumentsActivity component replaces it when one is present.
        int indexCameraIntent = intents.size() > 0 ? intents.size() - 1 : intents.size();
        try {
            // With an empty list, get(0) throws and the catch falls back to a plain image
            // GET_CONTENT intent.
            pickerIntent = intents.get(indexCameraIntent);
            for (Intent intent : intents) {
                if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                    pickerIntent = intent;
                    break;
                }
            }
            // The main target is removed from the list so it does not appear twice in the chooser.
            intents.remove(pickerIntent);
        } catch (Exception e) {
            pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickerIntent.setType("image/*");
        }


        Intent chooserIntent = Intent.createChooser(pickerIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
        return chooserIntent;
    }

    /**
     * A null result intent, or one whose action is ACTION_IMAGE_CAPTURE, is treated as a camera
     * result and gets a fresh createImageUri. That URI points at the same fixed file the camera
     * wrote. Otherwise the gallery's data URI is returned, which may be null.
     */
    public Uri getImageUri(Intent intent) {
        boolean isCamera = true;
        if (intent != null && (intent.getAction() == null || !intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
            isCamera = false;
        }
        return isCamera ? createImageUri() : intent.getData();
    }

    /**
     * Renders the shareImage frame to a bitmap and shares it as a PNG. The frame is laid out to
     * its first child's size. The PNG is written to "toshare.png" in the external cache, replacing
     * any earlier one, and sent as a content URI with a read grant. Any failure is only printed.
     */
    protected void shareImage() {
        try {
            View v = this.findViewById(R.id.shareImage);
            v.setDrawingCacheEnabled(true);

            ViewGroup vg = (FrameLayout) findViewById(R.id.shareImage);
            int height = vg.getChildAt(0).getHeight();
            // Laying the frame out to the child's full width and height makes the captured bitmap
            // cover all of the content, not just the visible part.
            v.layout(0, 0, vg.getChildAt(0).getWidth(), height);

            v.buildDrawingCache(true);
            // A copy is taken because the drawing cache is released when caching is disabled on
            // the next line.
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);

            File cachePath = getApplicationContext().getExternalCacheDir();
            File imagePath = new File(cachePath, "toshare.png");

            // The authority is the package name plus ".provider", which must match the
            // FileProvider that createImageUri also uses.
            Uri bmpUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", imagePath);
            FileOutputStream fos = new FileOutputStream(imagePath);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Renders the frame the same way and inserts it into MediaStore, with the reference title as
     * the image title and the app name as its description. The Snackbar appears only when the
     * insert returns a URI; failures stay silent.
     */
    protected void saveImage() {
        try {
            View v = this.findViewById(R.id.shareImage);
            v.setDrawingCacheEnabled(true);

            ViewGroup vg = (FrameLayout) findViewById(R.id.shareImage);
            int height = vg.getChildAt(0).getHeight();
            v.layout(0, 0, vg.getChildAt(0).getWidth(), height);

            v.buildDrawingCache(true);
            Bitmap bm = v.getDrawingCache();
            if (MediaStore.Images.Media.insertImage(getContentResolver(), bm, titleText.getText().toString(), getString(R.string.app_name)) != null) {
                Snackbar.make(coordinatorLayout, "Imagem salva", Snackbar.LENGTH_LONG).show();
            }
            v.destroyDrawingCache();
        } catch (Exception e) {
        }
    }


    /**
     * Only RESULT_OK is handled. A non-null image URI is decoded, scaled and rotated by its EXIF
     * orientation; otherwise cameraUri is decoded without rotation. Both paths switch the logo to
     * its alternate set and show overlayLayout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.v("CAMERALOG", resultCode + " -1");
        if (resultCode == Activity.RESULT_OK) {
            Log.v("CAMERALOG", getImageUri(intent) + " ");
            // Each getImageUri call on a camera result runs createImageUri again; all of them
            // resolve to the same fixed file.
            if (getImageUri(intent) != null) {
                picUri = getImageUri(intent);
                Log.v("CAMERALOG", picUri + " ");
                try {
                    Options bmOptions = new Options();
                    bmOptions.inSampleSize = 4;

                    this.shareBitmap = loadScaledBitmap(picUri);

                    // Orientation is read from a separate stream, because loadScaledBitmap opened
                    // and closed its own.
                    InputStream inputStream = getContentResolver().openInputStream(picUri);
                    ExifInterface ei = new ExifInterface(inputStream);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    closeQuietly(inputStream);
                    Bitmap rotatedBitmap = null;
                    // Orientation values other than the three rotations, including UNDEFINED and
                    // the flipped variants, leave the bitmap as decoded.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotatedBitmap = rotateBitmap(this.shareBitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotatedBitmap = rotateBitmap(this.shareBitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotatedBitmap = rotateBitmap(this.shareBitmap, 270);
                            break;
                        default:
                            rotatedBitmap = this.shareBitmap;
                    }
                    this.backgroundView.setImageBitmap(rotatedBitmap);

                    logoView.setImageResource(R.drawable.logoshareimagebranco);
                    // Versions "kja" and "apostolica" override the default logo; any other version
                    // keeps it.
                    if (version.contentEquals("kja")) {
                        logoView.setImageResource(R.drawable.logokjabranco);
                    } else if (version.contentEquals("apostolica")) {
                        logoView.setImageResource(R.drawable.logoshareapostolicabranco);
                    }
                    this.overlayLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    this.shareBitmap = loadScaledBitmap(cameraUri);
                    this.backgroundView.setImageBitmap(shareBitmap);

                    logoView.setImageResource(R.drawable.logoshareimagebranco);
                    if (version.contentEquals("kja")) {
                        logoView.setImageResource(R.drawable.logokjabranco);
                    } else if (version.contentEquals("apostolica")) {
                        logoView.setImageResource(R.drawable.logoshareapostolicabranco);
                    }
                    this.overlayLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be chosen before super.onCreate and setContentView, so it is applied to
        // the views those calls inflate.
        this.backupManager = new BackupManager(this);

        this.prefs = getSharedPreferences("Options", MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        this.noAds = this.prefs.getBoolean("compra_noads", false);
        this.themeMode = prefs.getInt("modo", 0);
        this.version = prefs.getString("versaob", getString(R.string.versaob));
        // Mode 0 keeps the manifest theme; higher modes take the theme BibleUtils.themeForMode
        // returns.
        if (this.themeMode >= 1) setTheme(BibleUtils.themeForMode(this.themeMode,false));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_image);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (BibleUtils.isDarkTheme(this.themeMode)) toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        this.coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        // Guards against a null action bar, for which the calls below would throw.
        try {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {}
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage();
            }
        });
        setTitle(getString(R.string.title_activity_share_image));
        this.recyclerView = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
        // The same list object backs both the adapter and the items field.
        List<BackgroundItem> backgrounds = buildBackgroundItems();
        this.items = backgrounds;
        this.adapter = new ShareAdapter(backgrounds, getApplication());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.recyclerView.setAdapter(this.adapter);
        this.backgroundView = (ImageView) findViewById(R.id.profileBg);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar9);
        this.insertButton = (ImageButton) findViewById(R.id.insertImagem);
        this.logoView = (ImageView) findViewById(R.id.logoshare);
        if (version.contentEquals("kja")) {
            logoView.setImageResource(R.drawable.logokjanormal);
        } else if (version.contentEquals("apostolica")) {
            logoView.setImageResource(R.drawable.logoshareapostolica);
        }
        overlayLayout = (LinearLayout) findViewById(R.id.tltransparente);
        verseContainer = (LinearLayout) findViewById(R.id.linearLayout1);
        mainText = (TextView) findViewById(R.id.textoprincipal);
        titleText = (TextView) findViewById(R.id.textotitulo);

        this.bookNames = BibleUtils.getBookNames(version, this);
        scrollView = (NestedScrollView) findViewById(R.id.nestedscrollview);

        scrollPending = 0;

        // Without extras no verses are loaded and the caption and title keep their layout
        // defaults; each missing key falls back to "01O", "01" or "01".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.bookKey = extras.getString("livrod", "01O");
            this.chapterKey = extras.getString("capd", "01");
            this.verseKey = extras.getString("verd", "01");
            this.selectedVerseList = extras.getString("sver");

            // A missing "sver" selects single-verse mode in loadVerses.
            if (this.selectedVerseList == null)

            {
                this.selectedVerseList = "0";
            }
            loadVerses(this.bookKey, this.chapterKey, this.verseKey, this.selectedVerseList);
        }

        // Non-default themes tint the up arrow white; requireNonNull throws if the toolbar has no
        // navigation icon.
        if (this.themeMode>=1){
            Drawable upArrow = toolbar.getNavigationIcon();
            Objects.requireNonNull(upArrow).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * In dark themes every menu icon is tinted white. mutate gives each icon its own state, so the
     * tint does not reach other users of the same drawable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_image, menu);
        if (BibleUtils.isDarkTheme(this.themeMode)) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Below API 33 (TIRAMISU) saving needs both storage permissions. When they are missing the
        // request is made, and the user must tap save again after granting, because the result
        // handler only shows a message.
        if (id == R.id.save) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (hasStoragePermissions()) {
                    saveImage();
                } else {
                    requestStoragePermissions();
                }
            } else {
                saveImage();
            }
            return true;
        } else if (id == R.id.copy) {
            copyToClipboard();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the read permission, decides which message is shown.
        if (requestCode == this.storageRequestCode) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(this.coordinatorLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(this.coordinatorLayout, R.string.permision_available_storage, Snackbar.LENGTH_SHORT).show();
            }
        }
        // Request code 107 comes from takePicture. Permissions from pendingPermissions that are
        // still missing are collected, and if the system says a rationale should be shown, a
        // dialog re-requests them. A null pendingPermissions throws into the empty catch.
        if (requestCode == 107) {
            try {
                Iterator<String> it = this.pendingPermissions.iterator();
                while (it.hasNext()) {
                    String permission = it.next();
                    if (!hasPermission(permission)) {
                        this.missingPermissions.add(permission);
                    }
                }
            } catch (Exception unused) {
            }
            if (this.missingPermissions.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(this.missingPermissions.get(0))) {
                showAlertDialog("These permissions are mandatory for the application. Please allow access.", new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ShareImageActivity.this.requestPermissions(ShareImageActivity.this.missingPermissions.toArray(new String[ShareImageActivity.this.missingPermissions.size()]), 107);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.picUri = bundle.getParcelable("pic_uri");
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("pic_uri", this.picUri);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Up navigation behaves exactly like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Opens the image source chooser with request code 200. Below API 33 it needs read storage
     * first; if that is missing it requests pending permissions under 107 instead, and the picker
     * is not started until the next tap.
     */
    public void takePicture(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(createPickerIntent(), 200);
                return;
            }

            this.requestedPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            ArrayList<String> filterDeniedPermissions = filterDeniedPermissions(this.requestedPermissions);
            this.pendingPermissions = filterDeniedPermissions;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && filterDeniedPermissions.size() > 0) {
                requestPermissions(this.pendingPermissions.toArray(new String[this.pendingPermissions.size()]), 107);
            }

        } else {
            startActivityForResult(createPickerIntent(), 200);
        }

    }


    /**
     * Horizontal strip of background thumbnails. A tap sets the preview background, the logo
     * variant and the overlay visibility in the enclosing activity's views.
     */
    public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> {
        String baseUrl = "";
        Context context;
        List<BackgroundItem> items = Collections.emptyList();

        public class ShareViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView textView;

            public ShareViewHolder(View view) {
                super(view);
                this.imageView = (ImageView) view.findViewById(R.id.imageview);
                this.textView = (TextView) view.findViewById(R.id.txtview);
            }
        }

        public ShareAdapter(List<BackgroundItem> list, Context context) {
            this.items = list;
            this.context = context;
            // Remote thumbnails and full images are both fetched relative to the base URL that
            // BibleUtils.getBaseUrl returns.
            this.baseUrl = BibleUtils.getBaseUrl();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ShareViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vertical_menu, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final ShareViewHolder shareViewHolder, final int position) {
            try {
                // The first 16 positions are local entries bound from their resource id; later
                // ones load a thumbnail from "/fundoshare/mini/" with degrade_brown as placeholder
                // and error image.
                if (position < 16) {
                    shareViewHolder.imageView.setImageResource(this.items.get(position).imageId);
                } else {
                    Picasso.get().load(this.baseUrl + "/fundoshare/mini/" + this.items.get(position).url).placeholder(R.drawable.degrade_brown).error(R.drawable.degrade_brown).into(shareViewHolder.imageView);
                }
            } catch (Exception e) {
            }
            shareViewHolder.textView.setText(this.items.get(position).txt);
            shareViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A txt of "0" selects one logo set and any other txt the other; a version of
                    // "kja" or "apostolica" overrides the choice within each set.
                    String backgroundShade = ShareAdapter.this.items.get(position).txt.toString();
                    Boolean transparent = ShareAdapter.this.items.get(position).transId;
                    if (backgroundShade.contentEquals("0")) {
                        logoView.setImageResource(R.drawable.logoshareimagebranco);
                        if (version.contentEquals("kja")) {
                            logoView.setImageResource(R.drawable.logokjabranco);
                        } else if (version.contentEquals("apostolica")) {
                            logoView.setImageResource(R.drawable.logoshareapostolicabranco);
                        }
                    } else {
                        logoView.setImageResource(R.drawable.logoshareimage);
                        if (version.contentEquals("kja")) {
                            logoView.setImageResource(R.drawable.logokjanormal);
                        } else if (version.contentEquals("apostolica")) {
                            logoView.setImageResource(R.drawable.logoshareapostolica);
                        }
                    }
                    if (transparent) {
                        overlayLayout.setVisibility(View.INVISIBLE);
                    } else {
                        overlayLayout.setVisibility(View.INVISIBLE);
                    }
                    // Local backgrounds are applied directly and return early. Remote ones show
                    // the progress bar and load the full image from "/fundoshare/full/". The bar
                    // is hidden again on both success and error, so it does not stay up on a
                    // failed download.
                    try {
                        if (position < 16) {
                            backgroundView.setImageResource(ShareAdapter.this.items.get(position).imageId);
                            return;
                        }
                        try {
                            progressBar.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                        Picasso.get().load(ShareAdapter.this.baseUrl + "/fundoshare/full/" + ShareAdapter.this.items.get(position).url).placeholder(R.drawable.degrade_brown).error(R.drawable.degrade_brown).into(backgroundView, new Callback() {
                            @Override
                            public void onSuccess() {


                                try {
                                    progressBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                }

                            }

                            @Override
                            public void onError(Exception ex) {
                                try {
                                    progressBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception ignored) {
                    }

                }
            });

        }
    }

    // At most seven verses can be selected; further taps on unselected verses are refused
    private View.OnClickListener verseClickListener = new View.OnClickListener(){

        // Counts the selected verses first. Below 7, any tap toggles through CreateText. At 7, a
        // tap on an unselected verse is refused with the shareimagemax message and its highlight
        // cleared, while a tap on a selected one still deselects it. Example: with 7 selected,
        // tapping verse 9 shows the message, and tapping a selected verse drops the count to 6.
        @Override
        public void onClick(View v) {
            try {
                int ver = 0;
                for (int i = 0; i < ShareImageActivity.this.verseCount; i++){
                    if (ShareImageActivity.this.selectedVerses[i] == 1) ver++;
                }
                if (ver<7) {
                    ShareImageActivity.this.CreateText(v);
                } else{
                    // The view id is its index, so this reads the tapped verse's own flag.
                    if(ShareImageActivity.this.selectedVerses[v.getId()] == 0){
                        Snackbar.make(coordinatorLayout, getString(R.string.shareimagemax), Snackbar.LENGTH_LONG).show();
                        ShareImageActivity.this.selectedVerses[v.getId()] = 0;
                        ((TextView)v).setBackgroundDrawable(null);
                    }
                    else {
                        ShareImageActivity.this.CreateText(v);
                    }
                }



                for(int i=0;i < ShareImageActivity.this.verseCount; i++){
                    ver = ShareImageActivity.this.selectedVerses[i];
                }
            } catch (Exception ignored) {
            }
        }
    };
}
