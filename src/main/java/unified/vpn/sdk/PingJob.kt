package unified.vpn.sdk

/**
 * A running keep-alive ping; the session cancels it when it stops.
 */
interface PingJob {
    /**
     * Stops further pings; the alarm job also drops the error of a ping already running.
     */
    fun cancel()
}
