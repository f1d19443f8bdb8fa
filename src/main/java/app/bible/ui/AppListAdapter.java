/*
 * Shows an array of ResolveInfo entries in an adapter view. Each row is inflated from the layout
 * id given to the constructor, with the owning application's label in R.id.text1 and its icon in
 * R.id.logo, both loaded through the activity's PackageManager.
 */
package app.bible.ui;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;

public class AppListAdapter extends ArrayAdapter {
    Activity activity;
    /**
     * Every element must be a ResolveInfo, because getView casts items[position] and any other
     * type throws ClassCastException.
     */
    Object[] items;
    int layoutId;

    public AppListAdapter(Activity imageGridMainActivity,
                          int grid_item_layout, Object[] items) {
        super(imageGridMainActivity, grid_item_layout, items);
        this.activity = imageGridMainActivity;
        this.items = items;
        this.layoutId = grid_item_layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = activity.getLayoutInflater().inflate(layoutId, null);
        TextView text = (TextView) view.findViewById(R.id.text1);
        text.setText(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadLabel(
                activity.getPackageManager()).toString()
        );
        ImageView img = (ImageView) view.findViewById(R.id.logo);
        img.setImageDrawable(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadIcon(
                activity.getPackageManager())
        );
        return view;
    }
}
