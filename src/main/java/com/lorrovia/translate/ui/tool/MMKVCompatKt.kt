/*
 * Reads and writes two boolean flags in the app's default SharedPreferences, going through
 * applicationContext so any Context can be used. Offline priority reads false when unset and the
 * notification state reads true, and the setters save through the edit extension without
 * committing synchronously.
 */
@file:JvmName("MMKVCompatKt")

package com.lorrovia.translate.ui.tool

import android.content.Context
import androidx.annotation.Keep
import androidx.core.content.edit
import androidx.preference.PreferenceManager

fun Context.isOfflinePriority() = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("key_offline_priority", false)

fun Context.setOfflinePriority(enable:Boolean){
    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit(){
        putBoolean("key_offline_priority", enable)
    }
}
@Keep
fun Context.readNotificationState() = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("key_notification", true)

fun Context.setNotificationState(state:Boolean){
    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit(){
        putBoolean("key_notification", state)
    }
}
