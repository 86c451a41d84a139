// Stand-in for the Godot 4 engine (org.godotengine:godot), whose plugin bridge runs only in libgodot_android.so on a device.
// It hands the plugin its Activity and keeps the signals the plugin emits, in order, for whoever plays the engine's part.
package org.godotengine.godot

import android.app.Activity

class Godot(private val activity: Activity?) {
    val emittedSignals = mutableListOf<Pair<String, List<Any>>>()

    fun getActivity(): Activity? = activity
}
