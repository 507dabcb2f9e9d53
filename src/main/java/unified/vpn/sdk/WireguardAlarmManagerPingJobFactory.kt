/*
 * Builds a PingJob that is also its own AlarmManager listener, so one object books each alarm,
 * reacts to it and cancels it. Each alarm first books the next one and only then starts a worker
 * thread for the network call, so a slow or failing ping does not delay the schedule. The
 * cancelled flag is shared between cancel, called on the caller's thread, and the ping threads. It
 * only stops a ping that was already under way from reporting an error after cancel.
 */
package unified.vpn.sdk

import android.app.AlarmManager
import android.content.Context
import android.os.SystemClock
import kotlin.concurrent.thread

/**
 * Ping jobs on Android's AlarmManager: the first ping after pingInitialDelaySeconds, then one every
 * pingIntervalSeconds until cancelled. A failed ping reaches the VPN state listener.
 */
class WireguardAlarmManagerPingJobFactory : WireguardPingJobFactory {
    override fun startPingJob(
        context: Context,
        api: WireguardDataSource,
        credentials: CredentialsResponse,
        config: WireguardConnectConfig,
        vpnStateListener: VpnStateListener
    ): PingJob {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val job = object : PingJob, AlarmManager.OnAlarmListener {
            @Volatile
            private var cancelled = false

            // Uses the elapsed-realtime clock with the wakeup type, so the alarm fires through
            // deep sleep, and 900 seconds gives now plus 900000 ms. A null handler delivers
            // onAlarm on the main looper.
            fun schedule(seconds: Int) = alarmManager.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + seconds * 1000L,
                TAG,
                this,
                null
            )

            override fun onAlarm() {
                schedule(config.pingIntervalSeconds)
                // The ping goes to the network, so it runs off the main thread.
                thread(name = TAG) {
                    try {
                        api.ping(credentials.config, config)
                    } catch (e: Exception) {
                        LOGGER.error(e, "ping of session %s failed", config.sessionId)
                        // Anything that is not already a VpnException is wrapped, so the listener
                        // always gets a VpnException; a refusal from ping is passed on as it is.
                        if (!cancelled) vpnStateListener.vpnError(e as? VpnException ?: VpnException(e.message, e))
                    }
                }
            }

            override fun cancel() {
                // Set before the alarm is removed, because cancel only drops alarms not yet
                // delivered and cannot stop a ping thread already running.
                cancelled = true
                alarmManager.cancel(this)
            }
        }
        job.schedule(config.pingInitialDelaySeconds)
        return job
    }

    companion object {
        private const val TAG = "wireguard-ping"
        private val LOGGER = Logger.create("WireguardAlarmManagerPingJobFactory")
    }
}
