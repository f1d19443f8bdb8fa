/*
 * Shows a list of BookItem entries as cards in a RecyclerView. onCreateViewHolder inflates the
 * card layout into a BookViewHolder, and onBindViewHolder writes each item's title, stores its
 * verses as view tags and tints the done icon by whether the item is marked read. The constructor
 * opens the private "Options" preferences and reads the saved version name, using a string
 * resource when the key is absent.
 */
package app.adapter;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.List;

import app.model.BookItem;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {

    /**
     * Held by reference, not copied, so getItemCount and onBindViewHolder read the caller's own
     * list. Changes to that list show only after a notify call.
     */
    private List<BookItem> items;
    public Context context;
    private BackupManager backupManager;
    private SharedPreferences prefs;
    String versionName;
    Boolean loaded = false;
    private SharedPreferences.Editor editor;

    public BookAdapter(List<BookItem> items, Context ctx) {
        this.items = items;
        this.context = ctx;

        backupManager = new BackupManager(this.context);
        prefs = this.context.getSharedPreferences(
                "Options", Context.MODE_PRIVATE);
        versionName = prefs.getString("versaob", this.context.getString(R.string.versaob));
        editor = prefs.edit();

    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // Inflated with attachToParent false: the parent supplies layout parameters, while the
        // RecyclerView itself adds the view when it places the row.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.cardoracaolayout, viewGroup, false);

        return new BookViewHolder(itemView, context);
    }


    @Override
    public void onBindViewHolder(BookViewHolder holder, final int position) {
        final BookItem item = items.get(position);
        holder.titleText.setText(item.title);
        holder.cardView.setTag(R.string.livro, item.verses);
        holder.cardView.setTag(R.string.versiculo, item.verses);

        // Both branches set a filter because holders are recycled. Without the else branch, a row
        // for an unread item could keep the blue tint from a read item bound to that holder
        // earlier.
        if (item.lida) {
            holder.doneIcon.setColorFilter(ContextCompat.getColor(
                    holder.cardView.getContext(), R.color.primary_blue), PorterDuff.Mode.SRC_IN);
        } else {
            holder.doneIcon.setColorFilter(ContextCompat.getColor(
                    holder.cardView.getContext(), R.color.transparent_black), PorterDuff.Mode.SRC_IN);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

    }

    public int getItemCount() {
        return items.size();
    }

    public class BookViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleText;
        protected ImageView doneIcon;
        protected CardView cardView;

        public BookViewHolder(View v, Context ctx) {
            super(v);

            titleText = v.findViewById(R.id.title);
            cardView = v.findViewById(R.id.card_view);
            doneIcon = v.findViewById(R.id.imagedone);

        }
    }

}
