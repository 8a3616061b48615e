/*
 * Starts a plan download for the given key through the shared downloader and resolves the promise
 * with the string form of the success value. Thrown exceptions and Failure results both reject
 * with DOWNLOAD_ERROR.
 */
package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.facebook.react.bridge.Promise

suspend fun downloadPlanSuspend(expoKey: String, promise: Promise) {
  val result = try {
    LanneLioPlan.downloader.downloadPlan(expoKey)
  } catch (e: Exception) {
    promise.reject("DOWNLOAD_ERROR", e.message, e)
    return
  }

  try {
    when (result) {
      is LanneLioResult.Success -> {
        promise.resolve(result.value.toString())
      }

      is LanneLioResult.Failure -> {
        promise.reject("DOWNLOAD_ERROR", result.error.toMessage())
      }
    }
  } catch (e: Exception) {
    promise.reject("DOWNLOAD_ERROR", e.message, e)
  }
}
