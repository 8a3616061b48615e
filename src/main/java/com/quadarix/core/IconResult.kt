/*
 * Pairs an optional bitmap with a string id; both are fixed at construction.
 */
package com.quadarix.core

import android.graphics.Bitmap

data class IconResult(
    val icon: Bitmap?,
    val id: String
)
