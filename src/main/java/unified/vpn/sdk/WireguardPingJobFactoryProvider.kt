/*
 * Picks the ping-job factory for a WireGuard connection from two implementations that are loaded
 * by class name at run time, so either one may be missing from the class path. Each is created
 * through its no-argument constructor. A failed lookup is logged and becomes null. The ping
 * interval then decides which one is returned: intervals under
 * WireguardTransport.DEFAULT_LONG_PING_MINUTES require the alarm-manager factory, while longer
 * ones prefer the work-manager factory and fall back to the alarm-manager one.
 */
package unified.vpn.sdk

import java.util.concurrent.TimeUnit

// will pick workmanager impl
// or alarmmanager based implementation for ping job runner
class WireguardPingJobFactoryProvider {

    fun getFactory(connectConfig: WireguardConnectConfig): WireguardPingJobFactory {

        LOGGER.verbose("Looking for work manager factory...")
        // check if work manager based factory present!
        val wmfName = "unified.vpn.sdk.WireguardWorkManagerPingJobFactory"
        // Only ReflectiveOperationException is caught, so a class that exists but is not a
        // WireguardPingJobFactory fails the cast and the exception propagates out of getFactory.
        val workManagerFactory = try {
            (Class.forName(wmfName).getDeclaredConstructor().newInstance() as WireguardPingJobFactory).also {
                LOGGER.info("work manager factory is found!")
            }
        } catch (e: ReflectiveOperationException) {
            LOGGER.warning(
                "can not find %s factory in class path".format(wmfName)
            )
            null
        }

        LOGGER.verbose("Looking for alarm manager factory...")
        // check if alarmManager based factory present!
        val amfName = "unified.vpn.sdk.WireguardAlarmManagerPingJobFactory"
        val alarmManagerFactory = try {
            (Class.forName(amfName).getDeclaredConstructor().newInstance() as WireguardPingJobFactory).also {
                LOGGER.info("alarm manager factory is found!")
            }
        } catch (e: ReflectiveOperationException) {
            LOGGER.warning(
                "can not find %s factory in class path".format(amfName)
            )
            null
        }

        // Throws IllegalStateException when neither class could be loaded, which also guarantees
        // that the non-null assertion in the fallback branch below holds.
        check(!(workManagerFactory == null && alarmManagerFactory == null)) {
            "you MUST include either ping-alarmmanager or ping-workmanager module into dependencies"
        }

        val sessionId = connectConfig.sessionId
        // The conversion truncates, so 119 seconds gives 1 minute and a leftover part of a minute
        // never pushes an interval over the threshold.
        val requiredPingMinutes = TimeUnit.SECONDS.toMinutes(connectConfig.pingIntervalSeconds.toLong())
        return if (requiredPingMinutes < WireguardTransport.DEFAULT_LONG_PING_MINUTES) {
            // if 15 minute or more is required for ping
            // workmanager is reasonable choice
            check(alarmManagerFactory != null) {
                "work manager MUST be used for ping interval >= 15 minutes, " +
                    "but it is $requiredPingMinutes minutes! Session: $sessionId"
            }
            LOGGER.info("picked alarm manager factory for request: $sessionId")
            // Returned even when the work-manager factory was also found, so short intervals never
            // use it.
            alarmManagerFactory
        } else {
            if (workManagerFactory != null) {
                // if WorkManager available - use it
                LOGGER.info("picked work manager factory for session: $sessionId")
                workManagerFactory
            } else {
                // else alarm manager could be reused
                // if no workmanager present in classpath
                LOGGER.info(
                    "picked alarm manager factory for session, ping interval is shorter then 15 minutes :$sessionId"
                )
                alarmManagerFactory!!
            }
        }
    }

    companion object {
        protected val LOGGER = Logger.create("WireguardPingJobFactoryProvider")
    }
}
