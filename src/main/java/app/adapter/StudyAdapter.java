/*
 * Lists study entries as cards showing a title and a note, and opens a screen when a card is
 * tapped. onBindViewHolder stores the item's verses and note as tags on the card, and the click
 * handler reads the note tag to choose the target activity. setItems swaps in a new list and tells
 * the RecyclerView to rebind every row.
 */
package app.adapter;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens.PersonagensInsideActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxDetailActivity;

import java.util.ArrayList;
import java.util.List;

import app.model.BookItem;

public class StudyAdapter extends RecyclerView.Adapter<StudyAdapter.StudyViewHolder> {

    private List<BookItem> items;
    public Context context;
    private BackupManager backupManager;
    private SharedPreferences prefs;
    String versionName;
    Boolean loaded = false;
    private SharedPreferences.Editor editor;

    public StudyAdapter(List<BookItem> items, Context ctx) {
        this.items = items;
        this.context = ctx;

        backupManager = new BackupManager(this.context);
        prefs = this.context.getSharedPreferences(
                "Options", Context.MODE_PRIVATE);
        versionName = prefs.getString("versaob", this.context.getString(R.string.versaob));
        editor = prefs.edit();

    }

    @Override
    public StudyViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.cardestudoslayout, viewGroup, false);

        return new StudyViewHolder(itemView, context);
    }


    @Override
    public void onBindViewHolder(StudyViewHolder holder, final int position) {
        final BookItem item = items.get(position);
        holder.titleText.setText(item.title);
        holder.noteText.setText(item.nota);
        holder.cardView.setTag(R.string.livro, item.verses);
        // The note goes under the versiculo key so the click handler can test it. The livro key
        // carries the verses text that is passed to the second screen.
        holder.cardView.setTag(R.string.versiculo, item.nota);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Picks the screen by the note text. A note such as "RP 12" contains "RP" and
                // opens InboxDetailActivity, and any other note opens PersonagensInsideActivity.
                // The note must be non-null, since toString is called on the tag.
                if (v.getTag(R.string.versiculo).toString().contains("RP")) {
                    Intent mIntent = new Intent(v.getContext(), InboxDetailActivity.class);
                    mIntent.putExtra("titulo", item.title);
                    mIntent.putExtra("conteudo", item.verses);
                    mIntent.putExtra("tipo", "detail");
                    // CLEAR_TOP brings an InboxDetailActivity already in the task forward and
                    // finishes the activities above it, instead of stacking another copy.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    v.getContext().startActivity(mIntent);
                } else {
                    Intent lIntent = new Intent(v.getContext(), PersonagensInsideActivity.class);
                    // String.valueOf turns a null tag into the text "null" rather than throwing.
                    lIntent.putExtra("item", String.valueOf(v.getTag(R.string.livro)));
                    lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(lIntent);
                }

            }
        });

    }

    /**
     * Replaces the list with a copy of the given items
     * @param items the new items
     */
    public void setItems(List<BookItem> items) {
        // A fresh ArrayList is built before adding, so later edits to the caller's list leave the
        // adapter's rows unchanged.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return items.size();
    }

    public class StudyViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleText;
        protected TextView noteText;
        protected CardView cardView;

        public StudyViewHolder(View v, Context ctx) {
            super(v);

            titleText = v.findViewById(R.id.title);
            noteText = v.findViewById(R.id.nota);
            cardView = v.findViewById(R.id.card_view);

        }
    }

}
