/*
 * Maps each AppLanguage to its strings object; the exhaustive when forces new languages to be
 * added here.
 */
package com.brivilix.transfer

internal object AppLocale {
    fun strings(language: AppLanguage): AppStrings =
        when (language) {
            AppLanguage.ZH -> ChineseStrings
            AppLanguage.EN -> EnglishStrings
        }
}
