// Stand-in for the game's Appwrite server, which can't be had here: a loopback HTTP server on the port of the
// appwrite_endpoint setting, with the one route the plugin calls, POST {endpoint}/functions/{functionId}/executions.
// Another project or function id gets 404. The function checks the purchase with the billing stand-in inside it,
// which answers unpaid unless a test's own call to recordPaid has recorded that token as paid for that product.
package stubs

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import org.godotengine.plugin.miloplayintegrity.R
import org.json.JSONObject

object AppwriteServer {
    private val paidPurchases = mutableSetOf<Pair<String, String>>()
    private var server: HttpServer? = null

    fun recordPaid(purchaseToken: String, productId: String) = synchronized(paidPurchases) {
        paidPurchases.add(purchaseToken to productId)
    }

    @Synchronized
    fun start(context: Context) {
        if (server != null) return
        val endpoint = URL(context.getString(R.string.appwrite_endpoint))
        val route = "${endpoint.path}/functions/${context.getString(R.string.appwrite_function_id)}/executions"
        val projectId = context.getString(R.string.appwrite_project_id)
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), endpoint.port), 0).apply {
            createContext("/") { exchange ->
                val found = exchange.requestMethod == "POST" && exchange.requestURI.path == route &&
                    exchange.requestHeaders.getFirst("X-Appwrite-Project") == projectId
                val (status, reply) = if (!found) {
                    404 to JSONObject().put("message", "Route, project or function not found.")
                } else {
                    val purchase = JSONObject(JSONObject(exchange.requestBody.reader().readText()).getString("body"))
                    val paid = synchronized(paidPurchases) {
                        purchase.optString("purchaseToken") to purchase.optString("productId") in paidPurchases
                    }
                    // Only status, responseStatusCode and responseBody are filled, whereas
                    // Appwrite's execution object carries more fields.
                    201 to JSONObject().put("status", "completed")
                        .put("responseStatusCode", if (paid) 200 else 402)
                        .put("responseBody", if (paid) "Purchase is paid." else "Purchase is not paid.")
                }
                val bytes = reply.toString().toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }
}
