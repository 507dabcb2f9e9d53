/*
 * Runs one WireGuard tunnel through BinaryApi and reports on it. start launches a coroutine on the
 * main scope that polls the binary's traffic counters and forwards them to the traffic listener.
 * It then hands the descriptor and config to the binary, with this object as its state listener,
 * and reports zero traffic and CONNECTED. stop asks the binary to stop and, only on success,
 * cancels the ping job, tells the data source to disconnect and ends the polling loop.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor

import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * WireGuard session implementation
 */
class WireguardSession(
    private val connectConfig: WireguardConnectConfig,
    private val wireguardConfig: Config,
    private val settings: WireguardSettings,
    private val credentials: CredentialsResponse,
    private val api: WireguardDataSource,
    private val pingJob: PingJob,
    private val binaryApi: BinaryApi,
    tunnelFileDescriptor: ParcelFileDescriptor?,
    private val trafficListener: TrafficListener,
    vpnStateListener: VpnStateListener
) : BinaryApi.TunnelStateListener, CoroutineScope by MainScope() {

    private val tunnelFileDescriptor: ParcelFileDescriptor
    private var vpnStateListener: VpnStateListener?
    private var daemonJob: Job? = null

    init {
        // A null descriptor fails construction with IllegalArgumentException, which lets the
        // property below be non-null.
        requireNotNull(tunnelFileDescriptor) {
            "tunnelFileDescriptor must not be null"
        }
        this.tunnelFileDescriptor = tunnelFileDescriptor
        this.vpnStateListener = vpnStateListener
    }

    val version: String
        get() = binaryApi.version

    @JvmOverloads
    suspend fun stop(user: Boolean = true) {
        LOGGER.info("stop session: %s, called from user: %s", this, user)

        val stopResult = binaryApi.stop()

        if (stopResult) {
            pingJob.cancel()

            api.disconnect(
                credentials.config,
                connectConfig
            )

            daemonJob?.cancel()
        }

        // Only stops not made by the user push IDLE to the listener.
        if (!user) {
            vpnStateListener?.vpnStateChanged(VpnState.IDLE)
        }

        // Cleared whatever the stop result, so this session reports no further state changes once
        // stop has run.
        vpnStateListener = null
    }

    fun start() {
        LOGGER.info("Start wireguard session: %s", this)
        // This guard makes start run only once, and daemonJob is never reset, so a started session
        // cannot be restarted, even after stop.
        if (daemonJob != null) return
        daemonJob = launch {
            try {
                while (isActive) {
                    binaryApi.traffic.also {
                        trafficListener.onTrafficUpdate(
                            txBytes = it.bytesTx,
                            rxBytes = it.bytesRx
                        )
                    }
                    // The interval is in seconds and is multiplied as a Long, so a value of 5
                    // gives a 5000 ms pause with no Int overflow.
                    delay(settings.trafficCalcIntervalSeconds * 1000L)
                }
            } catch (cancellationException: CancellationException) {
                LOGGER.info("Daemon job cancelled.")
            }
        }
        binaryApi.start(
            tunnelFileDescriptor,
            wireguardConfig,
            connectConfig.sessionId,
            this
        )
        trafficListener.onTrafficUpdate(
            txBytes = 0,
            rxBytes = 0
        )
        vpnStateListener?.vpnStateChanged(VpnState.CONNECTED)
    }

    override fun onStateChange(state: Tunnel.State) {
        LOGGER.info("onStateChange %s", state)
    }

    override fun toString(): String {
        return "WireguardSession(sessionId = ${connectConfig.sessionId})"
    }

    companion object {
        private val LOGGER = Logger.create("WireguardSession")
    }
}
