/*
 * Lists the lifecycle states, each paired with an integer code: -1 for a synchronization error,
 * then 0 through 7 ending at READY. A companion helper returns a fixed debug string for each
 * state.
 */
package com.quadarix.core

public enum class QuadaRixState(private val stateCode: Int) {

    /**
     * The only negative code, which keeps the error state apart from the ascending sequence.
     */
    DATA_SYNCHRONIZATION_ERROR(-1),

    NOT_INITIALIZED(0),

    INITIALIZING(1),

    INITIALIZING_RESOLVING_GATEWAY(2),

    INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING(3),

    NO_DATA_SYNCHRONIZED(4),

    APPUSERROLES_SYNCHRONIZING(5),

    DATA_SYNCHRONIZING(6),

    READY(7);

    /**
     * Returns the internal state int value.
     *
     * @return The state in int value.
     */
    fun getState(): Int {
        return this.stateCode
    }

    companion object {
        @JvmStatic
        fun getStateNameDebug(state: QuadaRixState): String {
            // The when is exhaustive over the enum, so adding a constant fails compilation until
            // it is mapped here.
            return when (state) {
                NOT_INITIALIZED ->  "STATE_NOT_INITIALIZED"
                INITIALIZING -> "STATE_INITIALIZING"
                INITIALIZING_RESOLVING_GATEWAY -> "STATE_INITIALIZING_RESOLVING_GATEWAY"
                INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING -> "STATE_INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING"
                NO_DATA_SYNCHRONIZED -> "STATE_NO_DATA_SYNCHRONIZED"
                APPUSERROLES_SYNCHRONIZING -> "STATE_APPUSERROLES_SYNCHRONIZING"
                DATA_SYNCHRONIZING -> "STATE_DATA_SYNCHRONIZING"
                READY -> "STATE_READY"
                DATA_SYNCHRONIZATION_ERROR -> "STATE_DATA_SYNCHRONIZATION_ERROR"
            }
        }
    }
}
