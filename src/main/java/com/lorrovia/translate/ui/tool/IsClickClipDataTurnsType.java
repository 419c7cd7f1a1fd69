package com.lorrovia.translate.ui.tool;

import java.util.ArrayList;

import unnamed.ev5;

/**
 * Empty subclass fixing ev5's argument to ArrayList<Integer>; the class file keeps it.
 */
public final class IsClickClipDataTurnsType extends ev5<ArrayList<Integer>>{
}
