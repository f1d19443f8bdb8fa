package app.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.bible.ui.ColorItem;
import utils.BibleUtils;

/**
 * Spinner rows of colour markers: a colour dot and the marker's name. A tap on a drop-down row
 * goes to the ItemSelectListener. With onToolbar the closed spinner shows white text (action bar);
 * otherwise the text follows the theme mode.
 */
public class ColorSpinnerAdapter extends ArrayAdapter<ColorItem> {

    private final int layout;
    private final int textId;
    private final ItemSelectListener listener;
    private final int mode;
    private final boolean onToolbar;

    public ColorSpinnerAdapter(Context context, int layout, int textId, ArrayList<ColorItem> items,
                               ItemSelectListener listener, int mode, boolean onToolbar) {
        super(context, layout, textId, items);
        this.layout = layout;
        this.textId = textId;
        this.listener = listener;
        this.mode = mode;
        this.onToolbar = onToolbar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = bind(position, convertView, parent);
        if (onToolbar) {
            ((TextView) row.findViewById(textId)).setTextColor(Color.WHITE);
        }
        return row;
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        View row = bind(position, convertView, parent);
        row.setOnClickListener(v -> listener.onItemSelected((AdapterView<?>) parent, v, position, getItemId(position)));
        return row;
    }

    private View bind(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ColorItem item = getItem(position);
        TextView text = row.findViewById(textId);
        text.setText(item.name);
        text.setTextColor(BibleUtils.isDarkTheme(mode) ? Color.WHITE : Color.BLACK);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(item.color);
        int size = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        dot.setSize(size, size);
        text.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
        return row;
    }
}
