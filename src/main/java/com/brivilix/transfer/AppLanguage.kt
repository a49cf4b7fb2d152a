/*
 * Chooses the app language from a locale tag. Tags starting with zh give Chinese, other plausible
 * language codes give English, and detect falls back to Chinese.
 */
package com.brivilix.transfer

import java.util.Locale

internal enum class AppLanguage(val code: String, val displayName: String) {
    ZH("zh-CN", "简体中文"),
    EN("en-US", "English");

    companion object {
        fun fromLocaleTag(tag: String): AppLanguage? {
            val normalized = tag.trim().lowercase(Locale.ROOT).replace('_', '-')
            return when {
                normalized.startsWith("zh") -> ZH
                // Any other tag whose first subtag has two or three letters counts as English,
                // e.g. "fr_FR" becomes "fr-fr" and then EN. An empty tag yields null.
                normalized.substringBefore('-').length in 2..3 -> EN
                else -> null
            }
        }

        fun detect(tag: String = Locale.getDefault().toLanguageTag()): AppLanguage =
            fromLocaleTag(tag) ?: ZH
    }
}
