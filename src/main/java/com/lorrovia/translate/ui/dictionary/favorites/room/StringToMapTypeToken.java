package com.lorrovia.translate.ui.dictionary.favorites.room;

import java.util.Map;

import unnamed.ev5;

/**
 * Empty subclass fixing ev5's argument to Map<String, ? extends String>; the class file keeps it.
 */
public final class StringToMapTypeToken extends ev5<Map<String, ? extends String>>{
}
