/*
 * Keeps one shared logger that records events only after initialize got a context and only while
 * the applied settings are enabled. Kept events form a queue of at most 500, oldest dropped first,
 * and each kept event is also written to the device log.
 */
package com.quadarix.core

import android.content.Context
import android.util.Log
import com.quadarix.log.model.LogEvent

/**
 * The SDK's event log: writes each event to the device's log and keeps the latest events of the
 * session while logging is enabled.
 */
internal class Logger private constructor() {
    private val events = ArrayDeque<LogEvent>()
    private var settings = EventLoggingSettings()

    /**
     * Volatile so isInitialized, which takes no lock, sees the latest value.
     */
    @Volatile
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    /**
     * Starts the log; events logged before this are dropped.
     */
    fun initialize(context: Context?) {
        // A null context leaves the logger uninitialised.
        initialized = context != null
    }

    /**
     * Ends the session: the kept events are dropped and the log must be initialised again.
     */
    @Synchronized
    fun reset() {
        events.clear()
        initialized = false
    }

    @Synchronized
    fun applySettings(settings: EventLoggingSettings) {
        this.settings = settings
        if (!settings.isEnabled()) {
            events.clear()
        }
    }

    @Synchronized
    fun log(event: LogEvent) {
        if (!initialized || !settings.isEnabled()) {
            return
        }
        // At 500 events the oldest goes, so the 501st event evicts the first.
        if (events.size == MAX_EVENTS) {
            events.removeFirst()
        }
        events.addLast(event)
        Log.i(TAG, event.toString())
    }

    companion object {
        private const val MAX_EVENTS = 500
        private val instance = Logger()

        @JvmStatic
        fun getInstance(): Logger = instance
    }
}
