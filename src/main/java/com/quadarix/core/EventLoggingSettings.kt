/*
 * Holds one switch for the event log, which stays on until setEnabled(false) turns it off.
 */
package com.quadarix.core

/**
 * The settings of the SDK's event log.
 */
internal class EventLoggingSettings {
    private var enabled = true

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
