/*
 * Callback receiving an ObservableScrollView with its new and previous scroll offsets.
 */
package app.bible.ui;

import com.pelnevio.bibleoffline_pt_ra.android.resources.ObservableScrollView;

public interface ScrollListener {

    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);

}
