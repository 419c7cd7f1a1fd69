/*
 * Decides whether two language codes mean one language: exact match, shared alias group, or same
 * primary subtag.
 */
package com.lorrovia.translate.ui.float_

import unnamed.LanguageGroups

object LanguageMatcher {

    fun containsAlias(aliases: Array<String>, value: String): Boolean =
        aliases.any { it.equals(value, ignoreCase = true) }

    /**
     * 判断两种语言是否表示同一语言
     */
    fun isSameLanguage(a: String?, b: String?): Boolean {
        // Two nulls never count as the same.
        if (a.isNullOrEmpty() || b.isNullOrEmpty()) return false
        if (a == b) return true

        // 分组别名匹配
        for (group in LanguageGroups.allGroups) {
            // Both codes must sit in one group, compared case-insensitively.
            if (containsAlias(group, a) && containsAlias(group, b)) return true
        }

        // 主代码匹配（如 en-US 和 en）
        return a.split("-")[0].equals(b.split("-")[0], ignoreCase = true)
    }
}
