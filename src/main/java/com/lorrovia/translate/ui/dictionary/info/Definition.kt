/*
 * Holds one definition (source and target text, part of speech and an optional list of examples)
 * and serialises it into an Android Parcel inside Data. writeToParcel and
 * DefinitionCreator.createFromParcel share one order: three strings, then a 0/1 presence flag and,
 * if present, a count followed by each Example. Data writes definitions back to back, so a change
 * here shifts every field Data reads after them.
 */
package com.lorrovia.translate.ui.dictionary.info

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Definition(
        var source: String? = null,
        var target: String? = null,
        var speechPart: String? = null,
        var example: List<Example>? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(source)
        out.writeString(target)
        out.writeString(speechPart)
        // Null writes 0. An empty list writes 1 and then 0, so it comes back as an empty list, not
        // as null.
        if (example == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(example!!.size)

            for (p in example!!)
                p.writeToParcel(out, flags)
        }
    }

    class DefinitionCreator : Parcelable.Creator<Definition> {
        override fun createFromParcel(parcel: Parcel): Definition {
            val source = parcel.readString()
            val target = parcel.readString()
            val speechPart = parcel.readString()
            val example = if (parcel.readInt() == 0)
                null
            else {
                val size = parcel.readInt()
                ArrayList(MutableList(size) {
                    Example.CREATOR.createFromParcel(parcel)
                })
            }
            return Definition(source = source, target = target, speechPart = speechPart, example = example)
        }

        override fun newArray(size: Int): Array<Definition?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Definition> = DefinitionCreator()
    }

}
