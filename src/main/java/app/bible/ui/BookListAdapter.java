/*
 * Binds a list of BookInfo entries to rows of the item_livro_01 layout and reports row clicks to
 * one OnItemClickListener. Each view holder picks its text colours from the "modo" value in the
 * "Options" preferences when it is created. On every bind, the adapter installs a fresh action
 * listener on the holder, and that listener forwards both short and long presses to the adapter's
 * listener. setItems swaps in a copy of a new list and refreshes all rows.
 */
package app.bible.ui;

import utils.BibleUtils;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {
    public List<BookInfo> items;
    /**
     * Maps adapter positions to activated state; a position missing from the array binds as not
     * activated.
     */
    public SparseBooleanArray selectedItems;
    private OnItemClickListener listener;

    /**
     * Null data is rejected at once; otherwise the caller's list itself is kept, so changes the
     * caller makes to it are read on the next bind or count query.
     */
    public BookListAdapter(List<BookInfo> data, OnItemClickListener itemClickListener) {
        if (data == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.listener = itemClickListener;
        items = data;
        selectedItems = new SparseBooleanArray();
    }

    public static final class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public interface OnItemActionListener {

            void onItemAction(View view, int position, boolean isLongClick);
        }

        public TextView title;
        public TextView percentage;
        public TextView completed;
        public ImageView icon;

        private OnItemActionListener listener;
        private SharedPreferences prefs;
        int mode;

        public BookViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_name);
            icon = itemView.findViewById(R.id.img_name);
            percentage = itemView.findViewById(R.id.porcentagem);
            completed = itemView.findViewById(R.id.completos);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            prefs = itemView.getContext().getSharedPreferences("Options", Context.MODE_PRIVATE);
            // Read once per holder at creation, so a holder already built keeps its colours if the
            // preference later changes.
            mode = prefs.getInt("modo", 0);
            // Case 1 has no break and falls into case 15, so both modes paint title and percentage
            // white and completed in the theme's colorAccent; any other value recolours only the
            // title.
            switch (mode) {
                case 1:

                case 15:
                    title.setTextColor(0xFFFFFFFF);
                    percentage.setTextColor(0xFFFFFFFF);
                    completed.setTextColor(BibleUtils.getColorFromAttr(itemView.getContext(), R.attr.colorAccent));
                    break;
                default:
                    title.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.biblia_texto));
                    break;
            }
        }

        public void setListener(OnItemActionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // getPosition() is read at click time, so the reported position is where the holder
            // sits now rather than where it was bound.
            listener.onItemAction(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemAction(v, getPosition(), true);
            // Returning true consumes the long press so no ordinary click follows it.
            return true;
        }
    }

    private OnItemClickListener getListener() {
        return listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        final BookInfo model = items.get(position);
        holder.title.setText(String.valueOf(model.key));
        holder.icon.setImageDrawable(model.icon);
        holder.percentage.setText(model.subtitle);
        holder.completed.setText(model.label);
        holder.itemView.setActivated(selectedItems.get(position, false));
        // The description travels on the row as its tag for whoever handles the click.
        holder.itemView.setTag(model.description);
        // A null enabled flag leaves the typeface as the recycled view last had it; true makes the
        // title bold, false makes it normal.
        if (model.enabled != null) {
            if (model.enabled) {
                holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
            } else {
                holder.title.setTypeface(holder.title.getTypeface(), Typeface.NORMAL);
            }
        }

        // The isLongClick flag is dropped, so short and long presses both reach onItemClick with
        // the holder's current position.
        holder.setListener(new BookViewHolder.OnItemActionListener() {
            public void onItemAction(View view, int position, boolean longClick) {
                getListener().onItemClick(view, position);
            }
        });
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_livro_01, parent, false);
        return new BookViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies into a fresh ArrayList so later edits to the passed list do not reach the adapter,
     * then redraws every row; a null argument throws from addAll.
     */
    public void setItems(List<BookInfo> items) {
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

}
