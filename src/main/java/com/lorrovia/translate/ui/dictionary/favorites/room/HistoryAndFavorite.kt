/*
 * Pairs a history row with the favorite whose historyKey equals that row's key, and Room fills in
 * the favorite through the relation.
 */
package com.lorrovia.translate.ui.dictionary.favorites.room

import androidx.annotation.Keep
import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Relation

/**
 * 履歴と履歴のお気に入り
 */
@Keep
data class HistoryAndFavorite(
    @Embedded val history:DictionaryHistory?,
    /** 履歴の key と historyKey が一致するお気に入り */
    @Relation(
        parentColumn = "key",
        entityColumn = "historyKey"
    )
   var favorite:DictionaryCollect?,

) {
    /**
     * Room ignores these fields, so they stay null and 0 until code sets them.
     */
    @Ignore
    var converseParentId:String? = null

    /**
     * 種別
     */
    @Ignore
    var type:Int = 0
}
