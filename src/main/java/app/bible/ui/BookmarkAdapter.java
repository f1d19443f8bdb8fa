/*
 * Shows saved verse bookmarks as cards, one VerseItem per row, and wires each card's actions.
 * Tapping a card stores its book, chapter and verse tags in the "Options" preferences and opens
 * YourAppMainActivity. The copy icon puts the title and text on the clipboard. The erase icon goes
 * through DeleteClickListener and ConfirmDeleteListener, which reach back through the static
 * accessors and removeItem. The share icon opens an app chooser through shareVerse. Preference
 * values and book names are read once, in the constructor.
 */
package app.bible.ui;

import utils.BibleUtils;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.List;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    String version;
    /**
     * The caller's list itself, mutated by removeItem; entries are cast to VerseItem on bind.
     */
    private List<Object> items;
    private BackupManager backupManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private final Context context;
    /**
     * Created together with the ShareDialog; if construction throws, both stay null.
     */
    CallbackManager adsHelper;
    ShareDialog activityAdHelper;
    ViewGroup group;
    String[] bookNames;
    Boolean noAds;
    String markerYellow;
    String markerRed;
    String markerGreen;
    String markerBlue;
    String markerOrange;
    String markerPink;
    String markerPurple;

    /**
     * The Facebook SDK objects are built inside a try so that a failure, IllegalAccessError
     * included, does not stop the adapter from being created. The rest reads the Options
     * preferences: the Bible version, defaulting to R.string.versaob, selects the book name array,
     * and each marker label falls back to its string resource.
     */
    public BookmarkAdapter(Context context, List<Object> dados, ViewGroup groups) {
        this.context = context;
        items = dados;
        group = groups;
        try {
            adsHelper = CallbackManager.Factory.create();
            activityAdHelper = new ShareDialog((Activity) context);
        } catch (Exception e) {
        } catch (IllegalAccessError e) {
        }
        backupManager = new BackupManager(context);
        prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        version = prefs.getString("versaob", context.getString(R.string.versaob));
        bookNames = BibleUtils.getBookNames(version, context);
        // One editor is shared by card clicks and ConfirmDeleteListener; each caller commits its
        // own changes.
        prefsEditor = prefs.edit();
        noAds = prefs.getBoolean("compra_noads", false);
        markerYellow = prefs.getString("MarkerAmarelo", context.getString(R.string.amarelo));
        markerRed = prefs.getString("MarkerVermelho", context.getString(R.string.vermelho));
        markerGreen = prefs.getString("MarkerVerde", context.getString(R.string.verde));
        markerBlue = prefs.getString("MarkerAzul", context.getString(R.string.azul));
        markerOrange = prefs.getString("MarkerLaranja", context.getString(R.string.laranja));
        markerPink = prefs.getString("MarkerRosa", context.getString(R.string.rosa));
        markerPurple = prefs.getString("MarkerRoxo", context.getString(R.string.roxo));
    }

    /**
     * These static accessors let the delete listeners, which are separate classes in the package,
     * reach the adapter's private fields.
     */
    static BackupManager getBackupManager(BookmarkAdapter adapter) {
        return adapter.backupManager;
    }

    static SharedPreferences.Editor getPrefsEditor(BookmarkAdapter adapter) {
        return adapter.prefsEditor;
    }

    static Context getContext(BookmarkAdapter adapter) {
        return adapter.context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every eighth position starting at 0 (0, 8, 16) reports type 1 and the rest report 0; for
        // example, position 9 gives 9 % 8 = 1, so type 0. onCreateViewHolder inflates the same
        // card layout whatever the type.
        return (position % 8 == 0) ? 1 : 0 ;
    }

    /**
     * Removes the item from the shared list, then rebinds from that position onward so the later
     * rows' DeleteClickListener objects get their shifted positions; removing position 2 of 5, for
     * example, rebinds position 2 upward. If remove throws, as for an out-of-range index, the
     * whole list is redrawn instead.
     */
    public void removeItem(int position) {
        // Try block to check for exceptions
        try {

            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size());

        }
        catch (Exception ex) {
            notifyDataSetChanged();
            ex.printStackTrace();
        }
    }

    public class BookmarkHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView nota;
        private TextView typeLabel;
        private ImageView imageShare;
        private ImageView imageCopy;
        private ImageView imageErase;
        private FloatingActionButton colorMarker;
        protected CardView cardView;

        BookmarkHolder(View itemView) {
            super(itemView);
            colorMarker = (FloatingActionButton) itemView.findViewById(R.id.colorMarker);
            title = (TextView) itemView.findViewById(R.id.title);
            nota = (TextView) itemView.findViewById(R.id.nota);
            typeLabel = (TextView) itemView.findViewById(R.id.typeLabel);
            imageShare = (ImageView) itemView.findViewById(R.id.imageShare);
            imageCopy = (ImageView) itemView.findViewById(R.id.imageCopy);
            imageErase = (ImageView) itemView.findViewById(R.id.imageErase);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardbookmarklayout, parent, false);
            return new BookmarkHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);
        // The whole bind sits in a try; if the item is not a VerseItem or a view is missing, the
        // exception is swallowed and the row keeps whatever the recycled card showed.
        try {
            BookmarkHolder bookmarkHolder = (BookmarkHolder) holder;
            VerseItem bookmarkModel = (VerseItem) items.get(position);
            bookmarkHolder.title.setText(bookmarkModel.getTitle());
            // The note text is parsed as HTML, so markup in it is rendered.
            bookmarkHolder.nota.setText(Html.fromHtml(bookmarkModel.getText()));
            bookmarkHolder.typeLabel.setText(bookmarkModel.getReference());
            bookmarkHolder.colorMarker.setBackgroundTintList(ColorStateList.valueOf(bookmarkModel.getColor()));
            // The card carries its target as three keyed tags: R.string.livro holds the book code
            // derived from getChapter(), R.string.capitulo holds getVerse(), and
            // R.string.versiculo holds getBook(). The click handler reads them back from the view.
            bookmarkHolder.cardView.setTag(R.string.livro, BibleUtils.getBookCode(bookmarkModel.getChapter()));
            bookmarkHolder.cardView.setTag(R.string.capitulo, bookmarkModel.getVerse());
            bookmarkHolder.cardView.setTag(R.string.versiculo, bookmarkModel.getBook());
            bookmarkHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // commit() writes synchronously, so livro, cap and ver are stored before
                        // the activity starts. The int casts need Integer tags, and any exception,
                        // including a context that is not an Activity, is swallowed, so the tap
                        // then does nothing.
                        prefsEditor.putString("livro", String.valueOf(view.getTag(R.string.livro)));
                        prefsEditor.putInt("cap", (int) view.getTag(R.string.capitulo));
                        prefsEditor.putInt("ver", (int) view.getTag(R.string.versiculo));
                        prefsEditor.commit();
                        backupManager.dataChanged();
                        // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                        Intent intentDrawer = new Intent(context, YourAppMainActivity.class);

                        ((Activity) context).startActivity(intentDrawer);
                    } catch (Exception e) {}
                }
            });
            // The copy text is the title and body joined by ". ", read back from the tag at click
            // time.
            bookmarkHolder.imageCopy.setTag(bookmarkModel.getTitle()+". "+bookmarkModel.getText());
            bookmarkHolder.imageCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) context
                                .getSystemService(context.CLIPBOARD_SERVICE);
                        clipboard.setText(String.valueOf(view.getTag()));
                        Snackbar.make(holder.itemView, context.getString(R.string.copiarm), Snackbar.LENGTH_LONG).show();
                    }
            });
            // Builds the note_chapter_verse_book string that ConfirmDeleteListener removes as a
            // preference key; note n, chapter 1, verse 2 and book 3, for example, give n_1_2_3.
            bookmarkHolder.imageErase.setTag(bookmarkModel.getNote()+"_"+bookmarkModel.getChapter()+"_"+bookmarkModel.getVerse()+"_"+bookmarkModel.getBook());
            // A new listener per bind captures this position for the delete dialog.
            bookmarkHolder.imageErase.setOnClickListener(new DeleteClickListener(this, position));
            bookmarkHolder.imageShare.setTag(R.string.anotacoes_texto, bookmarkModel.getTitle() + ". " + bookmarkModel.getText());
            bookmarkHolder.imageShare.setTag(R.string.livro, BibleUtils.getBookCode(bookmarkModel.getChapter()));
            bookmarkHolder.imageShare.setTag(R.string.capitulo, bookmarkModel.getVerse());
            bookmarkHolder.imageShare.setTag(R.string.versiculo, bookmarkModel.getBook());

            bookmarkHolder.imageShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the message and the three location tags set just above, read back
                    // from the icon.
                    shareVerse(String.valueOf(view.getTag(R.string.anotacoes_texto)), String.valueOf(view.getTag(R.string.livro)), (Integer) view.getTag(R.string.capitulo), (Integer) view.getTag(R.string.versiculo));
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Lists every activity that accepts plain-text ACTION_SEND, reverses that order, and shows the
     * activities in an AlertDialog through AppListAdapter. A pick whose package name contains
     * "facebook" goes through the Facebook ShareDialog, with a link built from version, livro,
     * capitulo and versiculo and the message as quote; nothing happens if canShow is false. Any
     * other pick gets an explicit ACTION_SEND intent to that activity, carrying the message as
     * EXTRA_TEXT.
     */
    public void shareVerse(String mensagem, String livro, Integer capitulo, Integer versiculo) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(sendIntent, 0);
            Collections.reverse(resInfo);
            Log.v("Share", resInfo.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.share));
            // The context is cast to Activity here, so a context that is not an Activity throws
            // ClassCastException.
            final AppListAdapter adapter = new AppListAdapter((Activity) context, R.layout.list_action, resInfo.toArray());
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    ResolveInfo info = (ResolveInfo) adapter.getItem(item);
                    Log.v("Share", info.activityInfo.packageName);
                    if (info.activityInfo.packageName.contains("facebook")) {
                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            ShareLinkContent shareContent = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse("https://verses.example/app/" + version + "/" + livro + "/" + String.valueOf(capitulo) + "/" + String.valueOf(versiculo)))
                                    .setQuote(mensagem)
                                    .build();
                            activityAdHelper.show(shareContent);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, mensagem);
                        ((Activity) getContext(BookmarkAdapter.this)).startActivity(intent);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
    }

}
