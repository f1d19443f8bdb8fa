package app.bible.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

/**
 * ViewHolder para exibição de texto simples.
 * Usado na seleção de capítulos.
 */
public class TextViewHolder extends RecyclerView.ViewHolder {
    /**
     * Bound to the view with id text. ChapterAdapter writes labels and click listeners here.
     */
    public TextView text;

    public TextViewHolder(View view) {
        super(view);
        this.text = (TextView) view.findViewById(R.id.text);
    }
}
