/*
 * Asks the plan downloader for its downloaded plans, passing expoKey through unchanged even when
 * null. It resolves the promise with an array holding one map of expoKey and version per plan, or
 * rejects with GET_DOWNLOADED_ERROR on any exception.
 */
package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal suspend fun SelroZaModule.getDownloadedPlansInfoSuspend(
  expoKey: String?,
  promise: Promise,
) {
  try {
    val downloader = LanneLioPlan.downloader
    val downloaded = downloader.getDownloadedPlansInfo(expoKey)

    val resultArray = Arguments.createArray()
    downloaded.forEach { info ->
      val map = Arguments.createMap()
      map.putString("expoKey", info.expoKey)
      map.putInt("version", info.version)
      resultArray.pushMap(map)
    }

    promise.resolve(resultArray)
  } catch (e: Exception) {
    promise.reject("GET_DOWNLOADED_ERROR", e.message, e)
  }
}
