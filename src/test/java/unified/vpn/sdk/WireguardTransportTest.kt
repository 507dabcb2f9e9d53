/*
 * Robolectric tests of the whole transport built by WireguardTransportFactory, each with a fresh
 * local API server and a temp file as the tun device. The listeners record states, errors,
 * protected sockets and sent bytes in copy-on-write lists, since pings report from background
 * threads. Tests that need pings turn on alarm auto-scheduling, move the main looper clock and
 * then poll with await. The other tests check results right after the synchronous start and stop.
 */
package unified.vpn.sdk

import android.os.Bundle
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WireguardTransportTest {
    private val server = WireguardApiServer()
    private val tun = VpnTunFactory(File.createTempFile("tun", null).apply { deleteOnExit() })
    private val protectedSockets = CopyOnWriteArrayList<Int>()
    private val states = CopyOnWriteArrayList<VpnState>()
    private val errors = CopyOnWriteArrayList<VpnException>()
    /**
     * Only the tx count is kept, since the binary's config dump reports rx_bytes=0.
     */
    private val traffic = CopyOnWriteArrayList<Long>()
    private val transport = WireguardTransportFactory().create(
        RuntimeEnvironment.getApplication(), { protectedSockets.add(it) },
        object : VpnRouter {}, object : VpnRouter {}, object : NetworkTypeSource {},
        tun, object : TransportErrorCollector {}
    ).apply {
        setVpnStateListener(object : VpnStateListener {
            override fun vpnStateChanged(vpnState: VpnState) {
                states.add(vpnState)
            }

            override fun vpnError(e: VpnException) {
                errors.add(e)
            }
        })
        setTrafficListener(object : TrafficListener {
            override fun onTrafficUpdate(txBytes: Long, rxBytes: Long) {
                traffic.add(txBytes)
            }
        })
    }

    /**
     * The true argument marks the connection metered, which the start test checks; the default
     * config names this test's server.
     */
    private fun start(config: String = """{"servers": [{"name": "${server.name}", "country": "US"}]}""") =
        transport.onStartVpn(
            CredentialsResponse(config, VpnParams("192.0.2.53", "192.0.2.54", listOf(Route("10.0.0.0", 8))), true)
        )

    private fun status() = transport.connectionStatus as WireguardConnectionStatus

    /**
     * Polls every 10 ms for up to 5 seconds of wall time, because ping results come from threads
     * that idling the looper does not wait for.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }

    /**
     * Stops the local HTTP server after each test so no listener stays bound.
     */
    @After
    fun close() = server.close()

    @Test
    fun createWiresTheDataSourceAndTheBinary() {
        start()
        assertEquals(1, server.sessions.size)
        // Two because protect is called once for the IPv4 socket and once for the IPv6 socket,
        // whatever values they have.
        assertEquals(2, protectedSockets.size)
    }

    @Test
    fun startEstablishesTheTunnelAndReportsConnected() {
        start()
        assertEquals(listOf(VpnState.CONNECTED), states)
        val params = tun.established!!
        assertEquals(1500, params.mtu)
        // The server's address counter starts at 1 and is incremented before use, so the first
        // session gets 10.7.0.2.
        assertEquals(listOf("10.7.0.2/32"), params.addresses)
        // The server's DNS comes first, then dns1 and dns2 from the VpnParams.
        assertEquals(listOf("10.7.0.1", "192.0.2.53", "192.0.2.54"), params.dnsServers)
        assertEquals(listOf("10.0.0.0/8"), params.routes)
        assertTrue(params.metered)
    }

    @Test
    fun trafficFollowsTheBytesWrittenIntoTheTunnel() {
        start()
        tun.device.appendBytes(ByteArray(1000))
        ShadowLooper.idleMainLooper(5, SECONDS)
        assertEquals(1000L, traffic.last())
        tun.device.appendBytes(ByteArray(500))
        ShadowLooper.idleMainLooper(10, SECONDS)
        // The count is cumulative, so 1000 bytes followed by 500 more reports 1500.
        assertEquals(1500L, traffic.last())
    }

    @Test
    fun stopEndsTheSessionAndASecondStopDoesNothing() {
        start()
        transport.onStopVpn()
        assertTrue(server.sessions.isEmpty())
        // The update count is taken after the stop, so the assertions below check that 60 seconds
        // bring no more updates, that the second stop adds none either and that a stop reports no
        // state or error.
        val updates = traffic.size
        ShadowLooper.idleMainLooper(60, SECONDS)
        transport.onStopVpn()
        assertEquals(updates, traffic.size)
        assertEquals(listOf(VpnState.CONNECTED), states)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun statusNamesTheServerSessionAndVersion() {
        // Before any start the status carries 1.0.0; after start it carries the binary's version.
        assertEquals("1.0.0", status().version)
        start()
        val status = status()
        assertEquals(listOf(IpsInfo(server.name, listOf("127.0.0.1"))), status.successInfo)
        assertEquals(server.sessions.keys.single(), status.sessionId)
        assertEquals(WireguardGo.version(), status.version)
        assertEquals("wireguard", status.transportName)
    }

    @Test
    fun bundleOperationOneGivesTheLastConfig() {
        start()
        val config = transport.performBundleOperation(1, Bundle()).getString("extra:last:config")!!
        assertTrue(config.contains("PublicKey = ${server.publicKey}"))
        // 51820 is the server's default WireGuard port, sent back as connect_port.
        assertTrue(config.contains("Endpoint = 127.0.0.1:51820"))
        // Any other operation number gives an empty Bundle.
        assertTrue(transport.performBundleOperation(2, Bundle()).isEmpty)
    }

    @Test
    fun pingKeepsTheSessionAliveUntilRefusedOrStopped() {
        ShadowAlarmManager.setAutoSchedule(true)
        start()
        ShadowLooper.idleMainLooper(5, SECONDS)
        // The first ping follows the initial delay within these 5 seconds; after that, one ping
        // comes every 15 minutes.
        await { server.pings.get() == 1 }
        ShadowLooper.idleMainLooper(15 * 60, SECONDS)
        await { server.pings.get() == 2 }
        // With its sessions dropped, the server answers the next ping with 404, which the
        // transport reports as WIREGUARD_CONNECTION_BROKEN with the server in failInfo.
        server.sessions.clear()
        ShadowLooper.idleMainLooper(15 * 60, SECONDS)
        await { errors.isNotEmpty() }
        val error = errors.single() as WireguardTransportException
        assertEquals(WireguardTransportException.WIREGUARD_CONNECTION_BROKEN, error.code)
        assertEquals(listOf(IpsInfo(server.name, listOf("127.0.0.1"))), status().failInfo)
        transport.onStopVpn()
        ShadowLooper.idleMainLooper(60 * 60, SECONDS)
        Thread.sleep(200)
        // Three pings are expected, two answered and one refused; the hour of looper time after
        // stop adds none, and the sleep gives any late ping thread time to land.
        assertEquals(3, server.pings.get())
        assertEquals(1, errors.size)
    }

    @Test
    fun providerPicksTheAlarmManagerFactoryForShortAndLongIntervals() {
        // The intervals are 60 seconds and 15 minutes, and both must give the alarm-manager
        // factory.
        for (interval in listOf(60, 15 * 60)) {
            val config = WireguardConnectConfig(
                sessionId = "s", serverPublicKey = "k", internalIp = "10.7.0.2/32", connectAddress = "127.0.0.1",
                connectPort = 51820, keepAliveSeconds = 25, pingIntervalSeconds = interval, dnsServers = emptyList()
            )
            assertTrue(WireguardPingJobFactoryProvider().getFactory(config) is WireguardAlarmManagerPingJobFactory)
        }
    }

    @Test
    fun refusalsCarryTheirCodes() {
        // The 403 texts are the CODE_ strings the server sends; for 400, 429 and 503 the text does
        // not matter.
        val codes = mapOf(
            (400 to "") to WireguardTransportException.WIREGUARD_BAD_REQUEST,
            (429 to "") to WireguardTransportException.WIREGUARD_TRAFFIC_EXCEED,
            (503 to "") to WireguardTransportException.WIREGUARD_NEXT_HOP_UNAVAILABLE,
            (403 to "It is not an exit node") to WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING,
            (403 to "Too many hops") to WireguardTransportException.WIREGUARD_FORBIDDEN_TO_MANY_HOPS,
            (403 to "Hop is not allowed") to WireguardTransportException.WIREGUARD_FORBIDDEN_HOP_NOT_ALLOWED
        )
        for ((answer, code) in codes) {
            assertEquals(code, (WireguardDataSource.refusal(answer.first, answer.second) as VpnTransportException).code)
        }
        // An unknown 403 text, or an unmapped code such as 500, gives a plain VpnException.
        assertFalse(WireguardDataSource.refusal(403, "Unknown") is WireguardTransportException)
        assertFalse(WireguardDataSource.refusal(500, "") is WireguardTransportException)
    }

    @Test
    fun failedStartReachesTheHostWithItsCode() {
        // Each failure must be both thrown and passed to vpnError as the same exception.
        fun failedStart(config: String? = null): WireguardTransportException {
            try {
                if (config == null) start() else start(config)
            } catch (e: WireguardTransportException) {
                assertEquals(e, errors.last())
                return e
            }
            throw AssertionError("start did not fail")
        }
        // An empty server list fails in server(), and its IllegalStateException message shows up
        // as the cause.
        assertEquals("no server is configured", failedStart("""{"servers": []}""").cause!!.message)
        // With exitNode off, connect is answered with 403 and the exit-node code.
        server.exitNode = false
        assertEquals(WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING, failedStart().code)
        server.exitNode = true
        // A directory in place of the device file makes the tunnel step fail after the session was
        // granted.
        tun.device.delete()
        tun.device.mkdir()
        ShadowAlarmManager.setAutoSchedule(true)
        assertEquals(WireguardTransportException.WIREGUARD_CONNECT_ERROR, failedStart().code)
        ShadowLooper.idleMainLooper(15 * 60, SECONDS)
        Thread.sleep(200)
        // No ping reaches the server after the failed start, even with 15 minutes of alarms.
        assertEquals(0, server.pings.get())
        // With the server closed the connect request itself fails, and this also maps to
        // WIREGUARD_CONNECT_ERROR.
        server.close()
        assertEquals(WireguardTransportException.WIREGUARD_CONNECT_ERROR, failedStart().code)
        // None of the failed starts reported a state.
        assertTrue(states.isEmpty())
    }
}
