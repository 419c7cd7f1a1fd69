/*
 * Defines the Room row for one lock-screen word. Each row ties the word to a dictionary and
 * records whether it was shown, read or marked favorite, along with its translation and language
 * codes. Every field uses the same name for its Gson key and its column, so a row serializes to
 * JSON under its column names. The word fields are also passed to the BaseEntity constructor.
 */
package com.lorrovia.translate.lockscreen.room

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date
import java.util.Locale
import unnamed.BaseEntity

@Entity(tableName = "lock_screen_data_table")
@Keep
data class LockScreenDataTable(
    @SerializedName("_id") @ColumnInfo(name = "_id") @PrimaryKey(autoGenerate = true) val _id: Long = 0,

    @SerializedName("dictionaryName") @ColumnInfo(name = "dictionaryName") val dictionaryName: String,

    @SerializedName("word") @ColumnInfo(name = "word") override val word: String,
    @SerializedName("def") @ColumnInfo(name = "def") override val def: String?,
    @SerializedName("pos") @ColumnInfo(name = "pos") override val pos: String?,
    @SerializedName("pron") @ColumnInfo(name = "pron") override val pron: String?,
    @SerializedName("isFavorite") @ColumnInfo(name = "isFavorite") override val isFavorite: Boolean = false,
    @SerializedName("isRead") @ColumnInfo(name = "isRead") override val isRead: Boolean = false,

    @SerializedName("readDate") @ColumnInfo(name = "readDate") val readDate: Date? = null,
    @SerializedName("readDateString") @ColumnInfo(name = "readDateString")
    val readDateString: String? = null,

    @SerializedName("isShown") @ColumnInfo(name = "isShown") override val isShown: Boolean = false,
    @SerializedName("translation") @ColumnInfo(name = "translation") override val translation: String? = null,
    @SerializedName("sourceLanguage") @ColumnInfo(name = "sourceLanguage")
    override val sourceLanguage: String = Locale.ENGLISH.language,
    @SerializedName("targetLanguage") @ColumnInfo(name = "targetLanguage") override val targetLanguage: String? = null,
) : BaseEntity(
    def, pos, pron, word, sourceLanguage, targetLanguage, translation, isFavorite, isRead, isShown
)
