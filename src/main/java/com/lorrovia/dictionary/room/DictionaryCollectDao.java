package com.lorrovia.dictionary.room;

import androidx.annotation.Keep;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryCollect;

import java.util.List;

/**
 * Queries on dictionary_collect. A favourite's id is the id of the history record it was made from.
 */
@Keep
@Dao
public interface DictionaryCollectDao {
    /** All favourites, newest (highest rowid) first. */
    @Query("SELECT * FROM dictionary_collect ORDER BY rowid DESC")
    List<DictionaryCollect> getAll();

    @Query("SELECT * FROM dictionary_collect WHERE sourceText = :sourceText AND sourceLanguage = :sourceLanguage AND targetLanguage = :targetLanguage")
    List<DictionaryCollect> findCollects(String sourceText, String sourceLanguage, String targetLanguage);

    @Query("SELECT COUNT(*) FROM dictionary_collect WHERE sourceText = :sourceText AND sourceLanguage = :sourceLanguage AND targetLanguage = :targetLanguage")
    int countRecords(String sourceText, String sourceLanguage, String targetLanguage);

    @Query("DELETE FROM dictionary_collect WHERE sourceText = :sourceText AND sourceLanguage = :sourceLanguage AND targetLanguage = :targetLanguage")
    void deleteRecords(String sourceText, String sourceLanguage, String targetLanguage);

    /** onConflict 1 is REPLACE: a second favourite of the same history id overwrites the first. */
    @Insert(onConflict = 1)
    long insertCollect(DictionaryCollect collect);

    /** Same as insertCollect. */
    @Insert(onConflict = 1)
    long insert(DictionaryCollect collect);

    @Delete
    void deleteCollect(DictionaryCollect collect);

    @Query("DELETE FROM dictionary_collect WHERE id = :historyId")
    void deleteCollect(long historyId);

    @Query("DELETE FROM dictionary_collect WHERE id = :historyId")
    void deleteByHistoryId(long historyId);

    @Query("SELECT * FROM dictionary_collect WHERE id = :historyId")
    DictionaryCollect getCollectByHistoryId(long historyId);
}
