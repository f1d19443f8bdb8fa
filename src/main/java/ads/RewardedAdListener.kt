package ads

interface RewardedAdListener {
    fun onRewardEarned()
    fun onAdNotAvailable()
    fun onAdDismissed()
}
