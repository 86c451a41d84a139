// Stand-in for Play Games Services v2 (play-services-games-v2), a sign-in service and game server no registry here
// serves. One player per app, signed out at start; the sign-in screen's user accepts. Achievements, best scores and
// snapshots are kept in memory. Tasks and ApiExceptions are the real ones.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotContents
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

class Player {
    @Volatile var signedIn = false
    val unlockedAchievements = mutableSetOf<String>()
    val bestScores = mutableMapOf<String, Long>()
    val snapshots = ConcurrentHashMap<String, ByteArray>()
    val openSnapshots: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

private fun <T> failure(statusCode: Int): Task<T> = Tasks.forException(ApiException(Status(statusCode)))

object PlayGamesSdk {
    fun initialize(context: Context) {}
}

object PlayGames {
    private val players = WeakHashMap<Context, Player>()

    fun player(context: Context): Player = synchronized(players) { players.getOrPut(context.applicationContext) { Player() } }

    fun getGamesSignInClient(activity: Activity) = GamesSignInClient(player(activity))
    fun getAchievementsClient(activity: Activity) = AchievementsClient(player(activity))
    fun getLeaderboardsClient(activity: Activity) = LeaderboardsClient(player(activity))
    fun getSnapshotsClient(activity: Activity) = SnapshotsClient(player(activity))
}

class AuthenticationResult(val isAuthenticated: Boolean)

class GamesSignInClient(private val player: Player) {
    fun isAuthenticated(): Task<AuthenticationResult> = Tasks.forResult(AuthenticationResult(player.signedIn))

    fun signIn(): Task<AuthenticationResult> {
        player.signedIn = true
        return isAuthenticated()
    }
}

class AchievementsClient(private val player: Player) {
    fun unlock(id: String) {
        player.unlockedAchievements.add(id)
    }
}

class LeaderboardsClient(private val player: Player) {
    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> =
        if (!player.signedIn) failure(CommonStatusCodes.SIGN_IN_REQUIRED)
        else Tasks.forResult(Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId))

    fun submitScore(leaderboardId: String, score: Long) {
        player.bestScores.merge(leaderboardId, score, ::maxOf)
    }
}

object GamesClientStatusCodes {
    const val SNAPSHOT_NOT_FOUND = 26570
}

class SnapshotsClient(private val player: Player) {
    class DataOrConflict<T>(val data: T?) {
        val isConflict = false // one device, and a resolution policy: no conflict is left
    }

    fun open(fileName: String, createIfNotFound: Boolean, conflictPolicy: Int): Task<DataOrConflict<Snapshot>> {
        val saved = player.snapshots[fileName]
        return when {
            !player.signedIn -> failure(CommonStatusCodes.SIGN_IN_REQUIRED)
            saved == null && !createIfNotFound -> failure(GamesClientStatusCodes.SNAPSHOT_NOT_FOUND)
            !player.openSnapshots.add(fileName) -> failure(CommonStatusCodes.DEVELOPER_ERROR) // still open: not closed yet
            else -> Tasks.forResult(DataOrConflict(Snapshot(fileName, SnapshotContents(saved ?: ByteArray(0)))))
        }
    }

    fun commitAndClose(snapshot: Snapshot, metadataChange: SnapshotMetadataChange): Task<Snapshot> {
        player.snapshots[snapshot.fileName] = snapshot.snapshotContents.readFully()
        player.openSnapshots.remove(snapshot.fileName)
        return Tasks.forResult(snapshot)
    }

    fun discardAndClose(snapshot: Snapshot): Task<Void?> {
        player.openSnapshots.remove(snapshot.fileName)
        return Tasks.forResult(null)
    }

    companion object {
        const val RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3
    }
}
