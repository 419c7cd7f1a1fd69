/*
 * Holds one offline language entry: an id, a language tag, a numeric download state and a download
 * start time. It can be passed through a Parcel. Equality and hashing use only the tag and the
 * state, so a change in id or start time does not make two entries unequal.
 */
package com.lorrovia.translate.ui.main.offline

import android.os.Parcel
import android.os.Parcelable

class OfflineLanguageModel(
    var id: Long = 0,
    val languageTag: String = "",
    var downloadState: Int = 0,
    var startDownloadMillis: Long = 0
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OfflineLanguageModel

        // For example, ("de", 2, id 5) equals ("de", 2, id 9), but it does not equal ("de", 1, id
        // 5).
        return languageTag == other.languageTag && downloadState == other.downloadState
    }

    override fun hashCode(): Int {
        var result = languageTag.hashCode()
        // Hashes the same two fields that equals compares, so equal models always hash alike.
        result = 31 * result + downloadState
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "OfflineLanguageModel(id=$id, languageTag=$languageTag, downloadState=$downloadState, startDownloadMillis=$startDownloadMillis)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order (long, string, int, long) must match the read order in createFromParcel.
        out.writeLong(id)
        out.writeString(languageTag)
        out.writeInt(downloadState)
        out.writeLong(startDownloadMillis)
    }

    class ParcelCreator : Parcelable.Creator<OfflineLanguageModel> {
        override fun createFromParcel(parcel: Parcel): OfflineLanguageModel {
            // The readString()!! call throws if the parcel holds a null string at that position.
            return OfflineLanguageModel(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<OfflineLanguageModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OfflineLanguageModel> = ParcelCreator()
    }

}
