/*
 * Lists names in the platform's select-dialog row layout and puts a matching icon at the start of
 * each row's text.
 */
package app.bible.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class IconArrayAdapter extends ArrayAdapter<String> {
        /**
         * Parallel to the names array: the icon at index n belongs to row n, so this list must be
         * at least as long as names.
         */
        private List<Integer> icons;

        public IconArrayAdapter(Context context, String[] names, Integer[] icons) {
            super(context, android.R.layout.select_dialog_item, names);
            this.icons = Arrays.asList(icons); // wrap icons
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView textView = (TextView) v.findViewById(android.R.id.text1);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icons.get(position), 0, 0, 0);
            // Converts 12 dp to pixels for the current screen; at a density of 2.0 that is 24 px,
            // truncated to int.
            textView.setCompoundDrawablePadding(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            12, getContext().getResources().getDisplayMetrics()));
            return v;
        }
    }
