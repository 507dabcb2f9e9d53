/*
 * Defines the WireGuard transport's error type: a VpnTransportException carrying a VpnError code,
 * with code constants from -100 to -107 and three message strings that share their names with the
 * forbidden-hop codes.
 */
package unified.vpn.sdk

class WireguardTransportException(
    @VpnError code: Int,
    cause: Throwable?
) : VpnTransportException(code, cause) {
    @Suppress("StaticFieldLeak")
    companion object {
        @JvmField
        @VpnError
        val WIREGUARD_CONNECT_ERROR = -100

        @JvmField
        @VpnError
        val WIREGUARD_CONNECTION_BROKEN = -101

        @JvmField
        @VpnError
        val WIREGUARD_TRAFFIC_EXCEED = -102

        @JvmField
        @VpnError
        val WIREGUARD_NEXT_HOP_UNAVAILABLE = -103

        @JvmField
        @VpnError
        val WIREGUARD_BAD_REQUEST = -104

        @JvmField
        @VpnError
        val WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING = -105

        /**
         * Shares its name with WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING; the next two strings pair
         * the same way with their codes.
         */
        const val CODE_WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING = "It is not an exit node"

        @JvmField
        @VpnError
        val WIREGUARD_FORBIDDEN_TO_MANY_HOPS = -106

        const val CODE_WIREGUARD_FORBIDDEN_TO_MANY_HOPS = "Too many hops"

        @JvmField
        @VpnError
        val WIREGUARD_FORBIDDEN_HOP_NOT_ALLOWED = -107

        const val CODE_WIREGUARD_FORBIDDEN_HOP_NOT_ALLOWED = "Hop is not allowed"
    }
}
