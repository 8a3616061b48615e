/*
 * Removes the presenter's additional params named by the keys in a JavaScript array.
 */
package com.selroza

import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.facebook.react.bridge.ReadableArray

internal fun removeSavedParamsSuspend(presenter: ILanneLioPlanPresenter, keys: ReadableArray) {
    val list = buildList(keys.size()) {
        for (i in 0 until keys.size()) {
            // Null entries are skipped rather than passed on.
            keys.getString(i)?.toString()?.let { add(it) }
        }
    }
    presenter.removeAdditionalParams(list)
}
