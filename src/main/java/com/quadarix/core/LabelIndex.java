package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Internal class used for parsing and holding an index and its labels from JSON
 */
class LabelIndex {

    @SerializedName( "index" ) int index;
    /**
     * Parsed from the JSON "labels" object. It stays null when that field is absent.
     */
    @SerializedName( "labels" ) HashMap<String, String> labels;
}
