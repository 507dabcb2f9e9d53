/*
 * Stand-ins for the VPN SDK core (the host that loads this transport), which cannot be had here:
 * its types, with only the members that the transport and the example call.
 */
package unified.vpn.sdk

import android.app.PendingIntent
import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.net.InetAddress

interface TransportFactory {
    fun create(
        appContext: Context,
        socketProtector: SocketProtector,
        vpnRouter: VpnRouter,
        probeRouter: VpnRouter,
        networkTypeSource: NetworkTypeSource,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport
}

/** Keeps a socket of the transport's own out of the tunnel, as the OS VPN service does. */
fun interface SocketProtector {
    fun protect(socket: Int): Boolean
}

interface VpnRouter

interface NetworkTypeSource

interface TransportErrorCollector

interface PersistTunSupport {
    val isSupportsPersistTun: Boolean
}

class CredentialsResponse(val config: String, val vpnParams: VpnParams, val metered: Boolean)

class VpnParams(val dns1: String, val dns2: String, val routes: List<Route>)

class Route(val route: String, val mask: Int)

/** The OS tunnel: establish opens the stand-in tun device, a file that the apps' packets go into. */
class VpnTunFactory(val device: File) {
    var established: VpnTunParams? = null
        private set

    fun createVpnTunParams(credentials: CredentialsResponse) = VpnTunParams()

    fun establish(params: VpnTunParams): ParcelFileDescriptor? {
        established = params
        return ParcelFileDescriptor.open(
            device,
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
        )
    }
}

class VpnTunParams {
    @JvmField var mtu = 0
    @JvmField var metered = false
    val dnsServers = mutableListOf<String>()
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()

    fun setMtu(mtu: Int) {
        this.mtu = mtu
    }

    fun setMetered(metered: Boolean) {
        this.metered = metered
    }

    fun addDnsServer(server: String) = dnsServers.add(server)

    fun addAddress(address: InetAddress, mask: Int) = addresses.add("${address.hostAddress}/$mask")

    fun addRoute(route: String, mask: Int) = routes.add("$route/$mask")

    fun setConfigureIntent(intent: PendingIntent?) {}
}

class Logger private constructor(private val tag: String) {
    fun verbose(format: String, vararg args: Any?) = Log.v(tag, text(format, args))

    fun debug(format: String, vararg args: Any?) = Log.d(tag, text(format, args))

    fun info(format: String, vararg args: Any?) = Log.i(tag, text(format, args))

    fun warning(format: String, vararg args: Any?) = Log.w(tag, text(format, args))

    fun error(e: Throwable, format: String, vararg args: Any?) = Log.e(tag, text(format, args), e)

    private fun text(format: String, args: Array<out Any?>) = if (args.isEmpty()) format else format.format(*args)

    companion object {
        fun create(tag: String) = Logger(tag)
    }
}

open class VpnException(message: String?, cause: Throwable?) : Exception(message, cause)

open class VpnTransportException(val code: Int, cause: Throwable?) :
    VpnException("transport error $code", cause)

@Retention(AnnotationRetention.SOURCE)
annotation class VpnError

enum class VpnState { IDLE, CONNECTED }

interface VpnStateListener {
    fun vpnStateChanged(vpnState: VpnState)

    fun vpnError(e: VpnException)
}

interface TrafficListener {
    fun onTrafficUpdate(txBytes: Long, rxBytes: Long)
}

interface ConnectionStatus

data class IpsInfo(val domain: String, val ips: List<String>)
