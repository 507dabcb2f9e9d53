package unified.vpn.sdk

import android.content.Context
import android.os.ParcelFileDescriptor
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/**
 * Drives the wireguard-go binary: turns the tunnel on and off, keeps the binary's sockets out of
 * the tunnel and reads its byte counters.
 */
class BinaryApi(context: Context, private val socketProtector: SocketProtector) {

    interface TunnelStateListener {
        fun onStateChange(state: Tunnel.State)
    }

    class Traffic(val bytesTx: Long, val bytesRx: Long)

    /**
     * -1 means no tunnel is on; stop checks it before doing anything. Volatile so a read on
     * another thread sees the latest start or stop.
     */
    @Volatile
    private var handle = -1
    private var listener: TunnelStateListener? = null
    private var tunnel: ParcelFileDescriptor? = null

    val version: String
        get() = WireguardGo.version()

    /** Bytes sent and received, summed over the peers of the binary's config dump. */
    val traffic: Traffic
        get() {
            var tx = 0L
            var rx = 0L
            // Counters of all peers add up: peers with tx_bytes=100 and tx_bytes=250 give tx 350.
            // No dump gives 0 and 0.
            WireguardGo.getConfig(handle)?.lineSequence()?.forEach {
                if (it.startsWith("tx_bytes=")) tx += it.substringAfter('=').toLong()
                if (it.startsWith("rx_bytes=")) rx += it.substringAfter('=').toLong()
            }
            return Traffic(tx, rx)
        }

    fun start(
        tunnelFileDescriptor: ParcelFileDescriptor,
        config: Config,
        sessionId: String,
        listener: TunnelStateListener
    ) {
        handle = WireguardGo.turnOn(sessionId, tunnelFileDescriptor.fd, config.toWgUserspaceString())
        // Throws with the negative code before any socket is protected; the handle stays negative,
        // so a later stop returns false.
        check(handle >= 0) { "wireguard-go failed to turn on: $handle" }
        // Protected before UP is reported, so the binary's own UDP packets leave outside the
        // tunnel.
        socketProtector.protect(WireguardGo.getSocketV4(handle))
        socketProtector.protect(WireguardGo.getSocketV6(handle))
        this.listener = listener
        tunnel = tunnelFileDescriptor
        listener.onStateChange(Tunnel.State.UP)
    }

    /** Turns the tunnel off; false when it is not on. */
    fun stop(): Boolean {
        if (handle < 0) return false
        WireguardGo.turnOff(handle)
        // Reset before the descriptor is closed and DOWN is sent, so a second stop returns false.
        handle = -1
        // The binary owns the tunnel descriptor once it is on, as the native one does.
        tunnel?.close()
        listener?.onStateChange(Tunnel.State.DOWN)
        listener = null
        return true
    }
}
