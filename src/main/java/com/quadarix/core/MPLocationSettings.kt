/*
 * Holds the JSON selectable flag, which is null when absent.
 */
package com.quadarix.core

import com.google.gson.annotations.SerializedName

data class MPLocationSettings (

    @SerializedName("selectable")
    var selectable: Boolean?)
