/*
 * Acts as a process-wide logger whose companion functions check `enabled` and the level on each
 * call, format the message with masked arguments, and fan it out to every sink held by one shared
 * instance. That instance always starts with an InternalLogger sink, and the
 * isSensitiveValueMasked setter keeps that sink's masking flag in step with the companion's flag.
 * Custom sinks can be appended and removed, while removeAllCustomLogSinks keeps the
 * InternalLogger. Nothing is written until a caller sets enabled to true.
 */
package se.braveto.identityserver.haapi.android.driver

import se.braveto.identityserver.haapi.android.driver.internal.InternalLogger
import se.braveto.identityserver.haapi.android.driver.internal.masked
import se.braveto.identityserver.haapi.android.driver.internal.toJSONString

class HaapiLogger private constructor(): LogSink {
    companion object {
        /**
         * This is the only instance, because the constructor is private, and every companion call
         * acts on its sink set.
         */
        private val shared = HaapiLogger()

        var enabled: Boolean = false

        /**
         * Mask sensitive values. Use it carefully
         */
        var isSensitiveValueMasked = true
            set(value) {
                // The new flag is pushed into the internal sink before it is stored, so that sink
                // agrees with maskedValue; custom sinks are not told.
                shared.internalLogger.isSensitiveValueMasked = value
                field = value
            }

        /**
         * With the ERROR default, only error calls pass shouldLog.
         */
        internal var logLevel = LogLevel.ERROR
        fun setLevel(level: LogLevel) {
            logLevel = level
        }

        /**
         * canonicalName can be null for anonymous or local classes, which is why log accepts a
         * nullable sender.
         */
        fun debug(sender: Class<*>, followUpTag: FollowUpTag?, message: String, throwable: Throwable? = null) { log(LogLevel.DEBUG, sender.canonicalName, followUpTag, throwable, message) }
        fun debug(sender: Class<*>, followUpTag: FollowUpTag?, format: String, vararg args: Any?) { log(LogLevel.DEBUG, sender.canonicalName, followUpTag, null, format, *args) }
        fun debug(sender: Class<*>, followUpTag: FollowUpTag?, throwable: Throwable, format: String, vararg args: Any?) { log(LogLevel.DEBUG, sender.canonicalName, followUpTag, throwable, format, *args) }

        fun info(sender: Class<*>, followUpTag: FollowUpTag?, message: String, throwable: Throwable? = null) { log(LogLevel.INFO, sender.canonicalName, followUpTag, throwable, message) }
        fun info(sender: Class<*>, followUpTag: FollowUpTag?, format: String, vararg args: Any?) { log(LogLevel.INFO, sender.canonicalName, followUpTag, null, format, *args) }
        fun info(sender: Class<*>, followUpTag: FollowUpTag?, throwable: Throwable, format: String, vararg args: Any?) { log(LogLevel.INFO, sender.canonicalName, followUpTag, throwable, format, *args) }

        fun warning(sender: Class<*>, followUpTag: FollowUpTag?, message: String, throwable: Throwable? = null) { log(LogLevel.WARN, sender.canonicalName, followUpTag, throwable, message) }
        fun warning(sender: Class<*>, followUpTag: FollowUpTag?, format: String, vararg args: Any?) { log(LogLevel.WARN, sender.canonicalName, followUpTag, null, format, *args) }
        fun warning(sender: Class<*>, followUpTag: FollowUpTag?, throwable: Throwable, format: String, vararg args: Any?) { log(LogLevel.WARN, sender.canonicalName, followUpTag, throwable, format, *args) }

        fun error(sender: Class<*>, followUpTag: FollowUpTag?, message: String, throwable: Throwable? = null) { log(LogLevel.ERROR, sender.canonicalName, followUpTag, throwable, message) }
        fun error(sender: Class<*>, followUpTag: FollowUpTag?, format: String, vararg args: Any?) { log(LogLevel.ERROR, sender.canonicalName, followUpTag, null, format, *args) }
        fun error(sender: Class<*>, followUpTag: FollowUpTag?, throwable: Throwable, format: String, vararg args: Any?) { log(LogLevel.ERROR, sender.canonicalName, followUpTag, throwable, format, *args) }

        fun verbose(sender: Class<*>, followUpTag: FollowUpTag?, message: String, throwable: Throwable? = null) { log(LogLevel.VERBOSE, sender.canonicalName, followUpTag, throwable, message) }
        fun verbose(sender: Class<*>, followUpTag: FollowUpTag?, format: String, vararg args: Any?) { log(LogLevel.VERBOSE, sender.canonicalName, followUpTag, null, format, *args) }
        fun verbose(sender: Class<*>, followUpTag: FollowUpTag?, throwable: Throwable, format: String, vararg args: Any?) { log(LogLevel.VERBOSE, sender.canonicalName, followUpTag, throwable, format, *args) }

        fun appendLogSink(logSink: LogSink) {
            shared.logSinks.add(logSink)
        }

        internal fun removeLogSink(logSink: LogSink) {
            shared.logSinks.remove(logSink)
        }

        internal fun removeAllCustomLogSinks() {
            // The InternalLogger added at construction is kept, so at least one sink remains.
            shared.logSinks.removeIf { it !is InternalLogger}
        }

        /**
         * For example, with logLevel INFO (ordinal 2), DEBUG (3) is dropped and WARN (1) passes,
         * while enabled false drops everything.
         */
        internal fun shouldLog(level: LogLevel) = level.ordinal <= logLevel.ordinal && enabled

        internal fun getLogSinksCount() = shared.logSinks.size

        internal fun log(logLevel: LogLevel, sender: String?, followUpTag: FollowUpTag?, throwable: Throwable?, format: String, vararg args: Any?) {
            // Returning before formatting skips masking and String.format for filtered messages.
            if (!shouldLog(logLevel)) return

            val message = formatMessage(format, *args)
            shared.writeLog(logLevel, sender, followUpTag, message, throwable)
        }

        private fun formatMessage(format: String, vararg args: Any?): String {
            // Without arguments the text is returned as is, so a literal % in a plain message is
            // never parsed and cannot throw.
            if (args.isEmpty()) {
                return format
            }

            // Process arguments: mask sensitive values or convert appropriately
            val processedArgs = args.map { arg ->
                maskedValue(arg)
            }.toTypedArray()

            // Every processed argument is a String, so a %d or %f specifier throws here and the
            // fallback text is returned instead of an exception reaching the caller.
            return try {
                String.format(format, *processedArgs)
            } catch (t: Throwable) {
                "$format [formatting failed: ${t.message}, args: ${processedArgs.joinToString()}]"
            }
        }

        /**
         * With masking off, byte arrays go through toJSONString and everything else through
         * toString, which gives "null" for null.
         */
        fun maskedValue(value: Any?): String {
            return if (isSensitiveValueMasked) {
                masked(value)
            } else {
                if (value is ByteArray) value.toJSONString() else value.toString()
            }
        }
    }

    /**
     * Declaration order sets verbosity for shouldLog's ordinal comparison, so reordering these
     * entries changes what gets filtered.
     */
    enum class LogLevel {
        ERROR, WARN, INFO, DEBUG, VERBOSE
    }

    interface FollowUpTag {
        fun tagName(): String
    }

    /**
     * The sink receives the masking flag's value at construction, and later changes arrive through
     * the companion setter.
     */
    private val internalLogger: InternalLogger = InternalLogger(isSensitiveValueMasked)
    /**
     * Being a HashSet, adding the same sink twice registers it once, and sinks are called in no
     * fixed order.
     */
    private val logSinks = HashSet<LogSink>()

    init { logSinks.add(internalLogger) }
    /**
     * The shared instance also satisfies LogSink by forwarding each already formatted message to
     * every registered sink.
     */
    override fun writeLog(logLevel: LogLevel, sender: String?, followUpTag: FollowUpTag?, message: String, throwable: Throwable?) {
        logSinks.forEach { it.writeLog(logLevel, sender, followUpTag, message, throwable) }
    }
}
