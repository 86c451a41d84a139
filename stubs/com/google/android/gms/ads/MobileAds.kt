// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service that no registry
// here serves. A load with a blank ad unit id fails with ERROR_CODE_INVALID_REQUEST; any other id loads an ad for that
// unit. Showing an ad shows it, hands over a rewarded ad's reward, then dismisses it. Callbacks come on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

internal fun onMainThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

internal fun <T> loadAd(adUnitId: String, loadCallback: AdLoadCallback<T>, ad: () -> T) = onMainThread {
    if (adUnitId.isBlank()) loadCallback.onAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id."))
    else loadCallback.onAdLoaded(ad())
}

internal fun showAd(callback: FullScreenContentCallback?, earnReward: () -> Unit = {}) {
    callback?.onAdShowedFullScreenContent()
    earnReward()
    callback?.onAdDismissedFullScreenContent()
}

object MobileAds {
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {}

    fun initialize(context: Context, listener: OnInitializationCompleteListener) = onMainThread {
        listener.onInitializationComplete(InitializationStatus(mapOf(MobileAds::class.java.name to "READY")))
    }
}

class RequestConfiguration(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()

        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { this.testDeviceIds = testDeviceIds }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
