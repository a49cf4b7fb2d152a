/*
 * Shows a confirmation dialog for the incoming transfer held in IncomingState.pending, with the
 * sender, the file count and total size, and the file list, then lets the user accept into a
 * folder or reject. The pending object's dirUri is the shared state: it is seeded from Settings
 * when a session opens, replaced by the folder picker, and handed to onAccept on confirm.
 * Dismissing the dialog counts as a rejection.
 */
package com.brivilix.transfer.ui

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.brivilix.transfer.AppStrings
import com.brivilix.transfer.IncomingState
import com.brivilix.transfer.Settings

@Composable
fun ReceiveDialogHost() {
    // With no pending transfer the host returns without drawing anything.
    val pending = IncomingState.pending ?: return
    val strings = AppStrings.current
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current

    // The per-session save folder defaults to the user's saved root. Seed
    // it when the dialog opens; the picker below overrides it.
    LaunchedEffect(pending.sessionId) {
        // Because the effect is keyed on sessionId, it runs once per session, and the null check
        // keeps a folder already picked for this session from being replaced by the saved root.
        if (pending.dirUri == null) {
            Settings.saveTreeUri?.let { pending.dirUri = Uri.parse(it) }
        }
    }

    // OpenDocumentTree yields null when the user cancels, which leaves the current folder
    // unchanged.
    val dirPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // A persistable grant survives restarts, and this call throws SecurityException when
            // the provider offered no persistable grant.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Only a lasting grant makes the pick the default root for later sessions.
            Settings.saveTreeUri = uri.toString()
        } catch (_: Exception) {
            // Non-fatal: the folder is still used for this session.
        }
        // The folder is assigned even if the grant failed, so the choice still holds for this
        // session.
        pending.dirUri = uri
    }

    AlertDialog(
        onDismissRequest = { pending.onReject() },
        confirmButton = {
            TextButton(onClick = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                pending.onAccept(pending.dirUri)
            }) { Text(strings.accept) }
        },
        dismissButton = {
            TextButton(onClick = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                pending.onReject()
            }) { Text(strings.reject) }
        },
        title = { Text(strings.receiveFiles) },
        text = {
            Column {
                Text(strings.fromAlias(pending.fromAlias), style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(8.dp))
                // The total comes from pending.totalSize and is not summed from the listed rows.
                Text(
                    strings.fileCountSummary(pending.files.size, fmtSize(pending.totalSize)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
                // The height cap makes a long file list scroll inside the dialog instead of
                // growing it.
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    // Rows are keyed by file id, and LazyColumn throws on duplicate keys, so the
                    // ids must be unique within a session.
                    items(pending.files, key = { it.id }) { f -> FileRow(f, strings) }
                }
                Spacer(Modifier.height(12.dp))
                // Changes where this session's files are saved.
                OutlinedButton(
                    onClick = { dirPicker.launch(defaultTreeUri()) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(pending.dirUri?.let { strings.saveTo(dirName(it)) } ?: strings.saveToDefault) }
            }
        }
    )
}

/**
 * The returned URI is only the picker's initial location, and the saved root takes priority over
 * the fixed path.
 */
private fun defaultTreeUri(): Uri =
    Settings.saveTreeUri?.let(Uri::parse)
        // Starting point for the folder picker when nothing is saved yet.
        ?: DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:Download/Zbox")

/**
 * For a last segment of "primary:Download" this gives "Download", a segment without a colon comes
 * back whole, and a null segment falls back to the full URI string.
 */
private fun dirName(uri: Uri): String =
    uri.lastPathSegment?.substringAfter(':') ?: uri.toString()
