package unified.vpn.sdk

import android.content.Context
import com.google.gson.Gson

/**
 * Creates the data source through which the transport talks to the API server.
 */
class WireguardApiFactory(context: Context) {
    /**
     * Each call gives a new data source with its own Gson.
     */
    fun create(): WireguardDataSource = WireguardDataSource(Gson())
}
