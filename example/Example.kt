// The example host: does Godot's part for MiloPlayIntegrity under Robolectric and calls it as GDScript would.
// Run it with: mvn -B test -Dtest=Example -Dcalls=example/calls.txt
package example

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import java.io.File
import java.security.Security
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.AndroidKeyStoreProvider
import stubs.AppwriteServer

/** Plays the engine: builds the Activity, creates and starts the plugin the manifest names, and calls its methods. */
class GodotHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val godot = Godot(activity)
    val plugin: GodotPlugin
    private var lastResult: Any? = null

    init {
        Security.addProvider(AndroidKeyStoreProvider()) // what the device and the cloud provide
        AppwriteServer.start(activity)
        val metaData = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
        val pluginClass = metaData.getString(metaData.keySet().first { it.startsWith("org.godotengine.plugin.v2.") })!!
        plugin = Class.forName(pluginClass).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
        plugin.onMainCreate(activity)
        plugin.onMainResume()
        settle()
    }

    /** Calls a @UsedByGodot method; an argument `_` stands for the previous call's return value. */
    fun call(method: String, vararg args: String): Any? {
        val target = plugin.javaClass.methods.first { it.name == method && it.isAnnotationPresent(UsedByGodot::class.java) }
        val values = target.parameterTypes.zip(args) { type, arg ->
            val text = if (arg == "_") lastResult.toString() else arg
            when (type) {
                Long::class.java -> text.toLong()
                Boolean::class.java -> text.toBooleanStrict()
                else -> text
            }
        }
        lastResult = target.invoke(plugin, *values.toTypedArray<Any>())
        settle()
        return lastResult
    }

    /** Lets the main looper and background work run: a short while, or until [done] for ten seconds at most. */
    fun settle(done: (() -> Boolean)? = null) {
        repeat(if (done == null) 20 else 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done?.invoke() == true) return
            Thread.sleep(20)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = GodotHost()
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"))
            val signalCount = host.godot.emittedSignals.size
            println("> $line")
            host.call(words[0], *words.drop(1).toTypedArray())?.let { println("= $it") }
            host.godot.emittedSignals.drop(signalCount).forEach { (name, args) -> println("signal $name $args") }
        }
    }
}
