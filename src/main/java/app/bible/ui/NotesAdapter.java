/*
 * Shows saved verse notes as cards in a RecyclerView and lets the user open, copy, share, edit or
 * delete each one. Notes live in the "Options" shared preferences under keys of the form
 * anotacoes_book_chapter_verse. onBindViewHolder stores each row's book, chapter, verse and text
 * as view tags, and the click listeners read those tags back instead of the list. Edits and
 * deletions write to the preferences with a synchronous commit, tell BackupManager the data
 * changed, then update the in-memory list and notify the adapter. Card taps store the reading
 * position before starting YourAppMainActivity, and sharing offers a chooser of installed
 * plain-text send targets.
 */
package app.bible.ui;

import utils.BibleUtils;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder>  {

    /**
     * The list that is displayed and counted. At construction allNotes is the very same list
     * object; only setNotes makes this a separate copy.
     */
    private List<LabelItem> notes;
    private List<LabelItem> allNotes;

    public Context context;
    private SharedPreferences.Editor prefsEditor;
    ViewGroup parent;
    /**
     * The last edit dialog opened and its text box; the save and cancel listeners read these
     * fields, so only one open dialog is tracked at a time.
     */
    AlertDialog dialog;
    EditText noteEditText;
    ShareDialog shareHelper;
    private SharedPreferences prefs;
    private BackupManager backupManager;
    /**
     * Book names for the version read at construction; they are loaded once and not refreshed.
     */
    String[] verses;
    CallbackManager tracker;
    /**
     * Read once in the constructor, so a version changed later is only seen by a new adapter; it
     * forms part of the Facebook share link.
     */
    String version;
    /**
     * When true and the list holds exactly one item, that row is bound with its action buttons
     * hidden.
     */
    Boolean emptyFlag = false;

    @Override
    public int getItemCount() {
        // Counts the displayed list, not allNotes.
        return notes.size();
    }

    public NotesAdapter(List<LabelItem> notes, Context context, ViewGroup parent, Boolean emptyFlag) {
        this.notes = notes;
        this.allNotes = notes;
        this.context = context;
        this.parent = parent;

        // Both Facebook helpers need an Activity; the cast throws when context is not one, and the
        // adapter is still built.
        try {
            tracker = CallbackManager.Factory.create();
            shareHelper = new ShareDialog((Activity) context);
        }

        catch(Exception | IllegalAccessError e) {
            // Ignored: the sharing helpers stay null
        }

        backupManager = new BackupManager(context);
        // "Options" is the same file used for notes and the reader position.
        prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        // Falls back to the version named in the string resources when none has been saved.
        version =  prefs.getString("versaob", context.getString(R.string.versaob));
        verses = BibleUtils.getBookNames(version, context);

        // One editor is shared by every listener; each write path ends with commit so changes land
        // before the next step.
        prefsEditor = prefs.edit();
        this.emptyFlag = emptyFlag;
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView noteView;
        protected ImageView editButton;
        protected ImageView deleteButton;
        protected ImageView shareButton;
        protected ImageView copyButton;
        protected CardView cardView;

        public NoteViewHolder(View view, Context context) {
            super(view);

        // Views are looked up once per holder, so binding only sets text, tags and listeners.
        titleView = (TextView) view.findViewById(R.id.title);
        noteView = (TextView) view.findViewById(R.id.nota);
        editButton = (ImageView) view.findViewById(R.id.imageEdit);
        shareButton = (ImageView) view.findViewById(R.id.imageShare);
        copyButton = (ImageView) view.findViewById(R.id.imageCopy);
        deleteButton = (ImageView) view.findViewById(R.id.imageErase);
        cardView = (CardView) view.findViewById(R.id.card_view);

        }

    }

    @NonNull
    @Override
    public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card itself.
        View cardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardnoteslayout, parent, false);

        return new NoteViewHolder(cardView, context);
    }

    /**
     * Opens an edit box prefilled with the note stored for this reference. The key matches the
     * delete tag, e.g. book 1, chapter 3, verse 16 gives anotacoes_1_3_16. position names the row
     * refreshed after saving.
     */
    protected void showNoteDialog(String title, String msg, int book, int chapter, int verse, View  view, int position) {
        final String vername = "anotacoes_"+book+"_"+chapter+"_"+(verse);
        final String verse_annotation = prefs.getString(vername, "");

            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            View promptsView = inflater.inflate(R.layout.custom_dialog, (ViewGroup) view.findViewById(R.id.layout_root));

            View cancel_button = (Button) promptsView.findViewById(R.id.btncancel);
            ImageView ok_button = (ImageView) promptsView.findViewById(R.id.btnsave);
            ok_button.setColorFilter(BibleUtils.getColorFromAttr(context, R.attr.colorAccent));

            ImageView delete_button = (ImageView) promptsView.findViewById(R.id.btndelete);
            // Only save and cancel are offered in this dialog; delete, share and copy are hidden.
            delete_button.setVisibility(View.GONE);

            ImageView share_button = (ImageView) promptsView.findViewById(R.id.btnshare);
            share_button.setVisibility(View.GONE);

            ImageView copy_button = (ImageView) promptsView.findViewById(R.id.btncopy);
            copy_button.setVisibility(View.GONE);

            cancel_button.setVisibility(View.VISIBLE);

            //Anotações
            noteEditText = (EditText) promptsView
                    .findViewById(R.id.txtanotacoes);
            noteEditText.setText(verse_annotation);


            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(promptsView);

            // create alert dialog
            dialog = alertDialogBuilder.create();


        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });


            ok_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is written even when empty, so an emptied note stays as an empty
                    // string instead of being removed.
                    prefsEditor.putString(vername ,noteEditText.getText().toString()).commit();
                    backupManager.dataChanged();
                    dialog.cancel();

                    // The row's model is changed in place and passed as a payload, so only that
                    // row is rebound with the new text.
                    LabelItem dataModel = notes.get(position);
                    dataModel.subtitle = noteEditText.getText().toString();

                    notifyItemChanged(position, dataModel);
                }
            });

        dialog.show();
    }


    @Override
    public void onBindViewHolder(@NonNull final NoteViewHolder noteViewHolder, final int position) {

        // Each listener below reads the values copied into view tags at this point.
        LabelItem currentReview = notes.get(position);

        noteViewHolder.titleView.setText(currentReview.label);
        noteViewHolder.noteView.setText(currentReview.subtitle);
        // The card tag holds the code from BibleUtils.getBookCode, while the delete and edit tags
        // keep the raw iconRes number that note keys use.
        noteViewHolder.cardView.setTag(R.string.livro, BibleUtils.getBookCode(currentReview.iconRes.intValue()));
        noteViewHolder.cardView.setTag(R.string.capitulo, currentReview.badgeRes);
        noteViewHolder.cardView.setTag(R.string.versiculo, currentReview.flagDrawable);
        noteViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The tapped reference is saved as livro, cap and ver, and commit finishes
                    // writing before the activity starts.
                    prefsEditor.putString("livro", String.valueOf(v.getTag(R.string.livro)));
                    prefsEditor.putInt("cap", (Integer) v.getTag(R.string.capitulo));
                    prefsEditor.putInt("ver", (Integer) v.getTag(R.string.versiculo));
                    prefsEditor.commit();
                    backupManager.dataChanged();

                    // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                    Intent intent = new Intent(context, YourAppMainActivity.class);

                    ((Activity) context).startActivity(intent);


            }
        });


        // The copied text is the subtitle at bind time; a later edit is picked up when the row is
        // rebound.
        noteViewHolder.copyButton.setTag(currentReview.subtitle);

        noteViewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(String.valueOf(v.getTag()));
                Snackbar.make(noteViewHolder.itemView, context.getString(R.string.copiarm),
                        Snackbar.LENGTH_LONG)
                        .show();
            }

        });

        //Delete Button
        noteViewHolder.deleteButton.setTag("anotacoes_"+currentReview.iconRes+"_"+currentReview.badgeRes+"_"+(currentReview.flagDrawable));

        noteViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setMessage(context.getString(R.string.ebookmark))
                        .setTitle(context.getString(R.string.anotacoes))
                        .setCancelable(true)
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                    Log.v("Removi", String.valueOf(v.getTag()));
                    prefsEditor.remove(String.valueOf(v.getTag())).commit();
                    backupManager.dataChanged();
                    // The position is read when the user confirms, not at bind, so rows shifted by
                    // earlier deletions resolve correctly.
                    int removed = noteViewHolder.getAdapterPosition();
                    // A note deleted from a search result also leaves the full list it came from.
                    allNotes.remove(notes.remove(removed));

                    notifyItemRemoved(removed);
                    // Rebinds from the removed index onward; the count passed is the full size,
                    // which covers every shifted row.
                    notifyItemRangeChanged(removed, getItemCount());
                            }
                        })
                        .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Nothing to do for the 'NO' Button
                            }
                        }).show();
            }
        });

        //Share Button
        noteViewHolder.shareButton.setTag(R.string.anotacoes_texto, currentReview.subtitle);
        // The same book code form as the card is used here, since it goes into the share link.
        noteViewHolder.shareButton.setTag(R.string.livro, BibleUtils.getBookCode(currentReview.iconRes.intValue()));
        noteViewHolder.shareButton.setTag(R.string.capitulo, currentReview.badgeRes);
        noteViewHolder.shareButton.setTag(R.string.versiculo, currentReview.flagDrawable);

        noteViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The chapter and verse tags are cast back to Integer, so they must always be set
                // as Integer values at bind time.
                share(String.valueOf(v.getTag(R.string.anotacoes_texto)), String.valueOf(v.getTag(R.string.livro)), (Integer) (v.getTag(R.string.capitulo)), (Integer)v.getTag(R.string.versiculo));


            }

         });

        //Edit Button
        noteViewHolder.editButton.setTag(R.string.anotacoes_texto, currentReview.subtitle);
        // The raw iconRes is kept so showNoteDialog rebuilds the same preference key the note was
        // saved under.
        noteViewHolder.editButton.setTag(R.string.livro, currentReview.iconRes);
        noteViewHolder.editButton.setTag(R.string.capitulo, currentReview.badgeRes);
        noteViewHolder.editButton.setTag(R.string.versiculo, currentReview.flagDrawable);


        noteViewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the holder at click time, so a row moved by a deletion
                // still edits the right item.
                showNoteDialog(context.getString(R.string.anotacoes), context.getString(R.string.eanotacoes), (Integer)v.getTag(R.string.livro), (Integer)v.getTag(R.string.capitulo), (Integer)v.getTag(R.string.versiculo), v, noteViewHolder.getAdapterPosition());
            }

        });

        Log.v("NOTAS", "itemcount " + String.valueOf(getItemCount()));
        Log.v("NOTAS", "zerou " + String.valueOf(emptyFlag));
        // Hides the buttons only; the card stays clickable and its text still shows.
        if(getItemCount() == 1 && emptyFlag) {
            noteViewHolder.editButton.setVisibility(View.INVISIBLE);
            noteViewHolder.copyButton.setVisibility(View.INVISIBLE);
            noteViewHolder.shareButton.setVisibility(View.INVISIBLE);
            noteViewHolder.deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setNotes(List<LabelItem> notes) {
        // Copies into a new list, so later changes to the caller's list stay separate; a deletion
        // here also reaches the list given to the constructor.
        this.notes = new ArrayList<>();
        this.notes.addAll(notes);
        // Every row is rebound since the new list may differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * Lists every activity that accepts plain-text ACTION_SEND in a dialog and sends the chosen
     * one either a Facebook link share or the note text.
     */
    public void share(final String text, final String livro, final Integer cap , final Integer ver) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        // The order returned by the package manager is reversed before it is shown.
        Collections.reverse(resInfo);
        Log.v("Share", resInfo.toString());

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle(context.getString(R.string.share));
        final AppListAdapter adapter = new AppListAdapter((Activity) context,
                R.layout.list_action, resInfo.toArray());
        builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo info = (ResolveInfo) adapter.getItem(which);
                Log.v("Share", info.activityInfo.packageName);
                // Any package whose name contains "facebook" takes this branch; if ShareDialog
                // cannot show link content, nothing is sent and the dialog simply closes.
                if (info.activityInfo.packageName.contains("facebook")) {
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                         // The link is built from the version, book code, chapter and verse, with
                         // the note text as the quote.
                         ShareLinkContent shareContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://scripture-site.example/app/" + version + "/" + livro + "/" + String.valueOf(cap) + "/" + String.valueOf(ver))).setQuote(text).build();

                        shareHelper.show(shareContent);
                    }

                } else {
                    // An explicit intent to the chosen activity carries only the note text,
                    // without the verse reference.
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    ActivityInfo activity = info.activityInfo;

                    intent.setClassName(activity.packageName, activity.name);
                    intent.setType("text/plain");

                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    ((Activity) context).startActivity(intent);

                }
            }
        });
        builderSingle.create().show();

    }
}
