package com.selroza

/**
 * Does nothing when no view or presenter exists for the tag.
 */
fun fitBounds(viewTag: Int) {
  LannelioMapViewProxy.getView(viewTag)?.presenter?.fitBounds()
}
