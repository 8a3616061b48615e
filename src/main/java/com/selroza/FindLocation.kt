/*
 * Calls findLocation on the tagged view's presenter, or does nothing if either is missing.
 */
package com.selroza

fun findLocationSuspend(viewTag: Int) {
  LannelioMapViewProxy.getView(viewTag)?.presenter?.findLocation()
}
