/*
 * Forwards an exhibitor selection to the tagged view's presenter, doing nothing if absent.
 */
package com.selroza

fun selectExhibitorSuspend(viewTag: Int, nameOrExternalId: String) {
  val view = LannelioMapViewProxy.getView(viewTag)
  view?.presenter?.selectExhibitor(nameOrExternalId)
}
