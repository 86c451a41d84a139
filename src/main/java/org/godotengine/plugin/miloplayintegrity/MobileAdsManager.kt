package org.godotengine.plugin.miloplayintegrity

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles AdMob SDK initialization, rewarded ads, and interstitial ads for MiloPlayIntegrity.
 */
class MobileAdsManager(
    private val activity: Activity,
    val plugin: MiloPlayIntegrity,
    private val isMobileAdsInitializeCalled: AtomicBoolean,
    private val testDeviceHashedId: String
) {
    private val TAG = "MiloPlayIntegrity"

    // Rewarded ad instance
    private var rewardedAd: RewardedAd? = null

    // Interstitial ad instance
    private var interstitialAd: InterstitialAd? = null

    /**
     * Initialize AdMob SDK once. Initialization is started from an IO coroutine and the
     * completion callback is forwarded to the UI thread before emitting to Godot.
     */
    fun initializeMobileAdsSdk() {
        // getAndSet makes only the first caller initialize. The flag is passed in, so every holder
        // of it shares this guard. Later calls return without emitting "admob_initialized" again.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        val requestConfiguration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf(testDeviceHashedId))
            .build()
        // The test device configuration is applied before initialization, so it is in place before
        // any load request.
        MobileAds.setRequestConfiguration(requestConfiguration)
        // Initialization is started off the main thread. The completion callback is moved back
        // onto the UI thread before any signal reaches Godot.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(activity) { initializationStatus ->
                activity.runOnUiThread {
                    Log.d(TAG, "AdMob SDK initialized: ${initializationStatus.adapterStatusMap}")
                    plugin.emitGodotSignal("admob_initialized")
                }
            }
        }
    }

    /**
     * Loads a rewarded ad on the UI thread.
     * Instead of returning a value (not possible to get from loadAd), we emit a signal to Godot.
     * GDScript should listen for "rewarded_ad_loaded".
     */
    fun loadRewardedAd(adUnitId: String) {
        activity.runOnUiThread {
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(activity, adUnitId, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // A later successful load replaces any ad that is still cached.
                    rewardedAd = ad
                    plugin.emitGodotSignal("rewarded_ad_loaded")
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // A failed load also drops any ad cached by an earlier successful load.
                    rewardedAd = null
                    Log.e(TAG, "Rewarded ad failed to load: ${adError.message} (code ${adError.code})")
                    plugin.emitGodotSignal("rewarded_ad_failed_to_load", adError.code)
                }
            })
        }
    }

    /**
     * Shows the rewarded video ad to user. Strictly emits signals for all outcomes.
     */
    fun showRewardedAd() {
        activity.runOnUiThread {
            // The safe call makes this a no-op when nothing is cached. The null check below then
            // handles that case.
            rewardedAd?.setImmersiveMode(true)
            // A show request with no cached ad emits a signal instead of throwing, so GDScript
            // always gets an outcome.
            if (rewardedAd == null) {
                Log.e(TAG, "No rewarded ad loaded.")
                plugin.emitGodotSignal("rewarded_show_without_cache")
                return@runOnUiThread
            }
            // The callback is attached before show() so the shown, dismissed and failed events are
            // all caught.
            rewardedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    plugin.emitGodotSignal("rewarded_shown")
                }
                override fun onAdDismissedFullScreenContent() {
                    plugin.emitGodotSignal("rewarded_closed")
                    // Clearing the reference makes each loaded ad show at most once. Another show
                    // needs a new load first.
                    rewardedAd = null
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.e(TAG, "Rewarded ad failed to show: ${adError.message} (code ${adError.code})")
                    plugin.emitGodotSignal("rewarded_failed_to_show", adError.code)
                    rewardedAd = null
                }
            }
            // "reward_earned" is emitted only from this listener. "rewarded_closed" is emitted on
            // every dismissal, so rewards should be granted on "reward_earned".
            rewardedAd!!.show(activity) { rewardItem ->
                plugin.emitGodotSignal("reward_earned", rewardItem.amount, rewardItem.type)
            }
        }
    }

    /**
     * Loads an interstitial ad on the UI thread.
     * Instead of returning a value (not possible to get from loadAd), we emit a signal to Godot.
     * GDScript should listen for "interstitial_ad_loaded".
     */
    fun loadInterstitialAd(adUnitId: String) {
        activity.runOnUiThread {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(activity, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    plugin.emitGodotSignal("interstitial_ad_loaded")
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    Log.e(TAG, "Interstitial ad failed to load: ${adError.message} (code ${adError.code})")
                    plugin.emitGodotSignal("interstitial_ad_failed_to_load", adError.code)
                }
            })
        }
    }

    /**
     * Shows the interstitial ad to user. Strictly emits signals for all outcomes.
     */
    fun showInterstitialAd() {
        activity.runOnUiThread {
            if (interstitialAd == null) {
                Log.e(TAG, "No interstitial ad loaded.")
                plugin.emitGodotSignal("interstitial_show_without_cache")
                return@runOnUiThread
            }
            interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    plugin.emitGodotSignal("interstitial_shown")
                }
                override fun onAdDismissedFullScreenContent() {
                    plugin.emitGodotSignal("interstitial_closed")
                    // As with the rewarded ad, dismissal consumes the cached interstitial.
                    interstitialAd = null
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.e(TAG, "Interstitial ad failed to show: ${adError.message} (code ${adError.code})")
                    plugin.emitGodotSignal("interstitial_ad_failed_to_show", adError.code)
                    interstitialAd = null
                }
            }
            interstitialAd!!.show(activity)
        }
    }
}
