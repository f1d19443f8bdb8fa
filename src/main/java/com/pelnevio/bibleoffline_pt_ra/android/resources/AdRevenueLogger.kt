package com.pelnevio.bibleoffline_pt_ra.android.resources

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.AdValue
import com.google.firebase.analytics.FirebaseAnalytics

/** Logs an ad's paid event as the Analytics event "ad_impression" (value in currency units, currency code). */
class AdRevenueLogger {
    fun log(adValue: AdValue, activity: Activity) {
        val params = Bundle()
        params.putDouble(FirebaseAnalytics.Param.VALUE, adValue.valueMicros / 1_000_000.0)
        params.putString(FirebaseAnalytics.Param.CURRENCY, adValue.currencyCode)
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params)
    }
}
