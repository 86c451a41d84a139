/*
 * Wraps Google Play Games Services for a Godot plugin: sign-in checks, achievements, two
 * leaderboards and a single cloud save slot. Each method gets a fresh client from PlayGames for
 * the held activity and starts an asynchronous Task. Outcomes go back to Godot only through
 * plugin.emitGodotSignal, never as return values. Save and load run as coroutines on the IO
 * dispatcher, await their Tasks, and switch to the main dispatcher before emitting. Sign-in and
 * leaderboard methods emit straight from Task listeners. initializePlayServices is the only place
 * PlayGamesSdk.initialize is called, so it is expected to run before the other methods.
 */
package org.godotengine.plugin.miloplayintegrity

import android.app.Activity
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.games.GamesClientStatusCodes
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.charset.StandardCharsets

class GooglePlayServicesManager(private val activity: Activity, val plugin: MiloPlayIntegrity) {

    private val TAG = "MiloPlayIntegrity" // Define TAG for logging in this class

    companion object {
        /**
         * Every save and load opens this one snapshot name, so the game has exactly one cloud
         * slot; changing the string makes loads look for a different snapshot than earlier saves
         * wrote.
         */
        private const val UNIQUE_SNAPSHOT_FILENAME = "godot_game_single_save_v2"
        private const val SAVE_DESCRIPTION = "Game Progress"
    }

    fun initializePlayServices() {
        PlayGamesSdk.initialize(activity)

        val gamesSignInClient = PlayGames.getGamesSignInClient(activity)
        // The outcome is only logged and no signal is emitted, so Godot learns the sign-in state
        // through signInSilently or checkIfAutomaticallySignedIn.
        gamesSignInClient.isAuthenticated().addOnCompleteListener { isAuthenticatedTask: Task<AuthenticationResult?> ->
            if( !isAuthenticatedTask.isSuccessful) {
                Log.e(TAG, "Authentication task unsuccessful")
            }
            else if (!isAuthenticatedTask.result!!.isAuthenticated) {
                Log.e(TAG, "Authentication unsuccessful")
            }
            else {
                Log.d(TAG, "Authentication successful")
            }
        }
    }

    fun unlockAchievement(achievementId: String) {
        Log.e(TAG,"Unlocking achievement: $achievementId")
        // The returned Task is not observed, so an unlock failure is neither logged nor signalled.
        PlayGames.getAchievementsClient(activity).unlock(achievementId)
    }

    fun saveGameToCloud(jsonData: String) {
        val snapshotsClient = PlayGames.getSnapshotsClient(activity)
        // Runs off the caller's thread because await and the snapshot I/O suspend or block; the
        // caller gets its result only from the game_saved or game_save_failed signal.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Saving game...")

                // createIfNotFound is true so the first save creates the snapshot; the
                // most-recently-modified policy lets the SDK pick a version when copies conflict.
                val openResult = snapshotsClient.open(UNIQUE_SNAPSHOT_FILENAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).await()

                // A null data field means an unresolved conflict or an empty open; both become an
                // IOException, so the catch below emits game_save_failed with that message.
                val snapshot = openResult.data ?: throw if (openResult.isConflict) {
                     IOException("Snapshot conflict unresolved by open policy.")
                } else {
                    IOException("Snapshot data is null after open.")
                }

                // Writes the UTF-8 bytes of the JSON as the snapshot contents, e.g. "{}" becomes
                // two bytes.
                snapshot.snapshotContents.writeBytes(jsonData.toByteArray(StandardCharsets.UTF_8))

                val metadataChange = SnapshotMetadataChange.Builder()
                    .setDescription(SAVE_DESCRIPTION)
                    .build()

                // commitAndClose().await() throws on failure, so reaching the next line means success
                snapshotsClient.commitAndClose(snapshot, metadataChange).await()

                Log.i(TAG, "Game saved successfully.")
                // Signals are emitted on the main dispatcher, on both the success and failure
                // paths.
                withContext(Dispatchers.Main) { plugin.emitGodotSignal("game_saved") }

            } catch (e: Exception) {
                Log.e(TAG, "Error saving game: ${e.message}", e)
                // A null exception message falls back to "unknown_error", so the signal always
                // carries a string.
                withContext(Dispatchers.Main) { plugin.emitGodotSignal("game_save_failed", e.message ?: "unknown_error") }
            }
        }
    }

    fun loadGameFromCloud() {
        val snapshotsClient = PlayGames.getSnapshotsClient(activity)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Loading game...")

                // createIfNotFound is false so loading never creates an empty snapshot. A missing
                // save shows up either as null data or as an ApiException with SNAPSHOT_NOT_FOUND,
                // and both give the same message.
                val openResult = snapshotsClient.open(UNIQUE_SNAPSHOT_FILENAME, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).await()


                if (openResult.data != null) {
                    val snapshotContents = openResult.data!!.snapshotContents
                    val jsonDataBytes = snapshotContents.readFully()
                    // The bytes are read before discardAndClose releases the snapshot; it is
                    // discarded rather than committed because nothing was changed.
                    snapshotsClient.discardAndClose(openResult.data!!).await()

                    val jsonData = String(jsonDataBytes, StandardCharsets.UTF_8)
                    Log.i(TAG, "Game loaded successfully.")
                    withContext(Dispatchers.Main) { plugin.emitGodotSignal("game_loaded", jsonData) }
                } else if (openResult.isConflict) {
                    val message = "Snapshot conflict unresolved."
                    Log.i(TAG, message)
                    withContext(Dispatchers.Main) { plugin.emitGodotSignal("game_load_failed", message) }
                } else {
                    val message = "No saved game found."
                    Log.i(TAG, message)
                    withContext(Dispatchers.Main) { plugin.emitGodotSignal("game_load_failed", message) }
                }
            } catch (e: ApiException) {
                // Maps the not-found status to the same text as the null-data branch, so Godot
                // sees one message for a missing save whichever way the SDK reports it.
                val errorMessage = if (e.statusCode == GamesClientStatusCodes.SNAPSHOT_NOT_FOUND) {
                    "No saved game found."
                } else {
                    e.localizedMessage ?: "API error during load."
                }
                Log.e(TAG, "API Error loading game: $errorMessage (Code: ${e.statusCode})", e)
                withContext(Dispatchers.Main) { plugin.emitGodotSignal("game_load_failed", errorMessage) }
            } catch (e: Exception) {
                Log.e(TAG, "Generic error loading game: ${e.message}", e)
                withContext(Dispatchers.Main) { plugin.emitGodotSignal("game_load_failed", e.message ?: "unknown_error") }
            }
        }
    }

    fun signInSilently() {
        val gamesSignInClient = PlayGames.getGamesSignInClient(activity)
        // A failed Task counts as not signed in; the signal carries 1 for authenticated and 0
        // otherwise.
        gamesSignInClient.isAuthenticated().addOnCompleteListener { isAuthenticatedTask ->
            val isAuthenticated =
                (isAuthenticatedTask.isSuccessful && isAuthenticatedTask.result.isAuthenticated)
            if (isAuthenticated) {
                // Continue with Play Games Services
                plugin.emitGodotSignal("refocus_login_attempt", 1)
            } else {
                plugin.emitGodotSignal("refocus_login_attempt", 0)
            }
        }
    }

    fun startSignInIntent() {
        val gamesSignInClient = PlayGames.getGamesSignInClient(activity)
        // signIn can show the interactive Play Games sign-in UI; the outcome goes out on a
        // separate signal from the silent check.
        gamesSignInClient.signIn().addOnCompleteListener { task ->
            if (task.isSuccessful && task.result.isAuthenticated) {
                plugin.emitGodotSignal("sign_in_intent_login_attempt", 1)
            } else {
                plugin.emitGodotSignal("sign_in_intent_login_attempt", 0)
            }
        }
    }

    fun checkIfAutomaticallySignedIn() {
        val gamesSignInClient = PlayGames.getGamesSignInClient(activity)
        // Same check as signInSilently but null-tolerant on the result and reported on its own
        // signal name, so Godot can tell a startup check from a refocus check.
        gamesSignInClient.isAuthenticated().addOnCompleteListener { task ->
            val isAuthenticated = task.isSuccessful && task.result?.isAuthenticated == true
            plugin.emitGodotSignal("automatic_sign_in_checked", if (isAuthenticated) 1 else 0)
        }
    }

    fun showFishingLeaderboard() {
        val leaderboardsClient = PlayGames.getLeaderboardsClient(activity)
        // The leaderboard ID comes from a string resource; a failure to get the intent emits
        // leaderboard_show_failed.
        leaderboardsClient.getLeaderboardIntent(activity.getString(R.string.leaderboard_fishing))
            .addOnSuccessListener { intent ->
                activity.startActivityForResult(intent, 9005)
                // Emitted as soon as the UI is launched, not when the user closes it.
                plugin.emitGodotSignal("leaderboard_ui_launched")
                Log.d(TAG, "Leaderboard UI launched.")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to get intent for leaderboard R.string.leaderboard_fishing", e)
                plugin.emitGodotSignal("leaderboard_show_failed", e.message ?: "unknown_error")
            }
    }

    fun updateFishingLeaderboard(points: Long) {
        val leaderboardsClient = PlayGames.getLeaderboardsClient(activity)
        // Fire-and-forget: the returned Task is not observed, so the log line shows only that the
        // score was sent.
        leaderboardsClient.submitScore(activity.getString(R.string.leaderboard_fishing), points)
        Log.d(TAG, "Submitted fishing leaderboard score: $points")
    }

    fun showRemixMeadowsLeaderboard() {
        val leaderboardsClient = PlayGames.getLeaderboardsClient(activity)
        // Same flow as the fishing board, including the 9005 request code and the same signal
        // names, so Godot cannot tell from the signal which board was shown.
        leaderboardsClient.getLeaderboardIntent(activity.getString(R.string.leaderboard_remix_meadows))
            .addOnSuccessListener { intent ->
                activity.startActivityForResult(intent, 9005)
                plugin.emitGodotSignal("leaderboard_ui_launched")
                Log.d(TAG, "Leaderboard UI launched.")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to get intent for leaderboard R.string.leaderboard_remix_meadows", e)
                plugin.emitGodotSignal("leaderboard_show_failed", e.message ?: "unknown_error")
            }
    }

    fun updateRemixMeadowsLeaderboard(points: Long) {
        val leaderboardsClient = PlayGames.getLeaderboardsClient(activity)
        leaderboardsClient.submitScore(activity.getString(R.string.leaderboard_remix_meadows), points)
        Log.d(TAG, "Submitted remix meadows leaderboard score: $points")
    }
}
