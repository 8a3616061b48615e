/*
 * Four states of the connection, from connecting through connected to disconnected.
 */
package com.quadarix.livedata;

/**
 * The state of the {@link LiveDataManager}'s connection to Live Data.
 */
public enum LiveDataManagerState
{
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
