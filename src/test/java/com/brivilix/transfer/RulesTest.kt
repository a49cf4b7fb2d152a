/*
 * Plain checks of language detection and English display formatting, run without the app or
 * Robolectric.
 */
package com.brivilix.transfer

import com.brivilix.transfer.ui.fmtSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test
    fun languageTags() {
        // Region and separator don't matter: zh_TW gives ZH and fr-FR falls back to EN. A tag with
        // no usable language gives null from fromLocaleTag but ZH from detect.
        assertEquals(AppLanguage.ZH, AppLanguage.fromLocaleTag("zh_TW"))
        assertEquals(AppLanguage.EN, AppLanguage.fromLocaleTag("fr-FR"))
        assertNull(AppLanguage.fromLocaleTag("x-private"))
        assertEquals(AppLanguage.ZH, AppLanguage.detect("x-private"))
    }

    @Test
    fun sizesTimesAndTypesForPeople() {
        // Below 1024 bytes are shown plainly; 1536 is 1.5 KB and 2 shl 30 is 2.0 GB.
        assertEquals(listOf("1023 B", "1.5 KB", "2.0 GB"), listOf(1023L, 1536L, 2L shl 30).map { fmtSize(it) })
        // 125 s reads as 2m 5s, while 7199 s reads as 1h, so the smaller units are dropped from an
        // hour up.
        assertEquals(listOf("59s left", "2m 5s left", "1h left"), listOf(59L, 125L, 7199L).map { EnglishStrings.remaining(it) })
        assertEquals(listOf("Phone", "vr", "Device"), listOf("mobile", "vr", null).map { EnglishStrings.deviceType(it) })
        assertEquals("a.jpg and 2 more", EnglishStrings.multiFiles("a.jpg", 3))
    }
}
