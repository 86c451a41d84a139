/*
 * Connects a Godot game to Android services for ads consent, mobile ads, Play Games sign-in,
 * achievements, leaderboards and cloud saves, on-device encryption, in-app review and purchase
 * validation. onMainCreate builds one manager per area, and each @UsedByGodot method passes a
 * GDScript call straight to one of them. Except for encrypt and decrypt, these calls return
 * nothing, so results reach the game only as the signals declared in getPluginSignals, which the
 * managers raise through emitGodotSignal. The consent flow is written out here in full, and every
 * manager field is lateinit, so exported methods depend on onMainCreate having run first.
 */
package org.godotengine.plugin.miloplayintegrity

import android.app.Activity
import android.util.Log
import android.view.View
import com.unity3d.ads.metadata.MetaData
import java.util.concurrent.atomic.AtomicBoolean
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class MiloPlayIntegrity(private val godot: Godot) : GodotPlugin(godot) {

    private val TAG = "MiloPlayIntegrity"

    /**
     * These fields are assigned only in onMainCreate, so reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager
    private lateinit var mobileAdsManager: MobileAdsManager
    private lateinit var googlePlayServicesManager: GooglePlayServicesManager
    private lateinit var keystoreManager: KeystoreManager
    private lateinit var inAppReviewManager: InAppReviewManager
    private lateinit var cloudFunctionsClient: CloudFunctionsClient

    // Declare an atomic boolean to track whether MobileAds.initialize is called
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    companion object {
        // Constants
        private const val TEST_DEVICE_HASHED_ID = "3384F919B4D76C9E1C01617F2CB4B86D"
    }

    /**
     * This is public because most managers receive this plugin in their constructors and raise
     * signals through it. The spread operator passes each vararg as a separate argument, and the
     * name and argument types must match an entry in getPluginSignals.
     */
    fun emitGodotSignal(signalName: String, vararg args: Any) {
        emitSignal(signalName, *args)
    }

    /**
     * Godot registers exactly these signals for the plugin. Where a signal carries a number, it is
     * declared as a boxed java.lang.Integer, so callers pass an Int such as 0 or 1, which boxes to
     * match.
     */
    override fun getPluginSignals(): Set<SignalInfo> {
        return setOf(
            SignalInfo("reward_earned", java.lang.Integer::class.java, String::class.java),
            SignalInfo("rewarded_shown"),
            SignalInfo("rewarded_closed"),
            SignalInfo("interstitial_shown"),
            SignalInfo("interstitial_closed"),
            SignalInfo("admob_initialized"),
            SignalInfo("consent_form_dismissed"),
            SignalInfo("rewarded_ad_loaded"),
            SignalInfo("rewarded_ad_failed_to_load", java.lang.Integer::class.java),
            SignalInfo("interstitial_ad_loaded"),
            SignalInfo("interstitial_ad_failed_to_load", java.lang.Integer::class.java),
            SignalInfo("automatic_sign_in_checked", java.lang.Integer::class.java),
            SignalInfo("sign_in_intent_login_attempt", java.lang.Integer::class.java),
            SignalInfo("refocus_login_attempt", java.lang.Integer::class.java),
            SignalInfo("purchase_verification_complete"),
            // In-App Review Signals
            SignalInfo("in_app_review_ready"),
            SignalInfo("in_app_review_failed", String::class.java),
            SignalInfo("in_app_review_finished"),
            SignalInfo("leaderboard_ui_launched"),
            SignalInfo("leaderboard_show_failed", String::class.java),
            SignalInfo("rewarded_failed_to_show", java.lang.Integer::class.java),
            SignalInfo("interstitial_ad_failed_to_show", java.lang.Integer::class.java),
            SignalInfo("interstitial_show_without_cache"),
            SignalInfo("rewarded_show_without_cache"),
            SignalInfo("privacy_options_visibility_changed", java.lang.Integer::class.java),
            SignalInfo("show_ad_free_purchase_option"),
            SignalInfo("game_saved"),
            SignalInfo("game_save_failed", String::class.java),
            SignalInfo("game_loaded", String::class.java), // Will contain the JSON data
            SignalInfo("game_load_failed", String::class.java)
        )
    }

    override fun getPluginName() = "MiloPlayIntegrity"

    /**
     * This runs when the main activity is created, before any onMainResume.
     * googlePlayServicesManager is initialised last here, so the silent sign-in on resume finds it
     * ready. Returning null means the plugin adds no view to the layout.
     */
    override fun onMainCreate(activity: Activity): View? {
        // Initialize the managers
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(activity.applicationContext)
        // The AtomicBoolean declared above is shared with this manager, along with the constant
        // from the companion object.
        mobileAdsManager = MobileAdsManager(activity, this, isMobileAdsInitializeCalled, TEST_DEVICE_HASHED_ID)
        googlePlayServicesManager = GooglePlayServicesManager(activity, this)
        keystoreManager = KeystoreManager()
        inAppReviewManager = InAppReviewManager(activity, this)
        cloudFunctionsClient = CloudFunctionsClient(activity, this)

        // --- Call Google Play Services SDK initialization here ---
        googlePlayServicesManager.initializePlayServices()

        return null
    }

    override fun onMainResume() {
        super.onMainResume()
        // Silent sign-in is tried again each time the activity returns to the foreground, not only
        // at startup.
        googlePlayServicesManager.signInSilently()
    }

    @UsedByGodot
    fun request_user_consent() {
        // When there is no activity, the method returns before gathering consent, and no signal is
        // emitted.
        val activity = godot.getActivity() ?: return

        // The callback runs in a fixed order: the optional ad-free signal, then the Unity Ads
        // metadata, then privacy visibility, and consent_form_dismissed last. That way the game
        // has every other result before it leaves its loading screen.
        googleMobileAdsConsentManager.gatherConsent(activity) { error ->
            if (error != null) {
                // The error is only logged. The checks and signals below still run, based on
                // whatever canRequestAds reports.
                Log.e(TAG, "Consent gathering error: ${error.message}")
                // Note: This happens if the UMP SDK itself fails, not if the user says no.
            }

            // --- This block runs after the user has made a choice ---

            if (!googleMobileAdsConsentManager.canRequestAds) {
                // User did not grant consent. Emit the signal to show the purchase option.
                Log.d(TAG, "User declined all necessary ad consent. Emitting signal for ad-free purchase option.")
                emitGodotSignal("show_ad_free_purchase_option")
            }

            // --- Unity Ads Consent Integration (Independent logic) ---
            // The UMP SDK's canRequestAds() provides a single boolean for consent.
            try {
                // This is the crucial check to ensure all necessary ad consents are granted.
                val canRequestAds = googleMobileAdsConsentManager.canRequestAds

                // --- Initialize MetaData objects to set consent ---
                val metaDataPrivacyConsent = MetaData(activity)
                // Each consent key gets its own MetaData object, and each is committed on its own.
                val metaDataConsent = MetaData(activity)

                // --- Set the consent status based on the UMP result ---
                metaDataPrivacyConsent.set("privacy.consent", canRequestAds)
                // The same boolean goes to both keys. For example, when canRequestAds is false,
                // both keys are set to false and show_ad_free_purchase_option has already been
                // emitted above.
                metaDataConsent.set("consent", canRequestAds)

                // --- Commit the MetaData objects to apply the changes ---
                metaDataPrivacyConsent.commit()
                metaDataConsent.commit()

                Log.d(TAG, "Unity Ads 'privacy.consent' set to: \"$canRequestAds\"")

            } catch (e: Exception) {
                // A failure here is caught, so the two signals below are still sent.
                Log.e(TAG, "Failed to set Unity Ads privacy metadata: ${e.message}")
            }

            // Notify Godot that the process has finished and visibility has been determined.
            emitGodotSignal(
                "privacy_options_visibility_changed",
                if (googleMobileAdsConsentManager.isPrivacyOptionsRequired) 1 else 0
            )

            // Let Godot stop its loading screen and proceed to the game.
            emitGodotSignal("consent_form_dismissed")
        }
    }

    @UsedByGodot
    fun show_privacy_options() {
        // As in request_user_consent, a missing activity ends the call with no signal.
        val activity = godot.getActivity() ?: return
        if (googleMobileAdsConsentManager.isPrivacyOptionsRequired) {
            // Unlike request_user_consent, this callback emits no
            // privacy_options_visibility_changed signal and touches no Unity Ads metadata.
            googleMobileAdsConsentManager.showPrivacyOptionsForm(activity) { error ->
                if (error != null) {
                    // Handle error if any, similar to gatherConsent
                    Log.e(TAG, "Error showing privacy options form: ${error.message}")
                }
                // After dismissing privacy options, still check canRequestAds and proceed
                if (!googleMobileAdsConsentManager.canRequestAds) {
                    emitGodotSignal("show_ad_free_purchase_option")
                }
                // This signal fires after the form closes, whether or not an error was reported.
                emitGodotSignal("consent_form_dismissed")
            }
        } else {
            // This else block should ideally not be reached if the button's visibility
            // is correctly managed by checking isPrivacyOptionsRequired()
            Log.d(TAG, "Privacy options form not required for current user/region.")
        }
    }

    @UsedByGodot
    fun initialize_mobile_ads() {
        // Ad loading and showing results come back through the rewarded_* and interstitial_*
        // signals, not as return values.
        mobileAdsManager.initializeMobileAdsSdk()
    }

    @UsedByGodot
    fun load_rewarded_ad(adUnitId: String) {
        mobileAdsManager.loadRewardedAd(adUnitId)
    }

    @UsedByGodot
    fun show_rewarded_ad() {
        mobileAdsManager.showRewardedAd()
    }

    @UsedByGodot
    fun load_interstitial_ad(adUnitId: String) {
        mobileAdsManager.loadInterstitialAd(adUnitId)
    }

    @UsedByGodot
    fun show_interstitial_ad() {
        mobileAdsManager.showInterstitialAd()
    }

    @UsedByGodot
    fun unlock_achievement(achievementId: String) {
        googlePlayServicesManager.unlockAchievement(achievementId)
    }

    @UsedByGodot
    fun sign_in_silently() {
        googlePlayServicesManager.signInSilently()
    }

    @UsedByGodot
    fun show_fishing_leaderboard() {
        googlePlayServicesManager.showFishingLeaderboard()
    }

    /**
     * A Long matches GDScript's 64-bit int, so the score arrives unconverted.
     */
    @UsedByGodot
    fun update_fishing_leaderboard(points: Long) {
        googlePlayServicesManager.updateFishingLeaderboard(points)
    }

    @UsedByGodot
    fun start_sign_in_intent() {
        googlePlayServicesManager.startSignInIntent()
    }

    @UsedByGodot
    fun check_if_automatically_signed_in() {
        googlePlayServicesManager.checkIfAutomaticallySignedIn()
    }

    /**
     * The save data crosses the bridge as a single JSON string, and game_loaded later returns it
     * in the same form.
     */
    @UsedByGodot
    fun save_game_to_cloud(jsonData: String) {
        googlePlayServicesManager.saveGameToCloud(jsonData)
    }

    @UsedByGodot
    fun load_game_from_cloud() {
        googlePlayServicesManager.loadGameFromCloud()
    }

    @UsedByGodot
    fun show_remix_meadows_leaderboard() {
        googlePlayServicesManager.showRemixMeadowsLeaderboard()
    }

    @UsedByGodot
    fun update_remix_meadows_leaderboard(points: Long) {
        googlePlayServicesManager.updateRemixMeadowsLeaderboard(points)
    }

    /**
     * encrypt and decrypt are the only exported calls that return a value straight to GDScript
     * instead of emitting a signal.
     */
    @UsedByGodot
    fun encrypt(json: String): String = keystoreManager.encrypt(json)

    @UsedByGodot
    fun decrypt(encrypted: String): String = keystoreManager.decrypt(encrypted)

    // In-App Review Methods
    @UsedByGodot
    fun initialize_in_app_review(useFake: Boolean) {
        // The caller chooses useFake, and this method passes it through unchanged.
        inAppReviewManager.initializeInAppReview(useFake)
    }

    @UsedByGodot
    fun launch_in_app_review() {
        inAppReviewManager.launchInAppReview()
    }

    @UsedByGodot
    fun validate_purchase_with_appwrite(purchaseToken: String, productId: String) {
        // Token and product id are forwarded as given. Because this method returns nothing, the
        // game learns any outcome only through a signal.
        cloudFunctionsClient.validatePurchaseWithAppwrite(purchaseToken, productId)
    }
}
