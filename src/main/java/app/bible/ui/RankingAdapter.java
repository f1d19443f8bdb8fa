/*
 * Lists PlayerScore entries as ranking cards, each showing a display name and a formatted score.
 * The name is the username, else the e-mail text before '@', else "***". The constructor reads the
 * "versaob" option from the "Options" preferences, using a string resource as the default. It also
 * opens a preferences editor and a BackupManager for the given context.
 */
package app.bible.ui;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.PlayerScore;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.List;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {
    private List<PlayerScore> entries;
    public Context context;
    String versionesv;
    Boolean splitt = false;
    private BackupManager backupManager;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public RankingAdapter(List<PlayerScore> entries, Context context) {
        this.entries = entries;
        this.context = context;
        backupManager = new BackupManager(this.context);
        preferences = this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        // Falls back to the R.string.versaob text only when the key is absent from the
        // preferences.
        versionesv = preferences.getString("versaob", this.context.getString(R.string.versaob));
        editor = preferences.edit();
    }

    @Override
    public RankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_lista_jogos_ranking, parent, false);
        return new RankingViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(final RankingViewHolder holder, int position) {
        final PlayerScore item = entries.get(position);
        // A username always wins; the e-mail is consulted only when it is null.
        if (item.username == null) {
            if (item.email == null) {
                holder.nameText.setText("***");
            } else {
                // Without a user name, show the part of the e-mail before '@'
                final int atposition = item.email.indexOf("@");
                if (atposition > 0) {
                    holder.nameText.setText(item.email.substring(0, atposition));
                } else {
                    holder.nameText.setText("***");
                }
            }
        } else {
            holder.nameText.setText(item.username);
        }
        // "%1$,.0f" groups thousands and rounds to whole numbers in the card's locale, e.g.
        // 12345.6 becomes "12,346" in English; pontuacaop must be a floating-point value for %f.
        holder.scoreText.setText(String.format(holder.cardView.getResources().getConfiguration().locale, "%1$,.0f", item.pontuacaop));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }


    /**
     * Inner class that looks up the name, score and card views once per inflated card.
     */
    public class RankingViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameText;
        protected TextView scoreText;
        protected CardView cardView;

        public RankingViewHolder(View itemView, Context context) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.nome);
            scoreText = (TextView) itemView.findViewById(R.id.pontos);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }
}
