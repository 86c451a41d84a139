// Stand-in for the Google Mobile Ads SDK's rewarded ads (see MobileAds.kt). Every rewarded ad gives REWARD.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.loadAd
import com.google.android.gms.ads.showAd

val REWARD = RewardItem(10, "coins")

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun setImmersiveMode(immersiveModeEnabled: Boolean) {}

    fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) =
        showAd(fullScreenContentCallback) { onUserEarnedRewardListener.onUserEarnedReward(REWARD) }

    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) =
            loadAd(adUnitId, loadCallback) { RewardedAd(adUnitId) }
    }
}
