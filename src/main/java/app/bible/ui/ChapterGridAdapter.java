/*
 * Builds a numbered chapter grid for one book and can mark chapters already read and the current
 * one. The constructor creates labels "1" to chapterCount and, only when read marks are on, looks
 * up one stored flag per chapter in the "Options" preferences. Bind then styles each cell from the
 * color style, those flags and the stored "cap" value. Taps go to the listener with the zero-based
 * position.
 */
package app.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.ArrayList;
import java.util.List;

public class ChapterGridAdapter extends RecyclerView.Adapter<ChapterGridAdapter.ChapterViewHolder> {

    // Listener de clique para seleção de capítulo
    public interface OnChapterClickListener {
        void onItemClick(View view, int position);
    }

    private List<String> labels;
    private List<Boolean> readFlags;
    private Integer style;
    private Integer currentChapter;
    private Boolean showReadMarks;
    private OnChapterClickListener listener;
    private SharedPreferences preferences;

    /**
     * A chapterCount of zero gives an empty grid; a negative count makes the ArrayList constructor
     * throw IllegalArgumentException.
     */
    public ChapterGridAdapter(int chapterCount, Integer colorStyle,
                              Boolean showReadMarks, Context context,
                              String bookName, OnChapterClickListener listener) {
        this.style = colorStyle;
        this.labels = new ArrayList<String>(chapterCount);
        this.readFlags = new ArrayList<Boolean>(chapterCount);
        this.showReadMarks = showReadMarks;
        this.preferences = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        // The stored chapter is one-based and defaults to 1 when absent, so with no saved value
        // and read marks shown, the first cell is bolded.
        this.currentChapter = this.preferences.getInt("cap", 1);

        for (int i = 0; i < chapterCount; i++) {
            labels.add(String.valueOf(i + 1));

            if (this.showReadMarks) {
                // Keys are "read_" + bookName + "_" + chapter; for bookName "X" and i = 2 that is
                // "read_X_3". readFlags stays empty when marks are off, which bind tolerates
                // because it reads the list only under the same flag.
                if (this.preferences.getBoolean("read_" + bookName + "_" + (i + 1), false)) {
                    readFlags.add(true);
                } else {
                    readFlags.add(false);
                }
            }
        }

        this.listener = listener;
    }

    private void notifyItemClick(int position, View view) {
        this.listener.onItemClick(view, position);
    }

    @Override
    public void onBindViewHolder(final ChapterViewHolder holder, final int position) {
        String label = this.labels.get(position);
        holder.numberView.setText(label);

        // Styles 1 and 15 get white text; every other style, 0 included, gets the biblia_texto
        // color.
        if (style == 1 || style == 15) {
            holder.numberView.setTextColor(androidx.core.content.ContextCompat.getColor(holder.numberView.getContext(), R.color.white));
        } else if (style == 0) {
            holder.numberView.setTextColor(androidx.core.content.ContextCompat.getColor(holder.numberView.getContext(), R.color.biblia_texto));
        } else {
            holder.numberView.setTextColor(androidx.core.content.ContextCompat.getColor(holder.numberView.getContext(), R.color.biblia_texto));
        }

        if (this.showReadMarks) {
            // Destaca em negrito o capítulo atualmente selecionado
            if (this.currentChapter == position + 1) {
                // Position is zero-based, hence the +1 when comparing with the one-based stored
                // chapter: a stored cap of 5 bolds position 4.
                holder.numberView.setTypeface(holder.numberView.getTypeface(), Typeface.BOLD);
            } else {
                // Creating a NORMAL typeface resets a recycled cell that was bold for an earlier
                // position.
                holder.numberView.setTypeface(Typeface.create(holder.numberView.getTypeface(), Typeface.NORMAL));
            }

            // Marca visual de capítulo já lido
            if (readFlags.get(position)) {
                // The read mark follows the same style split as the text color: readBlackIcon for
                // styles 1 and 15, readIcon otherwise.
                if (style == 1 || style == 15) {
                    holder.readBlackIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.readIcon.setVisibility(View.VISIBLE);
                }
            } else {
                holder.readIcon.setVisibility(View.GONE);
                holder.readBlackIcon.setVisibility(View.GONE);
            }
        }

        holder.numberView.setOnClickListener(view -> notifyItemClick(position, view));
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        return new ChapterViewHolder(view);
    }

    /**
     * Holds the number label and the two read-mark icons, looked up once per inflated item layout.
     */
    public static class ChapterViewHolder extends RecyclerView.ViewHolder {
        protected TextView numberView;
        protected ImageView readIcon;
        protected ImageView readBlackIcon;

        public ChapterViewHolder(View view) {
            super(view);
            this.numberView = (TextView) view.findViewById(R.id.text);
            this.readIcon = (ImageView) view.findViewById(R.id.image);
            this.readBlackIcon = (ImageView) view.findViewById(R.id.imageblack);
        }
    }
}
