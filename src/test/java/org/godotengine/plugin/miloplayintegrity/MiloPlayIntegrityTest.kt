package org.godotengine.plugin.miloplayintegrity

import android.util.Base64
import com.google.android.gms.games.PlayGames
import com.google.android.ump.UserMessagingPlatform
import com.unity3d.ads.metadata.MetaData
import example.GodotHost
import kotlin.experimental.xor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.AppwriteServer

@RunWith(RobolectricTestRunner::class)
class MiloPlayIntegrityTest {
    private val host by lazy { GodotHost() }

    /** The signals a call emits, waiting for [awaiting] if named. */
    private fun call(method: String, vararg args: String, awaiting: String? = null): List<String> {
        val before = host.godot.emittedSignals.size
        host.call(method, *args)
        if (awaiting != null) host.settle { host.godot.emittedSignals.drop(before).any { it.first == awaiting } }
        return host.godot.emittedSignals.drop(before).map { (name, args) -> if (args.isEmpty()) name else "$name$args" }
    }

    private fun signalName(signals: List<String>) = signals.single().substringBefore('[')

    @Before
    fun userNotAskedForConsent() {
        UserMessagingPlatform.answer = null
        UserMessagingPlatform.userConsents = true
    }

    // Start

    @Test
    fun startedPluginReportsSignedOutPlayerOnResume() {
        assertEquals(listOf("refocus_login_attempt" to listOf(0)), host.godot.emittedSignals)
    }

    // Play Games

    @Test
    fun signInAnswersZeroBeforeAndOneAfterSignInIntent() {
        assertEquals(listOf("automatic_sign_in_checked[0]"), call("check_if_automatically_signed_in"))
        assertEquals(listOf("sign_in_intent_login_attempt[1]"), call("start_sign_in_intent"))
        assertEquals(listOf("refocus_login_attempt[1]"), call("sign_in_silently"))
    }

    @Test
    fun unlockAchievementRecordsIt() {
        call("unlock_achievement", "CgkI_first_catch")
        assertEquals(setOf("CgkI_first_catch"), PlayGames.player(host.activity).unlockedAchievements)
    }

    @Test
    fun leaderboardsTakeScoresAndShowOnceSignedIn() {
        call("start_sign_in_intent")
        for ((leaderboard, id) in listOf("fishing" to R.string.leaderboard_fishing, "remix_meadows" to R.string.leaderboard_remix_meadows)) {
            call("update_${leaderboard}_leaderboard", "120")
            assertEquals(120L, PlayGames.player(host.activity).bestScores[host.activity.getString(id)])
            assertEquals(listOf("leaderboard_ui_launched"), call("show_${leaderboard}_leaderboard"))
            val started = shadowOf(host.activity).nextStartedActivityForResult
            assertEquals(9005, started.requestCode)
            assertEquals(host.activity.getString(id), started.intent.getStringExtra("leaderboardId"))
        }
    }

    @Test
    fun savedGameLoadsBack() {
        call("start_sign_in_intent")
        assertEquals(listOf("game_saved"), call("save_game_to_cloud", "{\"coins\":12}", awaiting = "game_saved"))
        repeat(2) { assertEquals(listOf("game_loaded[{\"coins\":12}]"), call("load_game_from_cloud", awaiting = "game_loaded")) }
    }

    @Test
    fun cloudSaveAndLeaderboardFailWhileSignedOutAndLoadFailsWithNothingSaved() {
        assertEquals("leaderboard_show_failed", signalName(call("show_fishing_leaderboard")))
        assertEquals("game_save_failed", signalName(call("save_game_to_cloud", "{}", awaiting = "game_save_failed")))
        call("start_sign_in_intent")
        assertEquals(listOf("game_load_failed[No saved game found.]"), call("load_game_from_cloud", awaiting = "game_load_failed"))
    }

    // AdMob

    @Test
    fun mobileAdsInitializeOnce() {
        assertEquals(listOf("admob_initialized"), call("initialize_mobile_ads", awaiting = "admob_initialized"))
        assertEquals(emptyList<String>(), call("initialize_mobile_ads"))
    }

    @Test
    fun rewardedAdShowsOncePerLoad() {
        assertEquals(listOf("rewarded_ad_loaded"), call("load_rewarded_ad", "rewarded-unit"))
        assertEquals(listOf("rewarded_shown", "reward_earned[10, coins]", "rewarded_closed"), call("show_rewarded_ad"))
        assertEquals(listOf("rewarded_show_without_cache"), call("show_rewarded_ad"))
    }

    @Test
    fun interstitialAdShowsOncePerLoad() {
        assertEquals(listOf("interstitial_ad_loaded"), call("load_interstitial_ad", "interstitial-unit"))
        assertEquals(listOf("interstitial_shown", "interstitial_closed"), call("show_interstitial_ad"))
        assertEquals(listOf("interstitial_show_without_cache"), call("show_interstitial_ad"))
    }

    @Test
    fun blankAdUnitFailsToLoad() {
        assertEquals(listOf("rewarded_ad_failed_to_load[1]"), call("load_rewarded_ad", ""))
        assertEquals(listOf("interstitial_ad_failed_to_load[1]"), call("load_interstitial_ad", ""))
    }

    // Consent

    @Test
    fun consentGivenIsPassedToUnityAds() {
        assertEquals(listOf("privacy_options_visibility_changed[1]", "consent_form_dismissed"), call("request_user_consent"))
        assertEquals(mapOf("privacy.consent" to true, "consent" to true), MetaData.committed)
    }

    @Test
    fun consentDeclinedOffersAdFreePurchase() {
        UserMessagingPlatform.userConsents = false
        assertEquals(
            listOf("show_ad_free_purchase_option", "privacy_options_visibility_changed[1]", "consent_form_dismissed"),
            call("request_user_consent")
        )
        assertEquals(mapOf("privacy.consent" to false, "consent" to false), MetaData.committed)
    }

    @Test
    fun privacyOptionsAskAgainOnlyAfterConsent() {
        assertEquals(emptyList<String>(), call("show_privacy_options"))
        call("request_user_consent")
        UserMessagingPlatform.userConsents = false
        assertEquals(listOf("show_ad_free_purchase_option", "consent_form_dismissed"), call("show_privacy_options"))
    }

    // Keystore

    @Test
    fun encryptionRoundTripsWithFreshIv() {
        val first = host.call("encrypt", "{\"coins\":12}") as String
        val second = host.call("encrypt", "{\"coins\":12}") as String
        assertNotEquals(first, second)
        assertEquals("{\"coins\":12}", host.call("decrypt", second))
    }

    @Test
    fun alteredOrNonCiphertextDecryptsToEmpty() {
        val bytes = Base64.decode(host.call("encrypt", "{}") as String, Base64.NO_WRAP)
        bytes[bytes.size - 1] = bytes.last() xor 1
        assertEquals("", host.call("decrypt", Base64.encodeToString(bytes, Base64.NO_WRAP)))
        assertEquals("", host.call("decrypt", "not base64!"))
    }

    // In-app review

    @Test
    fun fakeReviewFlowFinishesOncePerReviewInfo() {
        assertEquals(listOf("in_app_review_ready"), call("initialize_in_app_review", "true"))
        assertEquals(listOf("in_app_review_finished"), call("launch_in_app_review"))
        assertEquals("in_app_review_failed", signalName(call("launch_in_app_review")))
    }

    @Test
    fun reviewFailsWithoutPlayStoreOrReadyReview() {
        assertEquals(listOf("in_app_review_failed[In-app review is not ready.]"), call("launch_in_app_review"))
        assertEquals("in_app_review_failed", signalName(call("initialize_in_app_review", "false", awaiting = "in_app_review_failed")))
    }

    // Purchase validation

    @Test
    fun paidPurchaseIsVerified() {
        AppwriteServer.recordPaid("paid-token", "ad_free")
        assertEquals(
            listOf("purchase_verification_complete"),
            call("validate_purchase_with_appwrite", "paid-token", "ad_free", awaiting = "purchase_verification_complete")
        )
    }

    @Test
    fun unpaidPurchaseEmitsNothingAndLogsWhy() {
        val loggedUnpaid = { ShadowLog.getLogsForTag("MiloPlayIntegrity").any { it.msg.endsWith("Purchase is not paid.") } }
        assertEquals(emptyList<String>(), call("validate_purchase_with_appwrite", "unpaid-token", "ad_free"))
        host.settle(loggedUnpaid)
        assertTrue(loggedUnpaid())
        assertTrue(host.godot.emittedSignals.none { it.first == "purchase_verification_complete" })
    }
}
