/*
 * Forwards a booth selection to the tagged view's presenter, doing nothing if absent.
 */
package com.selroza

fun selectBoothSuspend(viewTag: Int, nameOrExternalId: String) {
  val view = LannelioMapViewProxy.getView(viewTag)
  view?.presenter?.selectBooth(nameOrExternalId)
}
