/*
 * Turns a WireGuard connect config and a key pair into a library Config, then maps that Config
 * plus server credentials onto tunnel parameters. The class holds no state, but buildVpnParams
 * reads DNS servers and addresses from the Interface of the Config that buildWireguardConfig
 * returns, so that call normally comes first. The peer sends all IPv4 traffic to one server
 * endpoint.
 */
package unified.vpn.sdk

import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.ParseException
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.LinkedList
import java.util.Locale

class WireguardConfigFactory {
    @Throws(
        KeyFormatException::class,
        BadConfigException::class,
        ParseException::class,
        UnknownHostException::class
    )
    fun buildWireguardConfig(connectConfig: WireguardConnectConfig, pair: KeyPair): Config {
        val endpoint = String.format(
            Locale.ENGLISH, "%s:%d", connectConfig.connectAddress,
            connectConfig.connectPort
        )
        val endpointConfig = InetEndpoint.parse(endpoint)
        val dns = LinkedList<InetAddress>()
        // Each entry is resolved with getByName, and one unresolvable entry throws
        // UnknownHostException for the whole build; an empty list adds no DNS servers.
        for (address in connectConfig.dnsServers) {
            dns.add(InetAddress.getByName(address))
        }
        return Config.Builder()
            .setInterface(
                Interface.Builder()
                    .addAddress(InetNetwork.parse(connectConfig.internalIp))
                    .setKeyPair(pair)
                    .addDnsServers(dns)
                    .build()
            )
            .addPeer(
                Peer.Builder()
                    .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
                    .setPersistentKeepalive(connectConfig.keepAliveSeconds)
                    .setPublicKey(Key.fromBase64(connectConfig.serverPublicKey))
                    .setEndpoint(endpointConfig)
                    .build()
            )
            .build()
    }

    fun buildVpnParams(
        credentials: CredentialsResponse,
        wireguardConfig: Config,
        rawParamsFactory: VpnTunFactory
    ): VpnTunParams {
        val params = rawParamsFactory.createVpnTunParams(credentials)
        // The MTU is fixed at 1500 whatever the WireGuard config holds.
        params.setMtu(1500)
        WireguardTransport.LOGGER.debug("mut set: %s", 1500)
        wireguardConfig.`interface`.dnsServers.forEach {
            // An address with a null hostAddress is skipped, but the debug line below still runs
            // for it.
            it.hostAddress?.let {
                params.addDnsServer(it)
            }
            WireguardTransport.LOGGER.debug("dns server added: %s", it.hostAddress)
        }
        wireguardConfig.`interface`.addresses.forEach {
            params.addAddress(it.address, it.mask)
            WireguardTransport.LOGGER.debug("address added: %s:%s", it.address, it.mask)
        }
        // The credential DNS entries are added after the config's entries, so both sets reach the
        // params and no duplicates are removed here.
        val vpnParams = credentials.vpnParams
        params.addDnsServer(vpnParams.dns1)
        params.addDnsServer(vpnParams.dns2)
        params.setMetered(credentials.metered)

        vpnParams.routes.forEach {
            params.addRoute(it.route, it.mask)
        }

        params.setConfigureIntent(null)
        return params
    }
}
