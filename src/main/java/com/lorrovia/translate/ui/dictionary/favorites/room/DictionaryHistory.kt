/*
 * Records one translation as a dictionary_history row, and Room assigns the id on insert when it
 * is 0.
 */
package com.lorrovia.translate.ui.dictionary.favorites.room

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import unnamed.TranslatorKind

/**
 * The key is fixed when the object is built, so later changes to targetText or targetLanguage
 * leave it as it was. A null targetText adds "null", which gives "catnullenja" for "cat", null,
 * "en", "ja".
 */
@Keep
@Entity(tableName = "dictionary_history")
data class DictionaryHistory (
    /** ソーステキスト */
    val sourceText:String = "",
    /** 翻訳結果テキスト */
    var targetText:String? = null,
    /** ソース言語 */
    val sourceLanguage: String = "",
    /** 目標言語 */
    var targetLanguage: String = "",
    /** 時間 */
    val millis: Long = System.currentTimeMillis(),
    /** メッセージの種類 */
    @ColumnInfo(defaultValue = "native", name = "msgType")
    var msgType: TranslatorKind = TranslatorKind.Native,

    /**
     * キー：各文字列を連結したもの。
     * 区別できるもの
     */
    @ColumnInfo(name = "key")
    val key:String = sourceText + targetText+ sourceLanguage+ targetLanguage,

    /**
     * 自動採番の主キー
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    /**
     * 状態
     */
     var status:Int = 0
)
