package unified.vpn.sdk

import android.os.ParcelFileDescriptor

import com.wireguard.config.Config

/**
 * Creates wireguard sessions
 */
class WireguardSessionFactory(
    private val binaryApi: BinaryApi,
    private val dataSource: WireguardDataSource,
) {

    /**
     * @param connectConfig connect config
     * @param wireguardConfig [Config] configuration of wireguard session
     * @param credentials  credentials configuration
     * @param wireguardSettings user specific settings
     * @param pingJob ping job instance to use for interval-based ping
     * @param tunnelFileDescriptor tunnel file descriptor
     * @param vpnStateListener [VpnState] listener
     * @param trafficListener traffic updates listener
     */
    fun create(
        connectConfig: WireguardConnectConfig,
        wireguardConfig: Config,
        credentials: CredentialsResponse,
        wireguardSettings: WireguardSettings,
        pingJob: PingJob,
        tunnelFileDescriptor: ParcelFileDescriptor,
        vpnStateListener: VpnStateListener,
        trafficListener: TrafficListener,
    ): WireguardSession =
        WireguardSession(
            connectConfig = connectConfig,
            wireguardConfig = wireguardConfig,
            settings = wireguardSettings,
            credentials = credentials,
            api = dataSource,
            pingJob = pingJob,
            binaryApi = binaryApi,
            tunnelFileDescriptor = tunnelFileDescriptor,
            trafficListener = trafficListener,
            vpnStateListener = vpnStateListener
        )
}
