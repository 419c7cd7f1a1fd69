/*
 * Wraps the recognized text blocks so the whole result can travel in a Parcel, written and read
 * back as one typed list.
 */
package com.lorrovia.camera.translate.ocr.result

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class OcrResult(val blocks: List<Block>) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OcrResult> = object : Parcelable.Creator<OcrResult> {
            // Rebuilds the blocks with Block.CREATOR; the !! throws if the parcel held a null
            // list.
            override fun createFromParcel(parcel: Parcel): OcrResult =
                OcrResult(parcel.createTypedArrayList(Block.CREATOR)!!)

            override fun newArray(size: Int): Array<OcrResult?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeTypedList(blocks)
    }
}
