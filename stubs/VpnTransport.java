/*
 * Stand-in for the VPN SDK core's transport base class, which cannot be had here: the host starts
 * and stops VPNs through it and hears its events through the two listeners it sets.
 */
package unified.vpn.sdk;

import android.os.Bundle;

public abstract class VpnTransport implements PersistTunSupport {
    protected final VpnTunFactory vpnTunFactory;
    private VpnStateListener vpnStateListener;
    private TrafficListener trafficListener;

    public VpnTransport(VpnTunFactory vpnTunFactory, TransportErrorCollector transportErrorCollector) {
        this.vpnTunFactory = vpnTunFactory;
    }

    public abstract void onStartVpn(CredentialsResponse credentials);

    public abstract void onStopVpn();

    public abstract void onUpdateConfig(CredentialsResponse params);

    public abstract ConnectionStatus getConnectionStatus();

    public abstract String getTransportName();

    public Bundle performBundleOperation(int opType, Bundle options) {
        return new Bundle();
    }

    public void setVpnStateListener(VpnStateListener listener) {
        vpnStateListener = listener;
    }

    public void setTrafficListener(TrafficListener listener) {
        trafficListener = listener;
    }

    protected void notifyConnected() {
        if (vpnStateListener != null) vpnStateListener.vpnStateChanged(VpnState.CONNECTED);
    }

    protected void notifyDisconnected(VpnTransportException e) {
        if (vpnStateListener != null) vpnStateListener.vpnError(e);
    }

    protected void notifyTrafficUpdated(long bytesTx, long bytesRx) {
        if (trafficListener != null) trafficListener.onTrafficUpdate(bytesTx, bytesRx);
    }
}
