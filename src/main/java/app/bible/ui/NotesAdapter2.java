/*
 * Shows saved notes as cards and lets the user jump to, copy or share the verse each note belongs
 * to. The constructor reads the Bible version from the "Options" preferences and prepares Facebook
 * share helpers. Binding stores book, chapter and verse as view tags, and the click handlers read
 * them back. A card tap writes that position to the same preferences and opens
 * YourAppMainActivity, while the share button hands the note text and position to shareVerse,
 * which offers four targets in a dialog.
 */
package app.bible.ui;

import utils.BibleUtils;
import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotesAdapter2 extends RecyclerView.Adapter<NotesAdapter2.NoteViewHolder> {

    private List<LabelItem> items;
    public Context context;

    CallbackManager adManager;

    ShareDialog shareHelper;

    String version;
    String[] bookNames;
    private BackupManager backupManager;
    private SharedPreferences preferences;

    private SharedPreferences.Editor editor;

    /**
     * When true and the list holds exactly one note, bind hides all four action buttons while
     * keeping their space.
     */
    Boolean compact = false;

    public class NoteViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected TextView noteText;
        protected ImageView editButton;
        protected ImageView shareButton;
        protected ImageView copyButton;
        protected ImageView eraseButton;
        protected CardView card;

        public NoteViewHolder(View view, Context context) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.title);
            this.noteText = (TextView) view.findViewById(R.id.nota);
            this.editButton = (ImageView) view.findViewById(R.id.imageEdit);
            this.shareButton = (ImageView) view.findViewById(R.id.imageShare);
            this.copyButton = (ImageView) view.findViewById(R.id.imageCopy);
            this.eraseButton = (ImageView) view.findViewById(R.id.imageErase);
            this.card = (CardView) view.findViewById(R.id.card_view);
        }
    }

    public NotesAdapter2(List<LabelItem> items, Context context) {
        this.items = items;
        this.context = context;

        // Failures here, including a ClassCastException when the context is not an Activity, are
        // swallowed so construction still succeeds; the helpers then remain null.
        try {
            this.adManager = CallbackManager.Factory.create();
            this.shareHelper = new ShareDialog((Activity) this.context);
        } catch (Exception | IllegalAccessError e) {
            // Ignora falhas ao inicializar os auxiliares de compartilhamento
        }

        this.backupManager = new BackupManager(this.context);
        this.preferences = this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        // The version falls back to the bundled versaob string when none was saved; it becomes
        // part of every share link.
        this.version = preferences.getString("versaob", this.context.getString(R.string.versaob));
        this.bookNames = BibleUtils.getBookNames(this.version, this.context);
        // One editor is kept for the adapter's lifetime and reused by every card click.
        this.editor = preferences.edit();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final NoteViewHolder holder, int position) {
        final LabelItem item = items.get(position);
        holder.title.setText(item.label);
        // subtitle is rendered as HTML here, while the copy and share paths below pass the raw
        // string, not the rendered text.
        holder.noteText.setText(Html.fromHtml(item.subtitle));

        // The card carries book code, chapter and verse as tags so the click listener reads them
        // from the tapped view: the book code comes from BibleUtils.getBookCode applied to
        // iconRes, the chapter from badgeRes and the verse from flagDrawable.
        holder.card.setTag(R.string.livro, BibleUtils.getBookCode(item.iconRes));
        holder.card.setTag(R.string.capitulo, item.badgeRes);
        holder.card.setTag(R.string.versiculo, item.flagDrawable);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotesAdapter2.this.editor.putString("livro", String.valueOf(view.getTag(R.string.livro)));
                // The tags are cast to Integer and unboxed, so badgeRes and flagDrawable must hold
                // Integer values for the click to go through.
                NotesAdapter2.this.editor.putInt("cap", (Integer) view.getTag(R.string.capitulo));
                NotesAdapter2.this.editor.putInt("ver", (Integer) view.getTag(R.string.versiculo));
                // commit writes synchronously, so the values are stored before the next screen
                // starts; dataChanged then asks the backup service to schedule a backup of the
                // changed preferences.
                NotesAdapter2.this.editor.commit();
                NotesAdapter2.this.backupManager.dataChanged();
                // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                Intent intent = new Intent(view.getContext(), YourAppMainActivity.class);
                // NEW_TASK lets startActivity work even when the view's context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }
        });

        // Copiar para clipboard
        holder.copyButton.setTag(item.subtitle);
        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) NotesAdapter2.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The tag holds item.subtitle, so the clipboard receives the raw note string,
                // confirmed with a long Snackbar.
                clipboard.setText(String.valueOf(view.getTag()));
                Snackbar.make(holder.itemView, NotesAdapter2.this.context.getString(R.string.copiarm), Snackbar.LENGTH_LONG).show();
            }
        });

        // Compartilhar anotação
        holder.shareButton.setTag(R.string.anotacoes_texto, item.subtitle);
        // The tags repeat the card's book, chapter and verse so the share click needs nothing from
        // item.
        holder.shareButton.setTag(R.string.livro, BibleUtils.getBookCode(item.iconRes));
        holder.shareButton.setTag(R.string.capitulo, item.badgeRes);
        holder.shareButton.setTag(R.string.versiculo, item.flagDrawable);
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotesAdapter2.this.shareVerse(
                        String.valueOf(view.getTag(R.string.anotacoes_texto)),
                        String.valueOf(view.getTag(R.string.livro)),
                        (Integer) view.getTag(R.string.capitulo),
                        (Integer) view.getTag(R.string.versiculo));
            }
        });

        // Botões editar/apagar ficam ocultos
        holder.editButton.setVisibility(View.GONE);
        holder.eraseButton.setVisibility(View.GONE);

        // With compact on and a single note, INVISIBLE overrides the GONE above for edit and erase
        // too, so all four buttons keep their layout space but are not shown.
        if (getItemCount() == 1 && compact) {
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.copyButton.setVisibility(View.INVISIBLE);
            holder.shareButton.setVisibility(View.INVISIBLE);
            holder.eraseButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardnoteslayout, parent, false);
        return new NoteViewHolder(itemView, this.context);
    }

    /**
     * Copies the given list into a fresh ArrayList so later changes to the caller's list do not
     * reach the adapter, then redraws every row.
     */
    public void replaceItems(List<LabelItem> newItems) {
        this.items = new ArrayList<>();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Builds a four-entry chooser dialog, and the chosen index decides the target. The link used
     * for Facebook and WhatsApp ends in version/book/chapter/verse, so book "X", chapter 3 and
     * verse 16 give a link ending in "/X/3/16".
     */
    public void shareVerse(String text, String bookName, int chapter, int verse) {
        String chapterStr = String.valueOf(chapter);
        String verseStr = String.valueOf(verse);

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        PackageManager pm = this.context.getPackageManager();
        List<ResolveInfo> shareTargets = pm.queryIntentActivities(shareIntent, 0);
        Collections.reverse(shareTargets);
        Dialog dialog;

        // Label and icon order must match the which values handled below: 0 Facebook, 1 WhatsApp,
        // 2 share as image, 3 other apps.
        String[] shareOptions = {"Facebook", "WhatsApp", this.context.getString(R.string.shareimagetext), this.context.getString(R.string.shareimageapps)};
        Integer[] shareIcons = {R.drawable.facebook48, R.drawable.whatsapp48, R.drawable.photos, R.drawable.more};
        IconArrayAdapter iconAdapter = new IconArrayAdapter(this.context, shareOptions, shareIcons);

        dialog = new AlertDialog.Builder(this.context).setTitle(this.context.getString(R.string.share)).setAdapter(iconAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String shareUrl = "https://verses.example/app/" + NotesAdapter2.this.version + "/" + bookName + "/" + chapterStr + "/" + verseStr;
                if (which == 0) {
                    Log.i("Facebook", "Entrei no log do Facebook");
                    // Nothing is shown when the SDK reports it cannot show link content; the note
                    // text goes in as the quote.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        Log.i("Facebook", "Entrei no log do Facebook 2");
                        ShareLinkContent shareContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareUrl)).setQuote(text).build();
                        NotesAdapter2.this.shareHelper.show(shareContent);
                    }
                }
                if (which == 1) {
                    Intent whatsAppIntent = new Intent();
                    whatsAppIntent.setAction("android.intent.action.SEND");
                    // WhatsApp gets the text, a new line and the link; setPackage targets that app
                    // only, and a failure such as the app being absent is ignored.
                    whatsAppIntent.putExtra("android.intent.extra.TEXT", text + "\n https://verses.example/app/" + NotesAdapter2.this.version + "/" + bookName + "/" + chapterStr + "/" + verseStr);
                    whatsAppIntent.setType("text/plain");
                    whatsAppIntent.setPackage("com.whatsapp");
                    try {
                        NotesAdapter2.this.context.startActivity(whatsAppIntent);
                    } catch (Exception e) {
                        // Ignora falha ao abrir o WhatsApp
                    }
                }
                if (which == 2) {
                    // Image sharing passes only book, chapter and verse as strings, with sver
                    // fixed to "0"; the note text is not sent.
                    Intent shareImageIntent = new Intent(NotesAdapter2.this.context, ShareImageActivity.class);
                    shareImageIntent.putExtra("livrod", bookName);
                    shareImageIntent.putExtra("capd", chapterStr);
                    shareImageIntent.putExtra("verd", verseStr);
                    shareImageIntent.putExtra("sver", "0");
                    NotesAdapter2.this.context.startActivity(shareImageIntent);
                }
                if (which == 3) {
                    // The generic chooser sends the note text without the link.
                    Intent defaultShareIntent = new Intent("android.intent.action.SEND");
                    defaultShareIntent.setType("text/plain");
                    defaultShareIntent.putExtra("android.intent.extra.TEXT", text);
                    try {
                        NotesAdapter2.this.context.startActivity(Intent.createChooser(defaultShareIntent, NotesAdapter2.this.context.getString(R.string.share)));
                    } catch (Exception e2) {
                        // Ignora falha ao abrir o seletor de compartilhamento
                    }
                }
            }
        }).show();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }
}
