/*
 * Kotlin suspend-style contract for checking whether a language can be downloaded and for
 * downloading it, each reporting a Boolean through the continuation.
 */
package com.lorrovia.translate.language;

import android.content.Context;

import androidx.annotation.Keep;

import kotlin.coroutines.Continuation;

@Keep
public interface LanguageInterface {
    Object downloadLanguage(Context context, String language, Continuation<? super Boolean> continuation);

    Object languageCanDownload(Context context, String language, Continuation<? super Boolean> continuation);
}
