package app.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.pelnevio.bibleoffline_pt_ra.R;

/** View binding of {@code unified_ad} (a native ad page of the reels pager). */
public final class UnifiedAdBinding {

    private final NativeAdView root;
    public final MediaView mediaView;
    public final TextView headline, body, store, price;
    public final Button callToAction;
    public final ImageView icon;
    public final RatingBar rating;

    private UnifiedAdBinding(NativeAdView root) {
        this.root = root;
        mediaView = root.findViewById(R.id.ad_media);
        headline = root.findViewById(R.id.ad_headline);
        body = root.findViewById(R.id.ad_body);
        callToAction = root.findViewById(R.id.ad_call_to_action);
        icon = root.findViewById(R.id.ad_app_icon);
        store = root.findViewById(R.id.ad_store);
        price = root.findViewById(R.id.ad_price);
        rating = root.findViewById(R.id.ad_stars);
    }

    public NativeAdView getRoot() {
        return root;
    }

    public static UnifiedAdBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new UnifiedAdBinding((NativeAdView) inflater.inflate(R.layout.unified_ad, parent, attachToParent));
    }
}
