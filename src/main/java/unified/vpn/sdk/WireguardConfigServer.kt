/*
 * Holds a server's name and country, which Gson fills from the JSON fields "name" and "country".
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

class WireguardConfigServer(
    @SerializedName(value = "name") val name: String,
    @SerializedName(value = "country") val country: String
) {
}
