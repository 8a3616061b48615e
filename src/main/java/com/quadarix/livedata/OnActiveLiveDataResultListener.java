/*
 * A single-method callback, so it can be given as a lambda.
 */
package com.quadarix.livedata;

/**
 * Told the Live Data that is active for the API key, once the service has given it.
 */
public interface OnActiveLiveDataResultListener
{
    void onActiveLiveDataResult( ActiveLiveDataModel model );
}
