/*
 * Forwards a category name, possibly null, to the tagged view's presenter, doing nothing if
 * absent.
 */
package com.selroza

fun selectCategorySuspend(viewTag: Int, name: String?) {
  val view = LannelioMapViewProxy.getView(viewTag)
  view?.presenter?.selectCategory(name)
}
