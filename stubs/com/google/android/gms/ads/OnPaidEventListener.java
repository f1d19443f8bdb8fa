// Stand-in for the Google Mobile Ads OnPaidEventListener (see BaseAdView: no ad loads, so no paid event occurs).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
