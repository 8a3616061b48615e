/*
 * Calls fitBounds on the tagged view's presenter, or does nothing if either is missing.
 */
package com.selroza

fun fitBoundsSuspend(viewTag: Int) {
  LannelioMapViewProxy.getView(viewTag)?.presenter?.fitBounds()
}
