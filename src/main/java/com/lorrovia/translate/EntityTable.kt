package com.lorrovia.translate

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the key-value store: key is the Base64 cache key, value the translation.
 */
@Keep
@Entity(tableName = "entity")
data class EntityTable(
    @PrimaryKey val key: String,
    val value: String
)
