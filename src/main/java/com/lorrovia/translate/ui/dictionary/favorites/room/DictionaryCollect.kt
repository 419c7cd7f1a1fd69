/*
 * Stores a favorited translation as a row of the dictionary_collect table, and lets it be passed
 * between Android components as a Parcelable. Its historyKey defaults to the same concatenation
 * that a history row uses for its key, so HistoryAndFavorite can match the two.
 */
package com.lorrovia.translate.ui.dictionary.favorites.room

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room does not generate the id, so callers must supply distinct ones. For "cat", "猫", "en", "ja"
 * the default historyKey is "cat猫enja".
 */
@Keep
@Entity(tableName = "dictionary_collect")
data class DictionaryCollect constructor(

    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    val id:Long = 0,

    /** ソーステキスト */
    val sourceText:String,
    /** 翻訳結果テキスト */
    val targetText:String,
    /** ソース言語 */
    val sourceLanguage:String,
    /** 目標言語 */
    val targetLanguage:String,
    /**
     * キー：各文字列を連結したもの。
     * 履歴の key と紐付ける
     */
    @ColumnInfo(defaultValue = "")
    val historyKey:String = sourceText + targetText+ sourceLanguage+ targetLanguage,
) :Parcelable


    {
        override fun describeContents(): Int {
            return 0
        }

        // Fields are written in the same order createFromParcel reads them, so changing one order
        // without the other shifts every value.
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.apply {
                writeLong(id)
                writeString(sourceText)
                writeString(targetText)
                writeString(sourceLanguage)
                writeString(targetLanguage)
                writeString(historyKey)
            }
        }


        class ParcelCreator : Parcelable.Creator<DictionaryCollect> {
            override fun createFromParcel(parcel: Parcel): DictionaryCollect {
                return parcel.let {
                    // A null string in the parcel makes the non-null assertions throw.
                    DictionaryCollect(
                        it.readLong(), it.readString()!!
                        , it.readString()!!, it.readString()!!
                        , it.readString()!!,
                        it.readString()!!,
                    )
                }
            }

            override fun newArray(size: Int): Array<DictionaryCollect?> {
                return arrayOfNulls(size)
            }
        }


        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DictionaryCollect>  = ParcelCreator()
        }
    }
