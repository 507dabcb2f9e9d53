/*
 * Stand-in for the native wireguard-go binary, which can't load on the JVM: the same calls as its
 * native surface. It sends nothing to a peer: it reads what the apps write into the tun device it
 * was handed and counts those bytes as sent, and it opens one UDP socket for each IP family.
 */
package unified.vpn.sdk

import java.io.FileInputStream
import java.io.IOException
import java.net.StandardProtocolFamily
import java.nio.channels.DatagramChannel

object WireguardGo {
    private class Tunnel(val settings: String, val tun: FileInputStream) {
        val v4: DatagramChannel = DatagramChannel.open(StandardProtocolFamily.INET).bind(null)
        val v6: DatagramChannel? = try {
            DatagramChannel.open(StandardProtocolFamily.INET6).bind(null)
        } catch (e: IOException) {
            null
        } catch (e: UnsupportedOperationException) {
            null
        }
        var txBytes = 0L
    }

    private val tunnels = mutableMapOf<Int, Tunnel>()
    private var lastHandle = 0

    @Synchronized
    fun turnOn(ifName: String, tunFd: Int, settings: String): Int {
        if (!settings.contains("private_key=")) return -1
        val tun = try {
            FileInputStream("/proc/self/fd/$tunFd")
        } catch (e: IOException) {
            return -1
        }
        tunnels[++lastHandle] = Tunnel(settings, tun)
        return lastHandle
    }

    @Synchronized
    fun turnOff(handle: Int) {
        tunnels.remove(handle)?.run {
            tun.close()
            v4.close()
            v6?.close()
        }
    }

    @Synchronized
    fun getConfig(handle: Int): String? = tunnels[handle]?.run {
        val buffer = ByteArray(4096)
        while (true) {
            val read = tun.read(buffer)
            if (read <= 0) break
            txBytes += read
        }
        // rx_bytes is always 0 and tx_bytes counts bytes read from the tun file; wireguard-go
        // counts bytes exchanged with each peer.
        settings + "rx_bytes=0\ntx_bytes=$txBytes\n"
    }

    @Synchronized
    fun getSocketV4(handle: Int): Int = tunnels[handle]?.v4.fd()

    @Synchronized
    fun getSocketV6(handle: Int): Int = tunnels[handle]?.v6.fd()

    fun version(): String = "0.0.1-stand-in"

    private fun DatagramChannel?.fd(): Int =
        this?.let { Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal").invoke(it) as Int } ?: -1
}
