package ads

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.pelnevio.bibleoffline_pt_ra.R

/** Rewarded ad of the daily devotional, and the "open in the reader" of its Bible reference. */
class AdsHelper {
    private var rewardedAd: RewardedAd? = null

    fun loadRewardedAd(activity: Activity) {
        RewardedAd.load(activity, activity.getString(R.string.rewarded_devdiario), AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    rewardedAd = null
                }
            })
    }

    /** Without a loaded ad the listener hears onAdNotAvailable at once. */
    fun showRewardedAd(activity: Activity, listener: RewardedAdListener) {
        val ad = rewardedAd
        if (ad == null) {
            listener.onAdNotAvailable()
            return
        }
        rewardedAd = null
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                listener.onAdDismissed()
            }
        })
        ad.show(activity) { listener.onRewardEarned() }
    }

    /** Stores the reference as the reading position and opens the main screen (the reader) there. */
    fun openReference(context: Context, book: String, chapter: Int, verse: Int) {
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
            .putString("livro", book).putInt("cap", chapter).putInt("ver", verse).commit()
        context.startActivity(Intent(context, YourAppMainActivity::class.java))
    }
}
