package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** Spinner of bookmark modes: each row shows its label after a dot in its marker colour. */
public class SpinnerAdapter2 extends ArrayAdapter<ItemData> {
    private final int textId;

    public SpinnerAdapter2(Context context, int layout, int textId, ArrayList<ItemData> list) {
        super(context, layout, textId, list);
        this.textId = textId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(super.getDropDownView(position, convertView, parent), position);
    }

    private View bind(View row, int position) {
        ItemData item = getItem(position);
        TextView text = row.findViewById(textId);
        text.setText(item.text);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(getContext().getColor(item.colorId));
        int size = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        dot.setSize(size, size);
        text.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
        return row;
    }
}
