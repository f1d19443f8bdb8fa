package app.main;

import android.view.View;
import android.widget.AdapterView;

/** Told when a row of a ColorSpinnerAdapter's drop-down list is tapped. */
public interface ItemSelectListener {

    void onItemSelected(AdapterView<?> parent, View view, int position, long id);
}
