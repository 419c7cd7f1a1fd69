// Stand-in for com.google.mlkit:translate TranslateLanguage (not served here): the languages of the on-device models.
package com.google.mlkit.nl.translate;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class TranslateLanguage {
    public static final String ENGLISH = "en";

    private static final List<String> ALL = Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
            "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
            "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
            "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh");

    private TranslateLanguage() {
    }

    public static List<String> getAllLanguages() {
        return ALL;
    }

    /** The model language of a BCP-47 tag ("zh-CN" -> "zh"), or null when no model has it. */
    @Nullable
    public static String fromLanguageTag(String tag) {
        if (tag == null) return null;
        String language = tag.split("[-_]")[0].toLowerCase(Locale.ROOT);
        if (language.equals("iw")) language = "he";
        if (language.equals("in")) language = "id";
        return ALL.contains(language) ? language : null;
    }
}
