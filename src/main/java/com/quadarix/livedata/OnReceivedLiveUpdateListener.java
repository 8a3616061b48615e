/*
 * A single-method callback that is called once for every arriving update.
 */
package com.quadarix.livedata;

/**
 * Told each live update that arrives, with its topic.
 */
public interface OnReceivedLiveUpdateListener
{
    void onLiveUpdateReceived( MPLiveTopic topic, LiveUpdate liveUpdate );
}
