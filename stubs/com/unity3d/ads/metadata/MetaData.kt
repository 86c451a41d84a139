// Stand-in for Unity Ads' MetaData (com.unity3d.ads:unity-ads), part of an ad service that no registry here serves.
// Committed values are kept in `committed`, where a test can read them back.
package com.unity3d.ads.metadata

import android.content.Context

class MetaData(context: Context) {
    private val values = mutableMapOf<String, Any?>()

    fun set(key: String, value: Any?): Boolean {
        values[key] = value
        return true
    }

    fun commit() = committed.putAll(values)

    companion object {
        val committed = mutableMapOf<String, Any?>()
    }
}
