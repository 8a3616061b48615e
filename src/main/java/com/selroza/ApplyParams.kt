/*
 * Turns every entry of a JavaScript map into a raw string parameter and applies them all to the
 * presenter in one call.
 */
package com.selroza

import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.facebook.react.bridge.ReadableMap

internal fun setParamsSuspend(params: ReadableMap, presenter: ILanneLioPlanPresenter, isSaved: Boolean?) {
    val expoParams = mutableListOf<LanneLioPlanParameter.Raw>()

    val iterator = params.keySetIterator()
    while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        // A JavaScript null still sends the key, with a null value, instead of dropping it.
        val value: String? = if (params.isNull(key)) null else params.getString(key)
        expoParams.add(LanneLioPlanParameter.Raw(key, value))
    }

    // A null save flag is treated as false.
    presenter.applyAdditionalParams(expoParams, isSaved ?: false)
}
