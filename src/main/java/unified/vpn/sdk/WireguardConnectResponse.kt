/*
 * Gson model of the server's connect reply. Each annotation maps a snake_case JSON field such as
 * "connect_ip" or "persistent_keepalive" onto a property, and dns is an optional extra field
 * outside the constructor.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class WireguardConnectResponse(
    @SerializedName("session_id")
    val session: String,
    @SerializedName(value = "server_public_key")
    val serverPublicKey: String,
    @SerializedName("internal_ip")
    val internalIp: String,
    @SerializedName("connect_ip")
    val connectIp: String,
    @SerializedName("connect_port")
    val connectPort: Int = 0,
    @SerializedName("persistent_keepalive")
    val keepAlive: Int = 0,
    @SerializedName("ttl")
    val ttl: Int = 0
) {
    /**
     * The private setter lets code outside this class read dns but not assign it, while Gson sets
     * the field by reflection.
     */
    @SerializedName(value = "dns")
    var dns: String? = null
        private set

    /**
     * Lists every constructor field but leaves out dns.
     */
    override fun toString(): String {
        return "WireguardConnectResponse{" +
                "session='" + session + '\'' +
                ", serverPublicKey='" + serverPublicKey + '\'' +
                ", internalIp='" + internalIp + '\'' +
                ", connectIp='" + connectIp + '\'' +
                ", connectPort=" + connectPort +
                ", keepAlive=" + keepAlive +
                ", ttl=" + ttl +
                '}'
    }
}
