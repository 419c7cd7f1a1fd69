/*
 * Parcels a nullable content string and url string, written and read back in that order so each
 * value lands in its own field.
 */
package com.lorrovia.translate.ui.dictionary.info

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Wiki(
    var content: String? = null,
    var url: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(content)
        parcel.writeString(url)
    }

    /**
     * Returns zero because only strings are written, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Wiki> {
            override fun createFromParcel(parcel: Parcel): Wiki {
                return Wiki(parcel.readString(), parcel.readString())
            }

            // Used by the framework to size arrays of Wiki; every slot starts null.
            override fun newArray(size: Int): Array<Wiki?> {
                return arrayOfNulls(size)
            }
        }
    }
}
