/*
 * Stand-in for the VPN API server, which can't be had here: a small HTTP server on loopback that
 * the real WireguardDataSource talks to. It holds its own WireGuard key pair, gives each connect a
 * session id and an internal address, forgets a session on disconnect, answers pings for the
 * sessions it holds and refuses what it can't serve.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_OK
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class WireguardApiServer(private val wireguardPort: Int = 51820) : AutoCloseable {
    private val keys = KeyPair()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val addresses = AtomicInteger(1)

    /** Session id to the client's public key. */
    val sessions: MutableMap<String, String> = ConcurrentHashMap()
    /** Pings received, answered or refused. */
    val pings = AtomicInteger()
    @Volatile var exitNode = true

    val publicKey: String get() = keys.publicKey.toBase64()

    /** What a credentials config names this server by. */
    val name: String get() = "${server.address.hostString}:${server.address.port}"

    init {
        route("/connect") { body ->
            val key = try {
                Key.fromBase64(body.get("public_key").asString)
            } catch (e: Exception) {
                null
            }
            when {
                key == null -> HTTP_BAD_REQUEST to "a valid public_key is required"
                !exitNode -> HTTP_FORBIDDEN to WireguardTransportException.CODE_WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING
                else -> {
                    val session = UUID.randomUUID().toString()
                    sessions[session] = key.toBase64()
                    HTTP_OK to Gson().toJson(
                        mapOf(
                            "session_id" to session,
                            "server_public_key" to publicKey,
                            "internal_ip" to "10.7.0.${addresses.incrementAndGet()}/32",
                            "connect_ip" to server.address.address.hostAddress,
                            "connect_port" to wireguardPort,
                            "persistent_keepalive" to 25,
                            "dns" to "10.7.0.1"
                        )
                    )
                }
            }
        }
        route("/disconnect") { body ->
            if (sessions.remove(body.get("session_id")?.asString) != null) HTTP_OK to "disconnected"
            else HTTP_NOT_FOUND to "no such session"
        }
        route("/ping") { body ->
            pings.incrementAndGet()
            if (sessions.containsKey(body.get("session_id")?.asString)) HTTP_OK to "pong"
            else HTTP_NOT_FOUND to "no such session"
        }
        server.start()
    }

    private fun route(path: String, handle: (JsonObject) -> Pair<Int, String>) {
        server.createContext(path) { exchange ->
            val (code, text) = try {
                handle(exchange.requestBody.reader().use { JsonParser.parseReader(it).asJsonObject })
            } catch (e: RuntimeException) {
                HTTP_BAD_REQUEST to "the request can't be read"
            }
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    override fun close() = server.stop(0)
}
