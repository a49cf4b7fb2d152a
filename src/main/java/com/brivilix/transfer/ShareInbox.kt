/*
 * Compose state, so device lists recompose when MainActivity fills it or a send empties it.
 */
package com.brivilix.transfer

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Files shared into the app from another one, waiting for a device to be tapped. */
internal object ShareInbox {
    var uris by mutableStateOf<List<Uri>>(emptyList())
}
