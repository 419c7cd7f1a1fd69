package com.lorrovia.translate.ui.tool;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

/**
 * Empty subclass fixing TypeToken's argument to ArrayList<Integer>; the class file keeps it.
 */
public final class IsClickClipDataTurnsType extends TypeToken<ArrayList<Integer>>{
}
