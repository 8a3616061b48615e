/*
 * Holds one query parameter; toString gives name=value, or just the name when value is null or
 * empty.
 */
package com.lannelio.fplan.jsInteraction.model

data class URLQueryItem(val name: String, val value: String?){
    override fun toString(): String {
        return if(value.isNullOrEmpty()) "$name" else  "$name=$value"
    }
}
