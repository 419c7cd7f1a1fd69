/*
 * Holds the word entries for the lock screen, read by Gson from a JSON array; each entry has a
 * word and may have a definition, part of speech and pronunciation.
 */
package com.lorrovia.translate.lockscreen.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Because the element type is fixed in the superclass, Gson can read a whole array into this class
 * without a TypeToken.
 */
class LockScreenDataList: ArrayList<LockScreenDataList.LockScreenDataItem>() {

    @Keep
    data class LockScreenDataItem(
        @SerializedName("def") val def: String?,
        @SerializedName("pos") val pos: String?,
        @SerializedName("pron") val pron: String?,
        @SerializedName("word") val word: String
    )
}
