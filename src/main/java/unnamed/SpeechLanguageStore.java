/*
 * Caches speech language codes in shared preferences, together with the time they were saved.
 * saveLanguages sorts the beans by the first two characters of their codes, keeps each code once,
 * and writes the set with the current time. getSavedLanguages returns the stored codes, or the
 * given list when none are stored. isRequestExpired reports whether the last save is older than
 * three days or missing.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrovia.translate.lib.middle.language.LanguageBean;

import kotlin.collections.CollectionsKt;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class SpeechLanguageStore {
    /**
     * 259200000 ms is 3 days (3 × 24 × 60 × 60 × 1000).
     */
    private static final long REQUEST_OVERDUE_DATA = 259200000;
    private static final String _KEY_SPEECH_LANGUAGES = "_key_speech_languages";
    private static final String _KEY_SPEECH_REQUEST_DATA = "_key_speech_request_data";


    public static final void storeLanguages(Context context, List list) {
        saveLanguages(context, list);
    }

    public static final List getLanguages(Context context, List list) {
        return getSavedLanguages(context, list);
    }

    public static final List getSavedLanguages(Context context, List list) {
        // The Context argument is not used here, and init is not called as in saveLanguages, so
        // preferences may be null; in that case the fallback list is returned.
        SharedPreferences preferences = PreferenceHolder.Companion.preferences();
        List savedLanguages = null;
        if (preferences != null) {
            Set<String> stringSet = preferences.getStringSet(
                    _KEY_SPEECH_LANGUAGES, null);
            if (stringSet != null) {
                // Built from a Set, so the order follows the set returned by the preferences and
                // need not match the sorted order that was saved.
                savedLanguages = CollectionsKt.toList(stringSet);
            }
        }
        // An empty stored set also falls back to the given list.
        if (savedLanguages == null || savedLanguages.isEmpty()) {
            return list;
        }
        return savedLanguages;
    }

    public static final boolean needsRefresh(Context context) {
        return isRequestExpired(context);
    }

    public static final boolean isRequestExpired(Context context) {
        SharedPreferences preferences = PreferenceHolder.Companion.preferences();
        boolean expired = true;
        if (preferences != null) {
            // A missing timestamp reads as 0, so it counts as expired. Example: a save exactly 3
            // days ago gives a difference equal to the limit, which is still not expired because
            // of the <= test.
            long lastRequestTime = preferences.getLong(_KEY_SPEECH_REQUEST_DATA, 0);
            if (System.currentTimeMillis() - lastRequestTime <= REQUEST_OVERDUE_DATA) {
                expired = false;
            }
        }
        return expired;
    }

    public static final void saveLanguages(Context context, List list) {
        // Null or empty input leaves both the stored codes and the timestamp unchanged.
        if (list == null || list.isEmpty()) {
            return;
        }
        List sortedLanguages = CollectionsKt.sortedWith((Iterable) list, new Comparator<LanguageBean>() {
            @Override
            public int compare(LanguageBean languageBean, LanguageBean languageBean2) {
                // A null bean compares equal to any other bean.
                if (languageBean == null || languageBean2 == null) {
                    return 0;
                }
                String code1 = languageBean.getCode();
                String code2 = languageBean2.getCode();

                // Codes are ordered by their first character, then by their second. A null or
                // empty code throws here.
                char firstChar1 = code1.charAt(0);
                char firstChar2 = code2.charAt(0);
                if (firstChar1 != firstChar2) {
                    return firstChar1 - firstChar2;
                }

                // Codes shorter than two characters compare with '0' as their second character
                char secondChar1 = code1.length() >= 2 ? code1.charAt(1) : '0';
                char secondChar2 = code2.length() >= 2 ? code2.charAt(1) : '0';
                // Example: "en" against "es" gives 'n' - 's' = -5, so "en" sorts first. Codes
                // sharing their first two characters keep their input order, because sortedWith is
                // stable.
                return secondChar1 - secondChar2;
            }
        });

        // The LinkedHashSet drops duplicate codes but keeps the sorted order up to the write.
        Set languages = new LinkedHashSet();
        for (Object language : sortedLanguages) {
            languages.add(((LanguageBean) language).getCode());
        }

        PreferenceHolder.Companion companion = PreferenceHolder.Companion;
        // init runs before the preferences are fetched. If the preferences or the editor are null,
        // nothing is written and no error is raised.
        companion.init(context);
        SharedPreferences preferences = companion.preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The code set and the timestamp go in one edit, and apply writes it in the
                // background.
                editor
                        .putStringSet(_KEY_SPEECH_LANGUAGES, languages)
                        .putLong(_KEY_SPEECH_REQUEST_DATA, System.currentTimeMillis())
                        .apply();
            }
        }
    }

}
