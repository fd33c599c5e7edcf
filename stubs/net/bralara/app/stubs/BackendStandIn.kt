// Stand-in for the Bralara backend (BralaraApiService), a server that commands this phone and that
// this machine lacks: plain HTTP on 127.0.0.1 in the same process, serving the six calls from the
// state that a run gives it, and keeping what the app sends. Starting it points BASE_URL at it.
package net.bralara.app.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import net.bralara.app.data.Message
import net.bralara.app.network.ChangeRequest
import net.bralara.app.network.ConnexionAnswer
import net.bralara.app.network.MessagesUpdate
import net.bralara.app.network.TokenCheckAnswer
import net.bralara.app.network.WipeRequest

object BackendStandIn {
    /** push token -> name of the user it is linked to */
    val users = mutableMapOf<String, String>()
    /** refresh key -> push token of the phone that holds it */
    val refreshKeys = mutableMapOf<String, String>()
    /** refresh key -> messages waiting to be pulled, handed out once */
    val pending = mutableMapOf<String, MutableList<Message>>()
    val syncs = mutableListOf<ChangeRequest>()
    val wipes = mutableListOf<WipeRequest>()
    /** while true every call answers 503, as a server that cannot be reached */
    var down = false
    /** what connection_check answers while the server is up */
    var connectionOk = true

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/sms_android_app/1/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        System.setProperty("bralara.base_url", "http://${server.address.hostString}:${server.address.port}")
    }

    @Synchronized
    fun reset() {
        users.clear(); refreshKeys.clear(); pending.clear(); syncs.clear(); wipes.clear(); down = false; connectionOk = true
    }

    private fun handle(exchange: HttpExchange) {
        val call = exchange.requestURI.path.removePrefix("/sms_android_app/1/").split("/")
        val body = exchange.requestBody.readBytes().decodeToString()
        val answer: Any? = when {
            down -> null
            call[0] == "connection_check" -> ConnexionAnswer(connectionOk)
            call[0] == "token_check" -> TokenCheckAnswer(users[call[1]])
            call[0] == "pending_messages" ->
                if (call[1] in refreshKeys) MessagesUpdate(pending.remove(call[1]) ?: listOf()) else null
            call[0] == "sync_result" -> {
                val request = moshi.adapter(ChangeRequest::class.java).fromJson(body)!!
                if (request.refreshKey in refreshKeys) syncs.add(request)
                ConnexionAnswer(request.refreshKey in refreshKeys)
            }
            call[0] == "token_refresh" -> {
                val form = body.split("&").associate {
                    it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                val oldToken = refreshKeys[form["refreshKey"]]
                if (oldToken != null) {
                    users.remove(oldToken)?.let { users[form["token"]!!] = it }
                    refreshKeys[form["refreshKey"]!!] = form["token"]!!
                }
                ConnexionAnswer(oldToken != null)
            }
            call[0] == "token_wipe" -> {
                val request = moshi.adapter(WipeRequest::class.java).fromJson(body)!!
                wipes.add(request)
                users.remove(request.token)
                refreshKeys.remove(request.refreshKey)
                ConnexionAnswer(true)
            }
            else -> null
        }
        val json = answer?.let { moshi.adapter(it.javaClass).toJson(it) }?.toByteArray()
        exchange.sendResponseHeaders(if (json != null) 200 else if (down) 503 else 404, json?.size?.toLong() ?: -1)
        json?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
}
