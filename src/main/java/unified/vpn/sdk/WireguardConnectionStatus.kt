package unified.vpn.sdk

/**
 * The transport's connection status: last connected and last failed server, transport name,
 * session id and the binary's version.
 */
data class WireguardConnectionStatus(
    val successInfo: List<IpsInfo>,
    val failInfo: List<IpsInfo>,
    val transportName: String,
    val sessionId: String,
    val version: String
) : ConnectionStatus
