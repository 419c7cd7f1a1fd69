/*
 * Wraps a response code, an optional Data payload and a message. It passes them through an Android
 * Parcel as an int, a 0/1 presence flag followed by the Data fields when present, and then the
 * message string. createFromParcel reads them back in exactly that order.
 */
package com.lorrovia.translate.ui.dictionary.info

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class DictionaryData(var code: Int = 0,
                          var data: Data? = null,
                          var message: String? = null) : Parcelable {

    /**
     * True only when code is 1000, so the default of 0 gives false.
     */
    fun success(): Boolean {
        return code == 1000
    }

    /**
     * These tags are declared in the class body, so they take no part in equals, hashCode, copy or
     * toString.
     */
    var sourceLanTag: String? = null

    var targetLanTag: String? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(code)
        if (data == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            data!!.writeToParcel(out, flags)
        }
        out.writeString(message)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<DictionaryData> = DictionaryDataCreator()
    }

    class DictionaryDataCreator : Parcelable.Creator<DictionaryData> {
        override fun createFromParcel(parcel: Parcel): DictionaryData {
            val code = parcel.readInt()
            val data: Data? = if (parcel.readInt() == 0) null else Data.CREATOR.createFromParcel(parcel)
            val message = parcel.readString()
            return DictionaryData(code, data, message)
        }

        override fun newArray(size: Int): Array<DictionaryData?> {
            return arrayOfNulls(size)
        }
    }
}
