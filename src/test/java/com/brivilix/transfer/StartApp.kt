/*
 * Runs as a test only to host the app for a while; it asserts nothing and passes unless waiting or
 * printing throws.
 */
package com.brivilix.transfer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test

/**
 * The README's start command: MainActivity under Robolectric, with its server and discovery running for
 * `-Dseconds` (discovery on loopback), then the texts its screen shows.
 */
class StartApp : AppTest() {
    @Test
    fun run() {
        // Duration comes from the seconds system property and is 10 if unset; a value that is not
        // a number throws NumberFormatException.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "10").toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200)
            // Polling waitForIdle in short steps lets the UI keep recomposing as server and
            // discovery events arrive.
            compose.waitForIdle()
        }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().forEach {
            // Each line joins a node's text fragments with its editable text, if any, so field
            // contents such as the alias show too.
            println("screen: " + (it.config[SemanticsProperties.Text] + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" "))
        }
    }
}
