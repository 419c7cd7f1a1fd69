/*
 * Parcels a nullable source and target string pair; writeToParcel and createFromParcel must keep
 * the same field order, since Parcel reads are positional.
 */
package com.lorrovia.translate.ui.dictionary.info

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Phrase(
    var source: String? = null,
    var target: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(source)
        parcel.writeString(target)
    }

    /**
     * Zero means the parcel holds no file descriptors or other special objects.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Phrase> {
            override fun createFromParcel(parcel: Parcel): Phrase {
                return Phrase(parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<Phrase?> {
                return arrayOfNulls(size)
            }
        }
    }
}
