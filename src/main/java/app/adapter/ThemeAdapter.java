package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.models.JogoModel;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GamePerguntasActivity;

import java.util.List;
import java.util.Locale;

/**
 * Quiz themes: title, subtitle, progress (questions answered of the 16) and points. "Treinar" starts a practice
 * round; "Valendo pontos" continues the ranked round after the last answered question ({@code perguntalast}).
 */
public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    private static final int QUESTIONS = 16;
    private final List<JogoModel> themes;
    private final Activity activity;

    public ThemeAdapter(List<JogoModel> themes, Activity activity) {
        this.themes = themes;
        this.activity = activity;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThemeViewHolder(LayoutInflater.from(activity).inflate(R.layout.card_jogo_tema, parent, false));
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        JogoModel theme = themes.get(position);
        int answered = theme.perguntalast == null ? 0 : Integer.parseInt(theme.perguntalast);
        holder.title.setText(theme.titulo);
        holder.subtitle.setText(theme.subtitulo);
        holder.progress.setMax(QUESTIONS);
        holder.progress.setProgress(answered);
        holder.points.setText(String.format(Locale.getDefault(), "%d/%d · %,.0f %s", answered, QUESTIONS, theme.pontuacaop,
                activity.getString(R.string.tab_jogos_result)));
        holder.practice.setOnClickListener(v -> start(theme, "perguntastreino", -1, 0, 0));
        holder.ranked.setEnabled(answered < QUESTIONS);
        holder.ranked.setOnClickListener(v -> start(theme, "perguntasrank", answered - 1, (int) theme.pontuacaopT, (int) theme.pontuacaop));
    }

    private void start(JogoModel theme, String mode, int lastQuestion, int total, int local) {
        activity.startActivity(new Intent(activity, GamePerguntasActivity.class)
                .putExtra("tipo", theme.id)
                .putExtra("modojogo", mode)
                .putExtra("perguntainicial", lastQuestion)
                .putExtra("totalpontos", total)
                .putExtra("totalpontoslocal", local));
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    static class ThemeViewHolder extends RecyclerView.ViewHolder {
        final TextView title, subtitle, points;
        final ProgressBar progress;
        final Button practice, ranked;

        ThemeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tema_titulo);
            subtitle = itemView.findViewById(R.id.tema_subtitulo);
            points = itemView.findViewById(R.id.tema_pontos);
            progress = itemView.findViewById(R.id.tema_progresso);
            practice = itemView.findViewById(R.id.tema_treinar);
            ranked = itemView.findViewById(R.id.tema_valendo);
        }
    }
}
