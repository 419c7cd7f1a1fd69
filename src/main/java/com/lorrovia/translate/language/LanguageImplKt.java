/*
 * Static entry point that shows an offline language download dialog for the given list by
 * delegating to a new OfflineTranslateProviderImpl with the fixed tag "main".
 */
package com.lorrovia.translate.language;

import android.content.Context;

import androidx.annotation.Keep;

import com.lorrovia.translate.offline.OfflineTranslateProviderImpl;

import java.util.List;

import kotlin.coroutines.Continuation;

public final class LanguageImplKt {
    @Keep
    public static final Object showOfflineDownloadDialog(Context context, List<String> list, Continuation<? super Boolean> continuation) {
        return new OfflineTranslateProviderImpl().showOfflineLanguageDownloadDialog(context, list, "main", continuation);
    }
}
