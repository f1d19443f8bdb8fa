package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.List;

import app.model.EventListItem;

/** Event (or church) rows: icon, name, time, church and address; a tap reports the row and its position. */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<EventListItem> items;
    private final Context context;
    private final ItemClickListener listener;

    public EventAdapter(List<EventListItem> items, Context context, ItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EventViewHolder(LayoutInflater.from(context).inflate(R.layout.cardview_event, parent, false));
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        EventListItem item = items.get(position);
        holder.icon.setImageResource(item.photoId);
        holder.name.setText(item.name);
        holder.time.setText(item.age);
        holder.church.setText(item.igreja);
        holder.address.setText(item.endereco);
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class EventViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, time, church, address;

        EventViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.event_icon);
            name = itemView.findViewById(R.id.event_nome);
            time = itemView.findViewById(R.id.event_hora);
            church = itemView.findViewById(R.id.event_igreja);
            address = itemView.findViewById(R.id.event_endereco);
        }
    }
}
