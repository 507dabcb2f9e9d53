/*
 * Each call parses the credentials config to find the first server, then posts a small JSON body
 * to that server's path and reads the answer. connect turns the answer into the
 * WireguardConnectConfig whose session id ping and disconnect later send. Any answer other than
 * 200 goes through refusal, which maps the HTTP code, and for 403 the body text, to a transport
 * code.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson
import com.wireguard.crypto.KeyPair
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to the API server that the credentials' config names: connect, ping and disconnect of a
 * session. The server's refusals become [WireguardTransportException]s with their codes.
 */
class WireguardDataSource(private val gson: Gson) {

    /**
     * Gson fills servers from the config's "servers" array and leaves it null when that key is
     * missing.
     */
    private class ServersConfig(val servers: List<WireguardConfigServer>?)

    fun connect(config: String, keys: KeyPair): WireguardConnectConfig {
        val server = server(config)
        val response = gson.fromJson(
            post(server, "connect", mapOf("public_key" to keys.publicKey.toBase64())),
            WireguardConnectResponse::class.java
        )
        return WireguardConnectConfig(
            extras = Bundle().apply { putString(WireguardConnectConfig.EXTRA_DOMAIN, server) },
            sessionId = response.session,
            serverPublicKey = response.serverPublicKey,
            internalIp = response.internalIp,
            connectAddress = response.connectIp,
            connectPort = response.connectPort,
            keepAliveSeconds = response.keepAlive,
            dnsServers = response.dns?.split(",")?.map { it.trim() }.orEmpty()
        )
    }

    fun ping(config: String, connectConfig: WireguardConnectConfig) {
        // The answer body is ignored; only a refusal thrown from post matters, and it reaches the
        // ping job.
        post(server(config), "ping", mapOf("session_id" to connectConfig.sessionId))
    }

    /** Best effort: a session that the server can't be told of is only logged, so a stop goes on. */
    fun disconnect(config: String, connectConfig: WireguardConnectConfig) {
        try {
            post(server(config), "disconnect", mapOf("session_id" to connectConfig.sessionId))
        } catch (e: Exception) {
            LOGGER.warning("disconnect of session %s failed: %s", connectConfig.sessionId, e)
        }
    }

    private fun server(config: String): String {
        val servers = gson.fromJson(config, ServersConfig::class.java)?.servers
        // A config that parses to null, a missing list and an empty list all end in an
        // IllegalStateException with this message.
        return checkNotNull(servers?.firstOrNull()) { "no server is configured" }.name
    }

    private fun post(server: String, path: String, body: Map<String, String>): String {
        // The request uses plain HTTP, so the name must be a host or a host:port pair.
        val connection = URL("http://$server/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The body is written and its stream closed before responseCode is read, which sends
            // the request and waits for the answer.
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                return connection.inputStream.reader().use { it.readText() }
            }
            // errorStream can be null when the answer has no body; the text is then empty, and an
            // empty text matches no FORBIDDEN key.
            throw refusal(code, connection.errorStream?.reader()?.use { it.readText() }.orEmpty())
        } finally {
            // Runs on success, on refusal and on I/O failure alike.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * HttpURLConnection has no constant for 429, so it is named here.
         */
        const val HTTP_TRAFFIC_EXCEED = 429
        private val LOGGER = Logger.create("WireguardDataSource")

        /**
         * A 403 body is matched whole against the CODE_ strings, so any other wording gets no
         * code.
         */
        private val FORBIDDEN = mapOf(
            WireguardTransportException.CODE_WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING to
                WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING,
            WireguardTransportException.CODE_WIREGUARD_FORBIDDEN_TO_MANY_HOPS to
                WireguardTransportException.WIREGUARD_FORBIDDEN_TO_MANY_HOPS,
            WireguardTransportException.CODE_WIREGUARD_FORBIDDEN_HOP_NOT_ALLOWED to
                WireguardTransportException.WIREGUARD_FORBIDDEN_HOP_NOT_ALLOWED
        )

        /** The server's refusal as the exception that carries its code. */
        fun refusal(httpCode: Int, text: String): VpnException {
            val code = when (httpCode) {
                HttpURLConnection.HTTP_BAD_REQUEST -> WireguardTransportException.WIREGUARD_BAD_REQUEST
                HTTP_TRAFFIC_EXCEED -> WireguardTransportException.WIREGUARD_TRAFFIC_EXCEED
                HttpURLConnection.HTTP_UNAVAILABLE -> WireguardTransportException.WIREGUARD_NEXT_HOP_UNAVAILABLE
                HttpURLConnection.HTTP_FORBIDDEN -> FORBIDDEN[text]
                else -> null
            }
            // The raw code and body stay in the message; for example, a 500 with no body returns a
            // plain "HTTP 500: " exception.
            val reason = VpnException("HTTP $httpCode: $text", null)
            return if (code == null) reason else WireguardTransportException(code, reason)
        }
    }
}
