/*
 * Draws a scrollable settings page with a title, a language heading and one radio row for each
 * AppLanguage entry. Tapping a row or its button writes that entry to Settings.language, and each
 * row compares its own entry with the value read here.
 */
package com.brivilix.transfer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivilix.transfer.AppLanguage
import com.brivilix.transfer.AppStrings
import com.brivilix.transfer.Settings

@Composable
fun SettingsScreen() {
    val strings = AppStrings.current
    // Read once per composition, so the marked button changes only after this function recomposes.
    val selected = Settings.language

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(
            text = strings.settingsTitle,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = strings.language,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Rows follow enum declaration order, so a new AppLanguage constant gets a row
        // automatically.
        AppLanguage.entries.forEach { lang ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { Settings.language = lang }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = selected == lang,
                    onClick = { Settings.language = lang }
                )
                Text(
                    text = lang.displayName
                )
            }
        }
    }
}
