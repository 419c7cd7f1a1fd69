/*
 * Pairs an OCR result with a translation response and makes the pair Parcelable. Both fields are
 * written as generic values and read back by CREATOR in the same order.
 */
package com.lorrovia.camera.translate.ocr.datasource

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.lorrovia.camera.translate.network.TransResponse
import com.lorrovia.camera.translate.ocr.result.OcrResult

@Keep
data class CompleteResult(
    var ocrResult: OcrResult? = null,
    var transResponse: TransResponse? = null
): Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CompleteResult> = ParcelCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Order matters, because createFromParcel reads ocrResult first and then transResponse.
        out.writeValue(this.ocrResult)
        out.writeValue(this.transResponse)
    }

    class ParcelCreator : Parcelable.Creator<CompleteResult> {
        override fun createFromParcel(parcel: Parcel): CompleteResult {
            // Each value is read with this class's loader and cast to a nullable type, so a null
            // that was written comes back as null.
            return CompleteResult(
                parcel.readValue(
                    CompleteResult::class.java.classLoader
                ) as OcrResult?,
                parcel.readValue(
                    CompleteResult::class.java.classLoader
                ) as TransResponse?
            )
        }

        override fun newArray(size: Int): Array<CompleteResult?> {
            return arrayOfNulls(size)
        }
    }
}
