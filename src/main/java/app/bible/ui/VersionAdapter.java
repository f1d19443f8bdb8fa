/*
 * Shows BookInfo entries as item_niv_01 rows with a name, an icon and a progress bar, and reports
 * taps through VersionItemListener. Binding copies key into the text, colorIndex and height into
 * the icon and bar visibility, and width into the progress. Each bind sets a new row listener on
 * the holder that forwards the position to the adapter's listener.
 */
package app.bible.ui;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.List;

public class VersionAdapter extends RecyclerView.Adapter<VersionAdapter.VersionViewHolder> {
    /**
     * Position-keyed activated flags read during binding; positions never set count as not
     * activated.
     */
    public SparseBooleanArray selection;
    public List<BookInfo> items;
    private VersionItemListener listener;

    public interface VersionItemListener {
        void onItemClick(View v, int position);
    }

    /**
     * A null list is rejected. The listener is stored unchecked, yet every tap calls it, so it
     * must be non-null.
     */
    public VersionAdapter(List<BookInfo> modelData, VersionItemListener listener) {

        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        this.listener = listener;
        items = modelData;
        selection = new SparseBooleanArray();

    }

    @Override public void onBindViewHolder(final VersionViewHolder holder, final int position) {

        final BookInfo model = items.get(position);

        holder.nameText.setText(String.valueOf(model.key));
        // colorIndex and height at 824 are passed to setVisibility, so each must be 0, 4 or 8
        // (VISIBLE, INVISIBLE, GONE).
        holder.imageView.setVisibility(model.colorIndex);
        holder.imageView.setImageDrawable(model.normalIcon);


        holder.progressBar.setProgress(model.width);
        holder.progressBar.setVisibility(model.height);

        // An activated row takes any activated-state styling its layout defines.
        holder.itemView.setActivated(selection.get(position, false));

        VersionViewHolder.VersionRowListener listener_item = new  VersionViewHolder.VersionRowListener() {
            @Override
            public void onRowClick(View view, int rowPosition, boolean longClick) {
                // The long-click flag is ignored; a long press reports the same position as a tap.
                VersionAdapter.this.listener.onItemClick(view,rowPosition);
            }
        };

        holder.setClickListener(listener_item);

    }

    @NonNull
    @Override public VersionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new VersionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_niv_01, parent, false));
    }

    @Override public int getItemCount() {
        return items.size();
    }

    public static final class VersionViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public TextView nameText;
        public ImageView imageView;
        public ProgressBar progressBar;



        public interface VersionRowListener {
            void onRowClick(View view, int position, boolean longClick);
        }

        /**
         * Null until the first bind; taps before binding would dereference it.
         */
        private VersionRowListener clickListener;


        public void setClickListener(VersionRowListener itemClickListener) {
            this.clickListener = itemClickListener;
        }


        public VersionViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            imageView = (ImageView) itemView.findViewById(R.id.img_name);
            progressBar =(ProgressBar) itemView.findViewById(R.id.progressBar_name);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        @Override public void onClick(View view) {
            clickListener.onRowClick(view, getPosition(), false);
        }

        /**
         * Returning true consumes the gesture, so onClick is not also called.
         */
        @Override public boolean onLongClick(View view) {
            clickListener.onRowClick(view, getPosition(), true);
            return true;
        }


    }

}
