/*
 * Sets up the app when the activity is created. Settings.init runs before the server and discovery
 * start, because both build DeviceInfo from Settings' lateinit prefs and fingerprint. A remembered
 * tab index switches between the transfer and settings screens. Share intents that arrive at
 * launch or later put their URIs into ShareInbox, and HomeScreen reads them from there. onDestroy
 * stops both network parts.
 */
package com.brivilix.transfer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.brivilix.transfer.ui.HomeScreen
import com.brivilix.transfer.ui.ReceiveDialogHost
import com.brivilix.transfer.ui.SettingsScreen

/** The app's start: two tabs, the receiving server, discovery, and files shared into the app. */
class MainActivity : ComponentActivity() {
    /**
     * Both are assigned in onCreate, and onDestroy relies on that having run.
     */
    private lateinit var server: ReceiveServer
    private lateinit var discovery: Discovery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first: deviceInfo and the fingerprint check in Discovery read values that init
        // loads.
        Settings.init(this)
        server = ReceiveServer(this).apply { start() }
        discovery = Discovery(this).apply { start() }
        // The launch intent itself may be a share.
        takeShare(intent)
        setContent {
            MaterialTheme {
                val s = AppStrings.current
                // Index 0 shows the transfer tab and 1 shows the settings tab.
                var tab by remember { mutableIntStateOf(0) }
                Scaffold(bottomBar = {
                    NavigationBar {
                        NavigationBarItem(tab == 0, { tab = 0 }, { Icon(Icons.Filled.Home, null) }, label = { Text(s.transferTab) })
                        NavigationBarItem(tab == 1, { tab = 1 }, { Icon(Icons.Filled.Settings, null) }, label = { Text(s.settingsTab) })
                    }
                }) { padding ->
                    Box(Modifier.padding(padding)) {
                        if (tab == 0) {
                            HomeScreen(discovery)
                            // The incoming-request dialog host is composed only while tab 0 is
                            // shown.
                            ReceiveDialogHost()
                        } else {
                            SettingsScreen()
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A share sent while the activity already exists arrives here and replaces ShareInbox's
        // list.
        takeShare(intent)
    }

    @Suppress("DEPRECATION")
    private fun takeShare(intent: Intent) {
        // ACTION_SEND with no stream and ACTION_SEND_MULTIPLE with no list both give an empty
        // list. Any other action returns early and leaves ShareInbox unchanged.
        ShareInbox.uris = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
            else -> return
        }
    }

    override fun onDestroy() {
        // Discovery stops first, then the HTTP server.
        discovery.stop()
        server.stop()
        super.onDestroy()
    }
}
