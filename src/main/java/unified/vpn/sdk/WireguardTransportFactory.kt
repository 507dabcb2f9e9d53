/*
 * Builds a WireguardTransport from the app context. It creates a BinaryApi bound to the socket
 * protector and a data source from WireguardApiFactory, and passes that one data source to both
 * the transport and its session factory.
 */
package unified.vpn.sdk

import android.content.Context

class WireguardTransportFactory : TransportFactory {
    override fun create(
        appContext: Context,
        socketProtector: SocketProtector,
        vpnRouter: VpnRouter,
        probeRouter: VpnRouter,
        networkTypeSource: NetworkTypeSource,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport {
        // The socket protector reaches the transport only through this BinaryApi, which the
        // session factory receives.
        val binaryApi = BinaryApi(appContext, socketProtector)
        val api = WireguardApiFactory(appContext).create()
        return WireguardTransport(
            context = appContext,
            api = api,
            sessionFactory = WireguardSessionFactory(binaryApi, api),
            configFactory = WireguardConfigFactory(),
            pingJobFactoryProvider = WireguardPingJobFactoryProvider(),
            vpnTunFactory = vpnTunFactory,
            transportErrorCollector = transportErrorCollector
        )
    }
}
