package ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.models.ModelPerguntas;

import java.util.List;
import java.util.Locale;

/**
 * The four options of a quiz question. Each row carries, as view tags, its letter (R.string.about), the right
 * letter (R.string.action_settings) and the answer's reference "book|chapter|verse" (R.string.menu_church).
 */
public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder> {

    public interface Listener {
        void onItemClick(int position, View view);

        void onItemLongClick(int position, View view);
    }

    private final List<ModelPerguntas> answers;
    private final Activity activity;
    private Listener listener;

    public AnswerAdapter(List<ModelPerguntas> answers, Activity activity) {
        this.answers = answers;
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnswerViewHolder(LayoutInflater.from(activity).inflate(R.layout.card_resposta, parent, false));
    }

    @Override
    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        ModelPerguntas answer = answers.get(position);
        holder.letter.setText(answer.alternativa.toUpperCase(Locale.ROOT));
        holder.text.setText(answer.pergunta);
        holder.itemView.setTag(R.string.about, answer.alternativa);
        holder.itemView.setTag(R.string.action_settings, answer.rcerta);
        holder.itemView.setTag(R.string.menu_church, answer.explicacao == null ? "" : answer.explicacao);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(holder.getBindingAdapterPosition(), v);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onItemLongClick(holder.getBindingAdapterPosition(), v);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    static class AnswerViewHolder extends RecyclerView.ViewHolder {
        final TextView letter, text;

        AnswerViewHolder(View itemView) {
            super(itemView);
            letter = itemView.findViewById(R.id.perguntanumber);
            text = itemView.findViewById(R.id.perguntatitulo);
        }
    }
}
