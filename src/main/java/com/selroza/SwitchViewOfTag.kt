/*
 * Switches the view's presenter; an unknown tag does nothing.
 */
package com.selroza

internal fun switchViewSuspend(viewTag: Int) {
    LannelioMapViewProxy.getView(viewTag)?.presenter?.switchView()
}
