/*
 * Runs one whole session against a local API server and a temp file used as the tun device. The
 * session is started, bytes are written twice with the main looper advanced, the status and last
 * config are printed, and then onStopVpn is called twice. Alarm auto-scheduling is switched on
 * first, so ping alarms fire as the looper clock moves. The second stop comes after 60 seconds of
 * looper time and is followed by the status version.
 */
package unified.vpn.sdk

import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

/**
 * The start: does the host's part, under Robolectric, and prints what happens. The README names
 * the command that runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Lets the shadow alarm manager deliver alarms when the looper clock passes their time.
        ShadowAlarmManager.setAutoSchedule(true)
        val server = WireguardApiServer()
        val tun = VpnTunFactory(File.createTempFile("tun", null).apply { deleteOnExit() })
        // The protector prints each socket it is handed and returns true as success.
        val transport = WireguardTransportFactory().create(
            RuntimeEnvironment.getApplication(), { println("protect socket $it"); true },
            object : VpnRouter {}, object : VpnRouter {}, object : NetworkTypeSource {},
            tun, object : TransportErrorCollector {}
        )
        transport.setVpnStateListener(object : VpnStateListener {
            override fun vpnStateChanged(vpnState: VpnState) = println("state: $vpnState")
            override fun vpnError(e: VpnException) = println("disconnected: $e")
        })
        val config = """{"servers": [{"name": "${server.name}", "country": "US"}]}"""
        val vpnParams = VpnParams("192.0.2.53", "192.0.2.54", listOf(Route("10.0.0.0", 8), Route("192.168.0.0", 16)))
        transport.onStartVpn(CredentialsResponse(config, vpnParams, false))
        tun.established!!.run { println("addresses: $addresses\ndns: $dnsServers\nroutes: $routes") }

        transport.setTrafficListener(object : TrafficListener {
            override fun onTrafficUpdate(txBytes: Long, rxBytes: Long) = println("traffic: tx=$txBytes rx=$rxBytes")
        })
        for (bytes in listOf(1000, 500)) {
            println("writing $bytes bytes into the tunnel")
            // Bytes appended to the device file are what the binary counts as sent, and the counts
            // add up to 1000 and then 1500.
            tun.device.appendBytes(ByteArray(bytes))
            // Runs work timed on the main looper for 10 seconds before the next write.
            ShadowLooper.idleMainLooper(10, SECONDS)
        }
        println("status: ${transport.connectionStatus}")
        // Operation 1 returns the last config under extra:last:config.
        println("last config:\n${transport.performBundleOperation(1, android.os.Bundle()).getString("extra:last:config")}")

        transport.onStopVpn()
        println("stopped; sessions on the server: ${server.sessions.size}")
        ShadowLooper.idleMainLooper(60, SECONDS)
        transport.onStopVpn()
        println("stopped again; version now ${(transport.connectionStatus as WireguardConnectionStatus).version}")
        server.close()
    }
}
