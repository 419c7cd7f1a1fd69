package com.lorrovia.translate.ui.dictionary.favorites.room;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * Empty subclass fixing TypeToken's argument to Map<String, ? extends Integer>; the class file keeps it.
 */
public final class StringToMapKeyIntTypeToken extends TypeToken<Map<String, ? extends Integer>>{
}
