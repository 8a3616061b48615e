/*
 * Gives the SDK's entry points one place to check initialisation and arguments, reporting failures
 * through a callback or the error log.
 */
package com.quadarix.core

/**
 * Checks made at the start of the SDK's calls: is the SDK initialised, is an argument valid.
 */
internal object SdkGuard {
    /**
     * @return true once a load has started and until the SDK is destroyed
     */
    fun isInitialized(): Boolean = QuadaRix.isInitialized()

    /**
     * Runs [onNotInitialized] when the SDK is not initialised.
     *
     * @return whether the SDK is initialised
     */
    fun checkInitialized(onNotInitialized: () -> Unit): Boolean {
        // The callback runs on the caller's thread before the result is returned.
        val initialized = isInitialized()
        if (!initialized) {
            onNotInitialized()
        }
        return initialized
    }

    /**
     * Logs [message] when [condition] is false.
     *
     * @return the condition
     */
    @JvmStatic
    fun checkArgument(condition: Boolean, message: String): Boolean {
        // Returning the condition lets a caller log and bail out in one test, and @JvmStatic lets
        // Java call this on SdkGuard directly.
        if (!condition) {
            MPDebugLog.LogE(QuadaRix.LOG_PREFIX, message)
        }
        return condition
    }
}
