package se.braveto.identityserver.haapi.android.driver

/**
 * Callback interface that the user of the library might implement in order to control where logs are
 * written.
 */
interface LogSink {

    /**
     * Called whenever the configured [HaapiLogger.LogLevel] is sufficient to log an event of type
     * [HaapiLogger.LogLevel].
     *
     * @param logLevel [HaapiLogger.LogLevel] of the log.
     * @param sender  Typically the class and line number of the sender.
     * @param followUpTag A ([HaapiLogger.FollowUpTag])
     *                    to track across log messages, for example if an event log was written on
     * [HaapiLogger.FollowUpTag.site], and an exception log was written with throwable and a
     * [HaapiLogger.FollowUpTag.reason], then it is up to you to receive that association between events.
     * @param message     A message containing different aspects of the log message.
     * @param throwable   An optional throwable to log along with the message.
     */
    fun writeLog(
        logLevel: HaapiLogger.LogLevel,
        sender: String?,
        followUpTag: HaapiLogger.FollowUpTag?,
        message: String,
        throwable: Throwable?
    )
}
