package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Wear support library's BoxInsetLayout (com.google.android.support:wearable, not served):
 * a FrameLayout, as its children need no boxing on the square screen used here.
 */
public class BoxInsetLayout extends FrameLayout {

    public BoxInsetLayout(Context context) {
        super(context);
    }

    public BoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
