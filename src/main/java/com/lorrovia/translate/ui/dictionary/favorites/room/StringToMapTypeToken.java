package com.lorrovia.translate.ui.dictionary.favorites.room;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * Empty subclass fixing TypeToken's argument to Map<String, ? extends String>; the class file keeps it.
 */
public final class StringToMapTypeToken extends TypeToken<Map<String, ? extends String>>{
}
