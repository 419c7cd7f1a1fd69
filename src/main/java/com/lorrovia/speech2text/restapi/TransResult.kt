package com.lorrovia.speech2text.restapi

import androidx.annotation.Keep
import unnamed.yv4

/**
转换结果对象

 */
@Keep
data class TransResult(
    @yv4("translation")
    val translation: String? = null,
    @yv4("errorMessage")
    val errorMessage: String? = null,
    @yv4("source")
    val source: String? = null
){
    /**
     * Declared in the body, so data-class equals, hashCode and copy ignore these.
     */
    var sourceLanguage:String? = null
    var targetLanguage:String? = null
    var text:String? = null
}
