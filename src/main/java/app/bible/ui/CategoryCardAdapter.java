/*
 * Shows a list of CardItem entries as image cards in a RecyclerView. Each card loads its picture
 * by name from the base URL and shows the title, and a tap reports the card's position to the
 * listener given through setListener.
 */
package app.bible.ui;

import utils.BibleUtils;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CategoryCardAdapter extends RecyclerView.Adapter<CategoryCardAdapter.CategoryHolder> {
    private List<CardItem> items;
    public Context context;
    /**
     * Filled once in the constructor from BibleUtils.getBaseUrl(); every image URL built in
     * onBindViewHolder starts with it.
     */
    String baseUrl = "";

    public CategoryCardAdapter(List<CardItem> items, Context _context) {
        this.items = items;
        this.context = _context;
        baseUrl = BibleUtils.getBaseUrl();
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, final int position) {
        CardItem item = items.get(position);
        // The URL is baseUrl + "/drawable/" + imageName + ".jpg", so an imageName of "paz" loads
        // <baseUrl>/drawable/paz.jpg. The same grey drawable shows while loading and if the load
        // fails.
        Picasso.get().load(baseUrl + "/drawable/" + item.imageName + ".jpg")
                .placeholder(R.drawable.degrade_bgrey)
                .error(R.drawable.degrade_bgrey)
                .into(holder.image);

        holder.title.setText(item.title);
        // The click reports the position captured at bind time and calls the listener field
        // directly, so setListener has to be called before the first card is tapped.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCategoryClick(position);
            }
        });
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardnewplanocategoria_layout, parent, false);
        return new CategoryHolder(v, context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class CategoryHolder extends RecyclerView.ViewHolder {
        protected ImageView image;
        protected TextView title;
        protected TextView description;
        protected CardView cardView;

        public CategoryHolder(View itemView, final Context context) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            image = itemView.findViewById(R.id.image_fundo);
            title = itemView.findViewById(R.id.string_titulo);
            description = itemView.findViewById(R.id.string_descricao);
        }
    }

    // Interface para clique
    public interface OnCategoryClickListener {
        void onCategoryClick(int position);
    }

    /**
     * A single listener serves all cards. The click reads this field at tap time, so a later
     * setListener call also takes effect for cards that are already bound.
     */
    private OnCategoryClickListener listener;

    public void setListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }
}
