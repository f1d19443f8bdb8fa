/*
 * Shows BookInfo entries as intem_lang_03 rows with a name, an icon and a progress bar, and
 * reports taps to a LanguageItemListener. Binding maps model fields straight onto view state: key
 * becomes the text, colorIndex the icon's visibility, width the progress and height the bar's
 * visibility. Each bind installs a fresh row listener that forwards the tapped position to the
 * adapter's listener.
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

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
    /**
     * Activated flags per position, read at bind time; unset positions default to false.
     */
    public SparseBooleanArray selection;
    public List<BookInfo> items;
    private LanguageItemListener listener;

    public static interface LanguageItemListener {
        public void onItemClick(View v, int position);
    }

    /**
     * The listener is not checked, but every tap calls it, so it must be non-null.
     */
    public LanguageAdapter(List<BookInfo> modelData, LanguageItemListener listener) {

        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        this.listener = listener;
        items = modelData;
        selection = new SparseBooleanArray();

    }

    @Override public void onBindViewHolder(final LanguageViewHolder holder, final int position) {

        final BookInfo model = items.get(position);

        holder.nameText.setText(String.valueOf(model.key));
        // colorIndex goes to setVisibility, so it must hold View.VISIBLE, INVISIBLE or GONE (0, 4
        // or 8).
        holder.imageView.setVisibility(model.colorIndex);
        holder.imageView.setImageDrawable(model.normalIcon);



        // width is read as progress against the bar's max. height, like colorIndex, must be a
        // visibility constant.
        holder.progressBar.setProgress(model.width);
        holder.progressBar.setVisibility(model.height);

        holder.itemView.setActivated(selection.get(position, false));

        LanguageViewHolder.LanguageRowListener listener_item = new  LanguageViewHolder.LanguageRowListener() {
            @Override
            public void onRowClick(View view, int rowPosition, boolean longClick) {
                // longClick is dropped, so the item listener cannot tell a long press from a tap.
                LanguageAdapter.this.listener.onItemClick(view,rowPosition);
            }
        };

        holder.setClickListener(listener_item);

    }

    @NonNull
    @Override public LanguageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new LanguageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.intem_lang_03, parent, false));
    }

    @Override public int getItemCount() {
        return items.size();
    }

    public static final class LanguageViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public TextView nameText;
        public ImageView imageView;
        public ProgressBar progressBar;



        public interface LanguageRowListener {
            void onRowClick(View view, int position, boolean longClick);
        }

        private LanguageRowListener clickListener;


        public void setClickListener(LanguageRowListener itemClickListener) {
            this.clickListener = itemClickListener;
        }


        public LanguageViewHolder(View itemView) {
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
         * Consumes the long press so no short click follows it.
         */
        @Override public boolean onLongClick(View view) {
            clickListener.onRowClick(view, getPosition(), true);
            return true;
        }


    }

}
