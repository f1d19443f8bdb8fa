/*
 * Binds BookItem entries to cards showing a title, an optional subtitle and a letter icon built
 * from the item's nota. The constructor opens the "Options" preferences and keeps one editor. Each
 * card stores its title and verses as tags, and a tap passes the item and view to openVerse, which
 * either writes a reading position and opens the main screen or opens the theme screen with the
 * tags as extras.
 */
package app.bible.ui;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.BookItem;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas.TemasInsideActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter que exibe uma lista de versículos em cards clicáveis.
 *
 * Ao clicar em um card a partir do dicionário, salva a posição e abre a tela
 * principal; nos demais casos, abre a tela do tema.
 */
public class VerseCardAdapter extends RecyclerView.Adapter<VerseCardAdapter.CardViewHolder> {

    private List<BookItem> verses;
    public Context context;
    private SharedPreferences preferences;
    String lastVersion;
    private SharedPreferences.Editor editor;
    private BackupManager backupManager;

    public class CardViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView subtitleView;
        protected ImageView noteIcon;
        protected CardView cardView;

        public CardViewHolder(View view, Context context) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.subtitleView = (TextView) view.findViewById(R.id.subtitle);
            this.noteIcon = (ImageView) view.findViewById(R.id.nota);
            this.cardView = (CardView) view.findViewById(R.id.card_view);
        }
    }

    public VerseCardAdapter(List<BookItem> verses, Context context) {
        this.verses = verses;
        this.context = context;

        this.backupManager = new BackupManager(this.context);
        this.preferences = this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        this.lastVersion = preferences.getString("versaob", this.context.getString(R.string.versaob));
        this.editor = preferences.edit();
    }

    /**
     * Dispara ao clicar em um card de versículo.
     */
    private void openVerse(BookItem item, View view) {
        // getClass().toString() gives "class " plus the fully qualified name, so the test matches
        // "dicionario" anywhere in the hosting context's package or class name.
        if (view.getContext().getClass().toString().contains("dicionario")) {
            editor.putString("livro", item.livro);
            editor.putInt("cap", item.cap);
            editor.putInt("ver", item.ver);
            // commit stores livro, cap and ver synchronously before the main screen starts;
            // dataChanged then asks for a backup of the changed preferences.
            editor.commit();
            backupManager.dataChanged();

            // Both menu layouts ("escolheumenu") open YourAppMainActivity.
            Intent intent = new Intent(view.getContext(), YourAppMainActivity.class);
            view.getContext().startActivity(intent);
        } else {
            Intent intent = new Intent(view.getContext(), TemasInsideActivity.class);
            // Extras come from the card tags rather than from item: palavra is the card title, and
            // verses is String.valueOf of item.verses, which becomes "null" when that field is
            // null.
            intent.putExtra("palavra", String.valueOf(view.getTag(R.string.livro)));
            intent.putExtra("verses", String.valueOf(view.getTag(R.string.versiculo)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        }
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        final BookItem item = this.verses.get(position);

        holder.titleView.setText(item.title);

        // Fundo do ícone gerado a partir da nota
        holder.noteIcon.setBackground(new LetterIconDrawable(item.nota,
                androidx.core.content.ContextCompat.getColor(context, R.color.icon_colors)));

        // Both branches set typeface, text and visibility, so a recycled card never keeps the
        // subtitle or bold title of an earlier item.
        if (item.subtitle != null) {
            holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.subtitleView.setText(item.subtitle);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setTypeface(Typeface.DEFAULT);
            holder.subtitleView.setText(null);
            holder.subtitleView.setVisibility(View.GONE);
        }

        // These tags feed only the non-dictionary branch of openVerse.
        holder.cardView.setTag(R.string.livro, item.title);
        holder.cardView.setTag(R.string.versiculo, item.verses);

        // The lambda captures this item, so a tap acts on the item bound at that time.
        holder.cardView.setOnClickListener(view -> openVerse(item, view));
    }

    @Override
    public int getItemCount() {
        return this.verses.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardtemaslayout, parent, false);
        return new CardViewHolder(itemView, this.context);
    }

    /**
     * Copies the list so the caller's later edits do not affect the adapter, then rebinds every
     * card.
     */
    public void replaceItems(List<BookItem> newItems) {
        this.verses = new ArrayList<>();
        this.verses.addAll(newItems);
        notifyDataSetChanged();
    }
}
