// Stand-in for the Google Mobile Ads banner AdView (see BaseAdView: no ad ever loads, every request ends in "no fill").
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public final class AdView extends BaseAdView {
    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }
}
