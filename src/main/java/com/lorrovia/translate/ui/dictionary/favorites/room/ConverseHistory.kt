/*
 * Records one translation as a Room row in converse_history, timestamped when the object is built.
 */
package com.lorrovia.translate.ui.dictionary.favorites.room

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room generates id when left 0; key is plain concatenation, so source "hi", target "你好",
 * languages "en" and "zh" give "hi你好enzh".
 */
@Keep
@Entity(tableName = "converse_history")
data class ConverseHistory(
    val sourceText: String,
    val targetText: String, // 翻译内容
    val wikiContent: String?,
    val sourceLanguage: String,
    val targetLanguage: String,
    val isLeft: Boolean,
    val millis: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(name = "key") val key: String = sourceText + targetText + sourceLanguage + targetLanguage,
    var parentId: String? = null,
)
