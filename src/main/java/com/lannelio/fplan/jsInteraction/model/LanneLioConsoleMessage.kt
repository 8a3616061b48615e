/*
 * Holds one console message, its level and argument strings, decoded with kotlinx.serialization,
 * where the level arrives as a lowercase name such as "warn". Each instance also gets a random id
 * and a creation time, both excluded from serialization, so decoding the same payload twice gives
 * distinct ids and times.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

@Serializable
data class LanneLioConsoleMessage(
    val type: OutputType = OutputType.LOG,
    val args: List<String> = emptyList()
) {
    /**
     * Declared in the body, so data-class equals and hashCode ignore it, and copy() produces a
     * fresh id.
     */
    @Transient
    val id: UUID = UUID.randomUUID()

    @Transient
    val time = Date()

    @Serializable
    enum class OutputType {
        @SerialName("assert")
        ASSERT,

        @SerialName("debug")
        DEBUG,

        @SerialName("error")
        ERROR,

        @SerialName("info")
        INFO,

        @SerialName("log")
        LOG,

        @SerialName("trace")
        TRACE,

        @SerialName("warn")
        WARN
    }

    /**
     * Arguments joined with single spaces: ["a", "1"] gives "a 1", and no arguments give "".
     */
    val message get() = args.joinToString(" ")

    /**
     * A new formatter is built on each read, so the time is rendered fresh every time toString
     * runs.
     */
    private val timeStr: String get() = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(time)

    /**
     * For example, WARN with args ["x", "y"] yields "[<time>][<marker> WARN]: x y".
     */
    override fun toString(): String {
        return when (type) {
            OutputType.ASSERT -> "[$timeStr][‼️ ASSERT]: $message"
            OutputType.DEBUG -> "[$timeStr][⚪️ DEBUG]: $message"
            OutputType.ERROR -> "[$timeStr][\uD83D\uDD34 ERROR]: $message"
            OutputType.INFO -> "[$timeStr][\uD83D\uDD35 INFO]: $message"
            OutputType.LOG -> "[$timeStr][\uD83D\uDFE2 LOG]: $message"
            OutputType.TRACE -> "[$timeStr][\uD83E\uDDF5 TRACE]: $message"
            OutputType.WARN -> "[$timeStr][\uD83D\uDFE0 WARN]: $message"
        }
    }
}
