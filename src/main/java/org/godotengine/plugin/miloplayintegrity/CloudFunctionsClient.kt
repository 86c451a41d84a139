package org.godotengine.plugin.miloplayintegrity

import android.app.Activity
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Validates purchases by executing the game's Appwrite function through Appwrite's REST API.
 * The endpoint, project id and function id are settings in strings.xml.
 */
class CloudFunctionsClient(private val activity: Activity, val plugin: MiloPlayIntegrity) {

    private val TAG = "MiloPlayIntegrity"

    fun validatePurchaseWithAppwrite(purchaseToken: String, productId: String) {
        val endpoint = activity.getString(R.string.appwrite_endpoint)
        val functionId = activity.getString(R.string.appwrite_function_id)
        val projectId = activity.getString(R.string.appwrite_project_id)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val connection = URL("$endpoint/functions/$functionId/executions").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-Appwrite-Project", projectId)
                val purchase = JSONObject().put("purchaseToken", purchaseToken).put("productId", productId)
                connection.outputStream.use { it.write(JSONObject().put("body", purchase.toString()).toString().toByteArray()) }

                // getInputStream throws on an HTTP error, so reaching the next line means the function ran
                val execution = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                if (execution.optInt("responseStatusCode") == 200) {
                    Log.i(TAG, "Purchase of $productId validated.")
                    withContext(Dispatchers.Main) { plugin.emitGodotSignal("purchase_verification_complete") }
                } else {
                    Log.e(TAG, "Purchase of $productId not valid: ${execution.optString("responseBody")}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error validating purchase: ${e.message}", e)
            }
        }
    }
}
