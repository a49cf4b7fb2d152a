/*
 * Checks the first screen, alias editing and language switching, both through the UI and through
 * the stored preferences read by prefs. The alias test stops the compose clock from advancing on
 * its own, so each check runs exactly one frame after its click.
 */
package com.brivilix.transfer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensOnTransferTabAndSwitchesTabs() {
        assertTrue(shows(s.nearbyDevices) && shows(s.thisDevice))
        click(s.settingsTab)
        // Language names are shown in their own language, whatever language is current.
        assertTrue(shows(s.settingsTitle) && shows("简体中文") && shows("English"))
        click(s.transferTab)
        assertTrue(shows(s.nearbyDevices))
    }

    @Test
    fun aliasIsTrimmedSavedAndShownToPeers() {
        // With auto-advance off, a click's effect is checked after exactly one advanceTimeByFrame.
        compose.mainClock.autoAdvance = false
        compose.onNode(hasSetTextAction()).performTextReplacement("  Pixel 8  ")
        compose.onNodeWithContentDescription(s.saved).performClick()
        compose.mainClock.advanceTimeByFrame()
        // Stored trimmed, and the /info JSON that peers read carries the same value.
        assertEquals("Pixel 8", prefs().getString("alias", null))
        assertTrue(shows(s.saved))
        assertTrue(http("/info", "").second.contains("\"alias\":\"Pixel 8\""))
        // Blank input is refused with an error, and the stored alias is kept.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithContentDescription(s.saved).performClick()
        compose.mainClock.advanceTimeByFrame()
        assertTrue(shows(s.aliasEmpty))
        assertEquals("Pixel 8", prefs().getString("alias", null))
    }

    @Test
    fun languageSwitchesAtOnceAndIsKept() {
        click(EnglishStrings.settingsTab)
        click("简体中文")
        assertTrue(shows(ChineseStrings.settingsTitle) && shows(ChineseStrings.transferTab) && shows(ChineseStrings.language))
        click("English")
        assertTrue(shows(EnglishStrings.settingsTitle) && shows(EnglishStrings.transferTab) && shows(EnglishStrings.language))
        assertEquals("EN", prefs().getString("language", null))
        // Writes ZH straight to preferences and re-runs init to check that the stored choice is
        // read back; the last line restores English in memory.
        prefs().edit().putString("language", "ZH").commit()
        Settings.init(context)
        assertEquals(AppLanguage.ZH, Settings.language)
        Settings.language = AppLanguage.EN
    }
}
