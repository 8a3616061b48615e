/*
 * Turns a JS array of bookmark maps into LanneLioBookmark objects and passes them in one call to
 * the tagged view's presenter. A missing presenter and any failure are logged, not thrown.
 */
package com.selroza

import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.facebook.react.bridge.ReadableArray

fun setBookmarksSuspend(viewTag: Int, bookmarks: ReadableArray) {
  try {
    val view = LannelioMapViewProxy.getView(viewTag)
    val presenter = view?.presenter

    if (presenter == null) {
      Logger.e("View or presenter not found for setBookmarks, tag: $viewTag", null)
      return
    }

    val list = ArrayList<LanneLioBookmark>()
    for (i in 0 until bookmarks.size()) {
      // Null entries are skipped; for the rest, a null name or externalId falls back to an empty
      // string and a missing bookmarked flag to false.
      val m = bookmarks.getMap(i)
      if (m != null) {
        val name = m.getString("name") ?: ""
        val externalId = m.getString("externalId") ?: ""
        val bookmarked = if (m.hasKey("bookmarked")) m.getBoolean("bookmarked") else false
        list += LanneLioBookmark(name, externalId, bookmarked)
      }
    }

    presenter.setBookmarks(list)
  } catch (e: Exception) {
    Logger.e("Failed to set bookmarks", e)
  }
}
