package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid of the numbers 1 to count; a tap reports the tapped position (number - 1).
 */
public class NumberedAdapter extends RecyclerView.Adapter<NumberedAdapter.NumberHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final int count;
    private final OnItemClickListener listener;

    public NumberedAdapter(Integer count, OnItemClickListener listener) {
        this.count = count == null ? 0 : count;
        this.listener = listener;
    }

    @Override
    public NumberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView number = new TextView(parent.getContext());
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        number.setPadding(0, padding, 0, padding);
        number.setGravity(Gravity.CENTER);
        number.setTextSize(18);
        number.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final NumberHolder holder = new NumberHolder(number);
        number.setOnClickListener(v -> listener.onItemClick(v, holder.getBindingAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(NumberHolder holder, int position) {
        ((TextView) holder.itemView).setText(String.valueOf(position + 1));
    }

    @Override
    public int getItemCount() {
        return count;
    }

    static class NumberHolder extends RecyclerView.ViewHolder {
        NumberHolder(View itemView) {
            super(itemView);
        }
    }
}
