/*
 * Compose UI for the home screen: an editable device alias, a refreshable list of nearby devices,
 * a banner for files waiting in ShareInbox, and the transfer records section. Each device row gets
 * callbacks that store the chosen device in pickedDevice and open a dialog asking for the file
 * source. Both the gallery picker and the document picker return through one callback, which sends
 * the chosen URIs to that device with Sender.send and then clears the selection. pickedDevice must
 * therefore stay set from the moment the dialog opens until a picker result arrives. AliasCard
 * trims the edited alias, stores it through Settings and briefly animates a save confirmation.
 */
package com.brivilix.transfer.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brivilix.transfer.AppStrings
import com.brivilix.transfer.DeviceStore
import com.brivilix.transfer.Discovery
import com.brivilix.transfer.PeerDevice
import com.brivilix.transfer.Sender
import com.brivilix.transfer.Settings
import com.brivilix.transfer.ShareInbox
import com.brivilix.transfer.TransferStore
import kotlinx.coroutines.delay

/** Home screen: alias card, nearby devices, pending shared files and transfer records. */
@Composable
fun HomeScreen(discovery: Discovery) {
    // Kept for Sender.send and passed on to each device row.
    val context = LocalContext.current
    val s = AppStrings.current
    val scope = rememberCoroutineScope()
    // Holds the target device across the source dialog and the picker round trip; only onPicked
    // and the dialog's dismiss action clear it.
    var pickedDevice by remember { mutableStateOf<PeerDevice?>(null) }
    var showSourceDialog by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    val shareUris = ShareInbox.uris
    // Used as the effect key below, so the effect reruns only when the pending state flips: going
    // from 0 to 3 URIs triggers a refresh, while going from 3 to 5 does not.
    val hasShare = shareUris.isNotEmpty()
    // Refresh the device list when there are pending shared files; the user picks the
    // target from the on-screen list.
    LaunchedEffect(hasShare) {
        // Checks the list again so that the flip back to empty does not start a refresh. This call
        // passes no completion callback, so the refresh icon does not spin for it.
        if (shareUris.isNotEmpty()) discovery.refresh()
    }

    // The refresh icon spins while `refreshing` is true; the refresh callback clears it.
    val spin = rememberInfiniteTransition(label = "refreshSpin")
    // Runs all the time, turning from 0 to 360 degrees every 900 ms with linear easing; the icon
    // reads the angle only while refreshing is true.
    val spinAngle by spin.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "refreshSpinAngle"
    )

    // Shared by both launchers. It sends nothing if no device is held or the user picked nothing
    // (an empty list), and it clears pickedDevice in every case.
    val onPicked: (List<Uri>) -> Unit = { uris ->
        pickedDevice?.let { d ->
            if (uris.isNotEmpty()) Sender.send(context, d, uris, scope)
        }
        pickedDevice = null
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), onPicked)
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(), onPicked)

    if (showSourceDialog) {
        // The title falls back to an empty alias if no device is held.
        val device = pickedDevice
        AlertDialog(
            onDismissRequest = { showSourceDialog = false; pickedDevice = null },
            confirmButton = {},
            title = { Text(s.sendTo(device?.info?.alias ?: "")) },
            text = {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(s.sourcePrompt)
                    Spacer(Modifier.height(12.dp))
                    // Each option hides the dialog but keeps pickedDevice, because onPicked needs
                    // it when the picker returns.
                    OutlinedButton(
                        onClick = {
                            showSourceDialog = false
                            mediaPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(s.fromGallery)
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = {
                            showSourceDialog = false
                            filePicker.launch(arrayOf("*/*"))
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(s.fromFiles)
                    }
                }
            }
        )
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
        AliasCard()
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(s.nearbyDevices, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Disabled while refreshing, so a second refresh cannot start before the first one's
            // callback clears the flag.
            IconButton(
                onClick = {
                    refreshing = true
                    discovery.refresh { refreshing = false }
                },
                enabled = !refreshing
            ) {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = s.refresh,
                    modifier = Modifier.graphicsLayer { rotationZ = if (refreshing) spinAngle else 0f }
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Pending shared files banner with a clear action
        if (shareUris.isNotEmpty()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(s.pendingFiles(shareUris.size), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    // Emptying the inbox hides this banner, and the device rows then get an empty
                    // shareUris list.
                    TextButton(onClick = { ShareInbox.uris = emptyList() }) { Text(s.cancel) }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Read fresh on every recomposition of this column.
        val devices = DeviceStore.getDevices()
        if (devices.isEmpty()) {
            Text(s.noDevices, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Capped at 176 dp, so longer lists scroll inside this area instead of pushing the records
        // section down.
        LazyColumn(modifier = Modifier.heightIn(max = 176.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Fingerprints act as the item keys; LazyColumn requires keys to be unique, so two
            // devices with the same fingerprint would fail.
            items(devices, key = { it.info.fingerprint }) { device ->
                DeviceItem(
                    device = device, shareUris = shareUris, context = context, scope = scope,
                    onPick = { pickedDevice = it },
                    onShowSource = { showSourceDialog = true },
                    strings = s
                )
            }
        }

        // The spacer and the records section appear only when at least one record exists.
        if (TransferStore.records.isNotEmpty()) { Spacer(Modifier.height(32.dp)); RecordsSection() }
    }
}

/** Editable alias of this device. */
@Composable
private fun AliasCard() {
    val s = AppStrings.current
    // Loaded from Settings once, when this card first enters composition; later edits stay local
    // until they are saved.
    var alias by remember { mutableStateOf(Settings.getAlias()) }
    var saved by remember { mutableStateOf(false) }
    var emptyError by remember { mutableStateOf(false) }
    // Drives the scale of the save icon, resting at 1.
    val iconScale = remember { Animatable(1f) }
    val saveOk = Color(0xFF66BB6A)
    val savedIconTint by animateColorAsState(
        targetValue = if (saved) saveOk else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(200),
        label = "aliasSaveTint"
    )

    // Pop the save icon once per save, then clear the saved state after 1.4s.
    if (saved) {
        // The effect enters composition when saved turns true and is cancelled when saved turns
        // false. Typing during the 1.4 s window therefore cancels it, and the next save restarts
        // it from the beginning. The sequence is a 120 ms grow to 1.35, a bouncy spring back to 1,
        // a 1400 ms wait, and then clearing saved.
        LaunchedEffect(Unit) {
            iconScale.animateTo(1.35f, tween(120))
            iconScale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
            delay(1400)
            saved = false
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
            Text(s.thisDevice, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = alias,
                onValueChange = {
                    alias = it
                    emptyError = false
                    saved = false
                },
                label = { Text(s.alias) },
                isError = emptyError,
                supportingText = when {
                    // The outer braces form the when branch; the inner braces are the composable
                    // lambda that supportingText expects. The error text takes priority over the
                    // saved text.
                    emptyError -> { { Text(s.aliasEmpty, color = MaterialTheme.colorScheme.error) } }
                    saved -> { { Text(s.saved, color = saveOk) } }
                    else -> null
                },
                trailingIcon = {
                    IconButton(onClick = {
                        val trimmed = alias.trim()
                        if (trimmed.isEmpty()) {
                            emptyError = true
                        } else {
                            Settings.setAlias(trimmed)
                            // Replaces the field's text with the trimmed value, so the field
                            // matches what was stored.
                            alias = trimmed
                            emptyError = false
                            saved = true
                        }
                    }) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                Icons.Filled.Done,
                                contentDescription = s.saved,
                                tint = savedIconTint,
                                modifier = Modifier.scale(iconScale.value)
                            )
                        }
                    }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
