/*
 * A parcelable value that pairs a piece of on-screen text with an optional translation, a numeric
 * status, its screen rectangle and an optional package name. Equality and hashing both cover all
 * five fields, so two items match only when every field matches. The field order written in
 * writeToParcel must stay the same as the order that ItemCreator reads back.
 */
package com.lorrovia.media.projection.ui

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

class MultiViewItem(val text: String, var translation: String?, val translateStatus: Int, val rect: Rect, var pkg: String?) :
    Parcelable {
    /**
     * Only a status of exactly 1 counts as translated; every other value, including 0 and
     * negatives, reads as false.
     */
    val isTranslated: Boolean
        get() = translateStatus == 1

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MultiViewItem) return false

        if (text != other.text) return false
        if (translation != other.translation) return false
        if (translateStatus != other.translateStatus) return false
        if (rect != other.rect) return false
        if (pkg != other.pkg) return false

        return true
    }

    /**
     * Mixes the same five fields that equals compares, each step multiplying by 31 and using 0 for
     * a null string, so items that are equal always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + (translation?.hashCode() ?: 0)
        result = 31 * result + translateStatus.hashCode()
        result = 31 * result + rect.hashCode()
        result = 31 * result + (pkg?.hashCode() ?: 0)
        return result
    }

    /**
     * Writes text, translation, status, rect, pkg in that order; createFromParcel reads them back
     * positionally, so any reordering must change both sides.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(text)
        out.writeString(translation)
        out.writeInt(translateStatus)
        out.writeParcelable(rect, flags)
        out.writeString(pkg)
    }

    override fun toString(): String {
        return "MultiViewItem(text=$text, translation=$translation, translateStatus=$translateStatus, rect=$rect, pkg=$pkg)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MultiViewItem> = ItemCreator()
    }

    class ItemCreator : Parcelable.Creator<MultiViewItem> {
        override fun createFromParcel(parcel: Parcel): MultiViewItem {
            // Text and rect are asserted non-null, so a parcel holding null in either slot throws
            // NullPointerException instead of building an item.
            return MultiViewItem(parcel.readString()!!, parcel.readString(), parcel.readInt(), parcel.readParcelable(MultiViewItem::class.java.classLoader)!!, parcel.readString())
        }

        override fun newArray(size: Int): Array<MultiViewItem?> {
            return arrayOfNulls(size)
        }
    }
}
