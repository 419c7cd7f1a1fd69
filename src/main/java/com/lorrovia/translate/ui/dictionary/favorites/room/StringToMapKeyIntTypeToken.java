package com.lorrovia.translate.ui.dictionary.favorites.room;

import java.util.Map;

import unnamed.ev5;

/**
 * Empty subclass fixing ev5's argument to Map<String, ? extends Integer>; the class file keeps it.
 */
public final class StringToMapKeyIntTypeToken extends ev5<Map<String, ? extends Integer>>{
}
