package org.godotengine.plugin.miloplayintegrity

import android.app.Activity
import android.util.Log
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager

/**
 * Play In-App Review: requests the review flow, then launches it once per ReviewInfo.
 */
class InAppReviewManager(private val activity: Activity, val plugin: MiloPlayIntegrity) {

    private val TAG = "MiloPlayIntegrity"

    private var reviewManager: ReviewManager? = null
    private var reviewInfo: ReviewInfo? = null

    fun initializeInAppReview(useFake: Boolean) {
        val manager = if (useFake) FakeReviewManager(activity) else ReviewManagerFactory.create(activity)
        reviewManager = manager
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                reviewInfo = task.result
                plugin.emitGodotSignal("in_app_review_ready")
            } else {
                val message = task.exception?.message ?: "unknown_error"
                Log.e(TAG, "In-app review request failed: $message")
                plugin.emitGodotSignal("in_app_review_failed", message)
            }
        }
    }

    fun launchInAppReview() {
        val manager = reviewManager
        val info = reviewInfo
        if (manager == null || info == null) {
            Log.e(TAG, "In-app review is not ready.")
            plugin.emitGodotSignal("in_app_review_failed", "In-app review is not ready.")
            return
        }
        reviewInfo = null
        // The flow never tells whether the user reviewed: only that it completed
        manager.launchReviewFlow(activity, info).addOnCompleteListener {
            plugin.emitGodotSignal("in_app_review_finished")
        }
    }
}
