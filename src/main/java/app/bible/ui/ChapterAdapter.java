/*
 * Shows a list of chapter label strings as text rows in a RecyclerView and forwards taps to the
 * listener given at construction. Each bind sets the text, an 18sp white style and a background
 * chosen by position, then attaches a click handler carrying that position.
 */
package app.bible.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.List;

public class ChapterAdapter extends RecyclerView.Adapter<TextViewHolder> {

    // Listener de clique para os capítulos
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private List<String> chapters;
    private Integer chapterIndex;
    private OnItemClickListener listener;

    public ChapterAdapter(List<String> chapters, Integer chapterIndex, OnItemClickListener listener) {
        this.chapters = chapters;
        this.chapterIndex = chapterIndex;
        this.listener = listener;
    }

    private void onItemTapped(int position, View view) {
        this.listener.onItemClick(view, position);
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        // The list is used as passed in, not copied, so changes to it show up only after the
        // caller notifies the adapter.
        String chapterLabel = this.chapters.get(position);

        holder.text.setText(chapterLabel);

        holder.text.setTextSize((float) 18);
        holder.text.setTextColor(androidx.core.content.ContextCompat.getColor(holder.text.getContext(), R.color.white));

        // Itens a partir da posição 39 usam outra cor de fundo
        if (position >= 39) {
            holder.text.setBackgroundResource(R.color.icon_colors);
        } else {
            // Both branches set a background, so a recycled row never keeps the color from an
            // earlier position; rows 0 to 38 land here.
            holder.text.setBackgroundResource(R.color.biblia_texto);
        }

        // The lambda captures the position at bind time; the listener receives that index plus the
        // tapped TextView.
        holder.text.setOnClickListener(view -> onItemTapped(position, view));
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        return new TextViewHolder(view);
    }
}
