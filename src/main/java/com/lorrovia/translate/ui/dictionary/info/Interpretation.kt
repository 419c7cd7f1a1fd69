/*
 * Carries two nullable string lists through Android Parcels, sources first and targets second, in
 * the order both sides use.
 */
package com.lorrovia.translate.ui.dictionary.info

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Interpretation(
    var sources: MutableList<String>? = null,
    var targets: MutableList<String>? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null list is written as a length of -1, so createStringArrayList gives null back
        // rather than an empty list.
        parcel.writeStringList(sources)
        parcel.writeStringList(targets)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Interpretation> {
            override fun createFromParcel(parcel: Parcel): Interpretation {
                // Each read builds a fresh ArrayList, not the instance that was written.
                return Interpretation(parcel.createStringArrayList(), parcel.createStringArrayList())
            }

            override fun newArray(size: Int): Array<Interpretation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
