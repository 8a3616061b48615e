/*
 * Passes booth ids from a JavaScript array to the presenter of the map view found by viewTag, or
 * does nothing if none is found.
 */
package com.selroza

import com.facebook.react.bridge.ReadableArray

internal fun highlightBoothsSuspend(viewTag: Int, externalIds: ReadableArray) {
    val presenter = LannelioMapViewProxy.getView(viewTag)?.presenter ?: return
    val list = buildList(externalIds.size()) {
        for (i in 0 until externalIds.size()) {
            // Null entries are dropped, not passed on.
            externalIds.getString(i)?.toString()?.let { add(it) }
        }
    }
    presenter.highlightBooths(list)
}
