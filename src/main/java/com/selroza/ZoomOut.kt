/*
 * Zooms out on the tagged view; an unknown tag does nothing.
 */
package com.selroza

internal fun zoomOutSuspend(viewTag: Int) {
    LannelioMapViewProxy.getView(viewTag)?.presenter?.zoomOut()
}
