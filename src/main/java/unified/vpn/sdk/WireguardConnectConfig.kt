/*
 * Parcelable bundle of everything needed to open a WireGuard tunnel: server key, internal and
 * connect addresses, port, keepalive, ping timing, DNS list and a free-form extras Bundle.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * pingIntervalSeconds defaults to the transport's long-ping minutes times 60, which converts
 * minutes to seconds.
 */
@Parcelize
data class WireguardConnectConfig(
    val extras: Bundle = Bundle(),
    val sessionId: String,
    val serverPublicKey: String,
    val internalIp: String,
    val connectAddress: String,
    val connectPort: Int,
    val keepAliveSeconds: Int,
    val pingIntervalSeconds: Int = WireguardTransport.DEFAULT_LONG_PING_MINUTES * 60,
    val pingInitialDelaySeconds: Int = 5,
    val dnsServers: List<String>,
) : Parcelable {
    companion object {
        const val EXTRA_DOMAIN: String = "extra:domain"
    }

    val extraDomain: String
        get() {
            // Returns an empty string when extras has no domain entry.
            return extras.getString(EXTRA_DOMAIN, "")
        }


}
