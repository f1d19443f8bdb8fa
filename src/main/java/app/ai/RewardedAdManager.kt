package app.ai

import android.app.Activity
import android.content.Context
import android.util.Log
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdManager(private val context: Context) {

    /**
     * Stays null until a load succeeds.
     */
    private var rewardedAd: RewardedAd? = null

    fun loadAd() {
        val adRequest = AdRequest.Builder().build()

        // Loading is asynchronous, so showAd does nothing if it is called before onAdLoaded.
        RewardedAd.load(context, context.getString(R.string.banner_reward_ai),
            adRequest, object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d("RewardedAd", "Ad failed to load: $adError")
                    }

                    override fun onAdLoaded(ad: RewardedAd) {
                        Log.d("RewardedAd", "Ad was loaded.")
                        // A failed load leaves any earlier stored ad in place.
                        rewardedAd = ad
                    }
                })
    }

    fun showAd(activity: Activity, onUserEarnedReward: (Int) -> Unit) {
        Log.d("RewardedAd", "Entrei no showAd")
        rewardedAd?.let {
            // Cleared before showing, since a rewarded ad can be shown only once; the next ad is
            // loaded at once, so a later showAd (e.g. after closing without the reward) has one.
            rewardedAd = null // limpa o anúncio
            it.show(activity) { rewardItem ->
                onUserEarnedReward(rewardItem.amount)
            }
            loadAd()
        }
    }
}
