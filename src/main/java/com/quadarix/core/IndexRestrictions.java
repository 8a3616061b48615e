package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO holding an index and its "restrictions" array.
 */
class IndexRestrictions {
    @SerializedName("index")
    public int index;
    @SerializedName("restrictions")
    public List<String> restrictions;
}
