package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list of models, each row its icon (imgname) and its name; a tap reports the row's position.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ModelHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<Model> items;
    private final OnItemClickListener listener;

    public RecyclerViewAdapter(List<Model> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ModelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = new ImageView(parent.getContext());
        int size = (int) (40 * density);
        row.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(parent.getContext());
        name.setTextSize(16);
        name.setPadding(padding, 0, 0, 0);
        row.addView(name);
        final ModelHolder holder = new ModelHolder(row, icon, name);
        row.setOnClickListener(v -> listener.onItemClick(v, holder.getBindingAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ModelHolder holder, int position) {
        Model model = items.get(position);
        holder.icon.setImageDrawable(model.imgname);
        holder.name.setText(model.name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ModelHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ModelHolder(View itemView, ImageView icon, TextView name) {
            super(itemView);
            this.icon = icon;
            this.name = name;
        }
    }
}
