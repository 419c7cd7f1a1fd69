package com.lorrovia.dictionary.room;

import androidx.annotation.Keep;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory;

import java.util.List;

/**
 * Queries on dictionary_history. Lookups return null when no row matches.
 */
@Keep
@Dao
public interface DictionaryHistoryDao {
    /** Newest first. */
    @Query("SELECT * FROM dictionary_history ORDER BY millis DESC")
    List<DictionaryHistory> getAll();

    /** Returns the new row id. */
    @Insert(onConflict = 1)
    long insert(DictionaryHistory history);

    /** Same as insert. */
    @Insert(onConflict = 1)
    long insertHistory(DictionaryHistory history);

    @Update
    void update(DictionaryHistory history);

    @Delete
    void delete(DictionaryHistory history);

    @Query("DELETE FROM dictionary_history WHERE id = :id")
    void deleteById(long id);

    @Query("SELECT * FROM dictionary_history WHERE id = :id")
    DictionaryHistory getById(long id);

    /** The newest record of this text and language pair. */
    @Query("SELECT * FROM dictionary_history WHERE sourceText = :sourceText AND sourceLanguage = :sourceLanguage AND targetLanguage = :targetLanguage ORDER BY millis DESC LIMIT 1")
    DictionaryHistory findHistory(String sourceText, String sourceLanguage, String targetLanguage);

    /** Same as findHistory. */
    @Query("SELECT * FROM dictionary_history WHERE sourceText = :sourceText AND sourceLanguage = :sourceLanguage AND targetLanguage = :targetLanguage ORDER BY millis DESC LIMIT 1")
    DictionaryHistory queryHistory(String sourceText, String sourceLanguage, String targetLanguage);
}
