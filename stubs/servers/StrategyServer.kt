// Stand-in for the strategy service (a server that can't be had): answers
// GET <baseUrl>get_strategy?scene=..&ip=.. on 127.0.0.1 with the strategy that its host configured
// for that scene, or with a non-zero status and no data for a scene it has none for.
package servers

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/** [strategies] maps a scene to the JSON text of its data: {"strategy":..,"speed_svr_list":[..]}. */
class StrategyServer(private val strategies: Map<String, String>) : AutoCloseable {

    /** The query of every request, in arrival order. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/get_strategy") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            requests.add(query)
            val scene = query.split("&").map { it.split("=", limit = 2) }
                .firstOrNull { it[0] == "scene" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
            val data = strategies[scene]
            val body = if (data != null) """{"status":0,"msg":"ok","data":$data}"""
            else """{"status":1,"msg":"no strategy for scene $scene"}"""
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
