/*
 * Implements LogSink by forwarding each log call to Android's Log at the matching level, prefixing
 * the follow-up tag when it has a non-blank name. Before every write, while sensitive values are
 * unmasked, it may emit two error-level warnings, roughly once in twenty calls.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.util.Log
import kotlin.random.Random
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.LogSink

/**
 * The flag is mutable and is read on every write, so changing it takes effect from the next log
 * call.
 */
internal class InternalLogger (var isSensitiveValueMasked: Boolean): LogSink{
    override fun writeLog(
        logLevel: HaapiLogger.LogLevel,
        sender: String?,
        followUpTag: HaapiLogger.FollowUpTag?,
        message: String,
        throwable: Throwable?
    ) {
        printWarningMessage()
        when (logLevel) {
            HaapiLogger.LogLevel.VERBOSE -> Log.v(sender, formatFollowUpTagAndMessage(followUpTag, message), throwable)
            HaapiLogger.LogLevel.DEBUG -> Log.d(sender, formatFollowUpTagAndMessage(followUpTag, message), throwable)
            HaapiLogger.LogLevel.INFO -> Log.i(sender, formatFollowUpTagAndMessage(followUpTag, message), throwable)
            HaapiLogger.LogLevel.WARN -> Log.w(sender, formatFollowUpTagAndMessage(followUpTag, message), throwable)
            HaapiLogger.LogLevel.ERROR -> Log.e(sender, formatFollowUpTagAndMessage(followUpTag, message), throwable)
        }
    }


    private fun formatFollowUpTagAndMessage(followUpTag: HaapiLogger.FollowUpTag?, message: String): String {
        // A null tag, or one whose tagName() is blank, leaves the message as is; otherwise the
        // tag's string form is joined, so tag T and message "ok" give "T - ok".
        return if (followUpTag == null || followUpTag.tagName().isBlank())
            message
        else
            "$followUpTag - $message"
    }

    private fun printWarningMessage() {
        if (!isSensitiveValueMasked) {
            // The upper bound of nextInt is exclusive, so this draws from 1 to 100, and only 1 to
            // 5 trigger the warnings.
            val random = Random.nextInt(1, 100 + 1)
            // Log message to console for about 5% of the time
            if (random <= 5) {
                Log.e(HaapiLogger::class.java.toString(), SENSITIVE_DATA_WARNING)
                Log.e(HaapiLogger::class.java.toString(), SENSITIVE_DATA_RELEASE_WARNING)
            }
        }
    }
}
