package com.lorrovia.dictionary.room

import androidx.room.TypeConverter
import unnamed.TranslatorKind

/**
 * Stores a TranslatorKind as its name; an unknown name reads back as Native (the column default).
 */
class TranslatorKindConverter {
    @TypeConverter
    fun fromKind(kind: TranslatorKind?): String? = kind?.name

    @TypeConverter
    fun toKind(name: String?): TranslatorKind = KINDS.firstOrNull { it.name == name } ?: TranslatorKind.Native

    private companion object {
        // Every kind is a nested object of TranslatorKind, so each one round-trips
        val KINDS: List<TranslatorKind> = TranslatorKind::class.java.declaredClasses.mapNotNull {
            runCatching { it.getField("INSTANCE").get(null) as? TranslatorKind }.getOrNull()
        }
    }
}
