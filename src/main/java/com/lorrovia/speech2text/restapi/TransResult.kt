/*
 * Gson-mapped translation result; all constructor fields default to null.
 */
package com.lorrovia.speech2text.restapi

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
转换结果对象

 */
@Keep
data class TransResult(
    @SerializedName("translation")
    val translation: String? = null,
    @SerializedName("errorMessage")
    val errorMessage: String? = null,
    @SerializedName("source")
    val source: String? = null
){
    /**
     * Body properties are left out of the data class's equals, hashCode, copy and toString.
     */
    var sourceLanguage:String? = null
    var targetLanguage:String? = null
    var text:String? = null
}
