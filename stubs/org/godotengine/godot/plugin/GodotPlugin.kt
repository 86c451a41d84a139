// Stand-in for Godot 4's plugin API (org.godotengine:godot): GodotPlugin, SignalInfo and UsedByGodot, with the members
// MiloPlayIntegrity uses. emitSignal checks a signal as the engine does and hands it to the Godot stand-in.
package org.godotengine.godot.plugin

import android.app.Activity
import android.util.Log
import android.view.View
import org.godotengine.godot.Godot

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)

@Target(AnnotationTarget.FUNCTION)
annotation class UsedByGodot

abstract class GodotPlugin(private val godot: Godot) {
    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    open fun onMainCreate(activity: Activity): View? = null

    open fun onMainResume() {}

    protected fun emitSignal(signalName: String, vararg signalArgs: Any) {
        val types = getPluginSignals().find { it.name == signalName }?.paramTypes
        if (types == null || types.size != signalArgs.size || types.indices.any { !types[it].isInstance(signalArgs[it]) }) {
            Log.w(getPluginName(), "Signal $signalName${signalArgs.toList()} is not registered with these argument types: dropped")
            return
        }
        godot.emittedSignals.add(signalName to signalArgs.toList())
    }
}
