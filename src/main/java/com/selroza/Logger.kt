package com.selroza

import android.util.Log

/**
 * Only errors reach logcat; w and d discard their input.
 */
object Logger {
    private  const val TAG = "SelroZa"

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, "[Android ERROR]: $message", throwable)
    }

    fun w(message: String, throwable: Throwable? = null) {
        // Warnings are not written to the log.
    }

    fun d(message: String) {
        // Debug messages are not written to the log.
    }
}
