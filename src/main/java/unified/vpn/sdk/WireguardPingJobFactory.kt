package unified.vpn.sdk

import android.content.Context

/**
 * Starts the keep-alive ping job of a connected session.
 */
interface WireguardPingJobFactory {
    /**
     * The returned job keeps pinging until its cancel is called.
     */
    fun startPingJob(
        context: Context,
        api: WireguardDataSource,
        credentials: CredentialsResponse,
        config: WireguardConnectConfig,
        vpnStateListener: VpnStateListener
    ): PingJob
}
