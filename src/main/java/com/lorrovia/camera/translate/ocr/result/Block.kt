/*
 * Parcelable pairing of a text string with a Rect, written and read field by field so a Block can
 * travel in a Parcel.
 */
package com.lorrovia.camera.translate.ocr.result

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class Block(
    val text: String,
    val rect: Rect
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Block> = object : Parcelable.Creator<Block> {
            override fun createFromParcel(parcel: Parcel): Block =
                Block(parcel.readString()!!, Rect.CREATOR.createFromParcel(parcel))

            override fun newArray(size: Int): Array<Block?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(text)
        // The Rect's fields follow the text, matching the read order in createFromParcel.
        rect.writeToParcel(out, flags)
    }
}
