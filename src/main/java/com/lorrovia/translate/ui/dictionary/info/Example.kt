/*
 * Carries a nullable source and target string through Android Parcels, writing and reading them in
 * the same positional order.
 */
package com.lorrovia.translate.ui.dictionary.info

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Example(
    var source: String? = null,
    var target: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(source)
        parcel.writeString(target)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Example> {
            override fun createFromParcel(parcel: Parcel): Example {
                // The first read fills source and the second fills target, matching writeToParcel;
                // a null string is restored as null.
                return Example(parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<Example?> {
                return arrayOfNulls(size)
            }
        }
    }
}
