package ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation;

import java.util.List;

import app.bible.ui.CardItem;

/** "My plans" tab: the started plans with their progress (CardItem.visibility, in percent). */
public class MyPlanosAdapter extends RecyclerView.Adapter<MyPlanosAdapter.Holder> {
    private final List<CardItem> items;
    private final Context context;

    public MyPlanosAdapter(List<CardItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cardmyplanos_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        CardItem item = items.get(position);
        holder.title.setText(item.title);
        holder.progressText.setText(item.visibility + "%");
        holder.progress.setProgress(item.visibility);
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ReflexaoTextoActivityAnimation.class);
            if (item.tag.contains("internet_")) {
                intent.setClass(context, BoasVindasAnimation.class);
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DESCRICAO, item.description);
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, String.valueOf(item.progress));
            }
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, item.tag);
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, item.title);
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, item.imageName);
            context.startActivity(intent);
        });
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).tag.hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView progressText;
        final ProgressBar progress;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.string_titulo);
            progressText = itemView.findViewById(R.id.progress_text);
            progress = itemView.findViewById(R.id.progress_plano);
        }
    }
}
