/*
 * Runs a WireGuard VPN connection as a VpnTransport. onStartVpn blocks while it connects through
 * the data source with a fresh key pair, starts a ping job, builds the tunnel config, establishes
 * the tun and starts a session. A state listener built for each connection turns session states
 * and errors into connected or disconnected notifications. The same listener records the last
 * success or failure address, which getConnectionStatus reports. onStopVpn stops and drops the
 * session, and the last wg-quick config text stays available through bundle operation 1.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.wireguard.crypto.KeyPair
import java.util.UUID
import kotlinx.coroutines.runBlocking

class WireguardTransport(
    private val context: Context,
    private val api: WireguardDataSource,
    private val sessionFactory: WireguardSessionFactory,
    private val configFactory: WireguardConfigFactory,
    private val pingJobFactoryProvider: WireguardPingJobFactoryProvider,
    vpnTunFactory: VpnTunFactory,
    transportErrorCollector: TransportErrorCollector
) : VpnTransport(vpnTunFactory, transportErrorCollector) {

    companion object {
        val LOGGER = Logger.create("WireguardTransport")
        const val DEFAULT_PING_GAP = 10
        const val DEFAULT_LONG_PING_MINUTES = 15
        const val TRANSPORT_ID = "wireguard"
    }

    /**
     * Each list holds at most one entry, because addConnectedInfo and addFailInfo clear it before
     * adding; getConnectionStatus passes both lists as they stand.
     */
    private val successInfo: MutableList<IpsInfo> = mutableListOf()
    private val failInfo: MutableList<IpsInfo> = mutableListOf()

    /**
     * Nothing in this class reassigns it after this initializer, but if it were null, onStartVpn
     * would skip creating a session and only cancel the ping job.
     */
    private var wireguardSettings: WireguardSettings? = WireguardSettings(
        DEFAULT_PING_GAP
    )
    private var session: WireguardSession? = null
    /**
     * Holds a random id until the first connect returns a server session id; each start then
     * replaces it.
     */
    private var sessionId = UUID.randomUUID().toString()
    /**
     * Stays empty until a start gets as far as building the tunnel config; performBundleOperation
     * returns it.
     */
    private var lastConfig = ""

    /**
     *
     * Wireguard start flow:
     * 1. Connect to server
     * 2. Start ping job
     * 3. Build wireguard config
     * 4. Establish the tunnel
     * 5. Start vpn session
     *
     * Any failure cancels the ping job and is reported as a disconnect and rethrown.
     * */
    override fun onStartVpn(credentials: CredentialsResponse) {
        runBlocking {
            LOGGER.info("start vpn, settings = $wireguardSettings")
            // A new key pair is made on every start, and the same pair goes to both connect and
            // buildWireguardConfig.
            val clientKeys = KeyPair()
            var pingJob: PingJob? = null
            try {
                val config = api.connect(
                    credentials.config,
                    clientKeys
                )
                // Set right after connect, so a failure in any later step still leaves the new id
                // for getConnectionStatus.
                sessionId = config.sessionId

                val vpnStateListener = buildVpnStateListener(config)
                // The ping job starts before the tunnel exists, which is why the catch block and
                // the null-session branch must cancel it.
                pingJob = pingJobFactoryProvider.getFactory(config).startPingJob(
                    context,
                    api,
                    credentials,
                    config,
                    vpnStateListener
                )

                val wireguardConfig = configFactory.buildWireguardConfig(config, clientKeys)
                LOGGER.verbose("wireguard library config is built")
                // Saved before the tunnel is established, so the config text can still be read
                // through the bundle operation if establish fails.
                lastConfig = wireguardConfig.toWgQuickString()
                val params = configFactory.buildVpnParams(credentials, wireguardConfig, vpnTunFactory)
                val pfd = vpnTunFactory.establish(params)
                // The session is created only when both settings and the tunnel descriptor are
                // non-null; otherwise session stays null, start is skipped, the ping job is cancelled
                // and no error is raised.
                session = wireguardSettings?.let {
                    pfd?.let { pfd ->
                        sessionFactory.create(
                            config,
                            wireguardConfig,
                            credentials,
                            it,
                            pingJob,
                            pfd,
                            vpnStateListener,
                            object : TrafficListener {
                                override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
                                    notifyTrafficUpdated(bytesTx, bytesRx)
                                }
                            }
                        )
                    }
                }
                // Without a session the ping job is cancelled quietly, and no connected or
                // disconnected notification is sent from here.
                session?.start() ?: pingJob.cancel()
            } catch (e: Throwable) {
                LOGGER.error(e, "wireguard connect error is thrown")
                pingJob?.cancel()
                // A WireguardTransportException passes through with its own code; any other
                // throwable is wrapped as WIREGUARD_CONNECT_ERROR with the original as cause.
                val transportException = e as? WireguardTransportException
                    ?: WireguardTransportException(
                        WireguardTransportException.WIREGUARD_CONNECT_ERROR,
                        e
                    )
                // Listeners are told about the disconnect before the same exception is rethrown to
                // the caller.
                notifyDisconnected(transportException)
                throw transportException
            }
        }
    }

    /**
     * CONNECTED records the address as a success and notifies connected; IDLE records a failure
     * and reports WIREGUARD_CONNECTION_BROKEN with no cause; other states are ignored.
     */
    private fun buildVpnStateListener(
        config: WireguardConnectConfig
    ) = object : VpnStateListener {
        override fun vpnStateChanged(vpnState: VpnState) {
            if (vpnState == VpnState.CONNECTED) {
                addConnectedInfo(config.extraDomain, config.connectAddress)
                notifyConnected()
                return
            }
            if (vpnState == VpnState.IDLE) {
                addFailInfo(config.extraDomain, config.connectAddress)
                notifyDisconnected(
                    WireguardTransportException(
                        WireguardTransportException.WIREGUARD_CONNECTION_BROKEN,
                        null
                    )
                )
                return
            }
        }

        // Every error records the address as a failure; a non-WireGuard VpnException is wrapped as
        // WIREGUARD_CONNECTION_BROKEN so listeners always receive a WireguardTransportException.
        override fun vpnError(e: VpnException) {
            addFailInfo(config.extraDomain, config.connectAddress)
            if (e is WireguardTransportException) {
                notifyDisconnected(e)
            } else {
                notifyDisconnected(
                    WireguardTransportException(
                        WireguardTransportException.WIREGUARD_CONNECTION_BROKEN,
                        e
                    )
                )
            }
        }
    }

    /**
     * The list is replaced rather than appended, so only the most recent failure is kept.
     */
    private fun addFailInfo(domain: String, connectIp: String) {
        failInfo.clear()
        failInfo.add(
            IpsInfo(
                domain, listOf(connectIp)
            )
        )
    }

    private fun addConnectedInfo(domain: String, connectIp: String) {
        successInfo.clear()
        successInfo.add(
            IpsInfo(
                domain, listOf(connectIp)
            )
        )
    }

    /**
     * New credentials are not applied to a running tunnel; only a warning is logged.
     */
    override fun onUpdateConfig(params: CredentialsResponse) {
        LOGGER.warning("it is not possible to update a wireguard config, vpn should be reconnected")
    }

    override fun onStopVpn() {
        // Blocks until the session has stopped; clearing it afterwards makes version() fall back
        // to the default string.
        runBlocking {
            LOGGER.info("stop vpn, session = $session")
            session?.stop()
            session = null
        }
    }

    override fun getConnectionStatus(): ConnectionStatus {
        // The version comes from the current session, or the default string when none exists.
        return WireguardConnectionStatus(successInfo, failInfo, transportName, sessionId, version())
    }

    override fun getTransportName(): String {
        return TRANSPORT_ID
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun testTransport(): String {
        return transportName
    }

    fun version(): String {
        return session?.version ?: "1.0.0"
    }

    /**
     * Always false, so the tun is never kept across restarts by this transport.
     */
    override val isSupportsPersistTun: Boolean
        get() = false

    override fun performBundleOperation(opType: Int, options: Bundle): Bundle {
        // Operation 1 returns the last built config under "extra:last:config" (empty if none was
        // built yet); every other operation goes to the base class.
        return if (opType == 1) {
            Bundle().apply {
                putString("extra:last:config", lastConfig)
            }
        } else {
            super.performBundleOperation(opType, options)
        }
    }

}
