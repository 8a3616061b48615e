/*
 * Passes exhibitor ids from a JavaScript array to the presenter of the view registered under
 * viewTag, or returns early if none is found.
 */
package com.selroza

import com.facebook.react.bridge.ReadableArray

internal fun highlightExhibitorsSuspend(viewTag: Int, externalIds: ReadableArray) {
    val presenter = LannelioMapViewProxy.getView(viewTag)?.presenter ?: return
    val list = buildList(externalIds.size()) {
        for (i in 0 until externalIds.size()) {
            // Null entries are left out of the list.
            externalIds.getString(i)?.toString()?.let { add(it) }
        }
    }
    presenter.highlightExhibitors(list)
}
