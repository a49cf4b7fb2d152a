/*
 * Builds the transfer tab's pieces: device cards, record cards, file lines and size text. A device
 * tap reads the shared URIs it is given: if files were shared into the app, they are sent at once
 * and the inbox is emptied; otherwise the caller learns the picked device and is asked to choose a
 * file source. Record cards read TransferStore's state directly, so each one redraws as progress,
 * status or error changes.
 */
package com.brivilix.transfer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brivilix.transfer.AppStrings
import com.brivilix.transfer.FileMeta
import com.brivilix.transfer.PeerDevice
import com.brivilix.transfer.Sender
import com.brivilix.transfer.ShareInbox
import com.brivilix.transfer.TransferStatus
import com.brivilix.transfer.TransferStore
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/** A nearby device; tapping it sends the shared files at once, or asks where the files come from. */
@Composable
internal fun DeviceItem(
    device: PeerDevice,
    shareUris: List<Uri>,
    context: Context,
    scope: CoroutineScope,
    onPick: (PeerDevice) -> Unit,
    onShowSource: () -> Unit,
    strings: AppStrings
) {
    Card(
        onClick = {
            if (shareUris.isNotEmpty()) {
                // The send runs on the caller's scope, and the inbox is emptied so the next tap
                // asks for files.
                Sender.send(context, device, shareUris, scope)
                ShareInbox.uris = emptyList()
            } else {
                // The device is reported before the source prompt, so it is known when files are
                // chosen.
                onPick(device)
                onShowSource()
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(device.info.alias, style = MaterialTheme.typography.titleSmall)
            Text(strings.deviceType(device.info.deviceType), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Every transfer, newest first, with its progress, result and actions. */
@Composable
internal fun RecordsSection() {
    val s = AppStrings.current
    val context = LocalContext.current
    Text(s.transferRecords, style = MaterialTheme.typography.titleMedium)
    // asReversed is a view, so the newest record, added last, shows first.
    TransferStore.records.asReversed().forEach { r ->
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Row {
                    Text(if (r.sent) s.sent else s.received, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.padding(4.dp))
                    Text(if (r.sent) s.toAlias(r.peer) else s.fromPeer(r.peer))
                }
                val first = r.files.firstOrNull()
                if (first != null) {
                    // One file shows its name and size; several files show the first name and the
                    // count.
                    Text(if (r.files.size == 1) s.fileWithSize(first.fileName, fmtSize(first.size)) else s.multiFiles(first.fileName, r.files.size))
                }
                Text(s.status(r.status))
                if (r.status == TransferStatus.TRANSFERRING) {
                    // The zero-total guard keeps the bar at 0; 512 KB done of 2 MB shows 0.25.
                    LinearProgressIndicator(progress = { if (r.total > 0) r.done.toFloat() / r.total else 0f }, modifier = Modifier.fillMaxWidth())
                    Text(s.remaining(r.remainingSeconds))
                }
                r.error?.let { Text(s.error(it), color = MaterialTheme.colorScheme.error) }
                // Cancel is offered only while the transfer is still running.
                if (r.status == TransferStatus.WAITING || r.status == TransferStatus.TRANSFERRING) {
                    TextButton(onClick = r.cancel) { Text(s.cancelTransfer) }
                }
                // Only finished incoming transfers offer their folder, r.dir from ReceiveServer;
                // runCatching swallows the failure when no app can open it.
                if (!r.sent && r.status == TransferStatus.DONE) {
                    TextButton(onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(r.dir, DocumentsContract.Document.MIME_TYPE_DIR)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            )
                        }
                    }) { Text(s.openContainingFolder) }
                }
            }
        }
    }
}

/** One offered file with its size. */
@Composable
internal fun FileRow(f: FileMeta, strings: AppStrings) {
    // A negative size shows the unknown-size text.
    Text(strings.fileWithSize(f.fileName, if (f.size >= 0) fmtSize(f.size) else strings.unknownSize))
}

/** Bytes for people: B below 1 KB, then KB, MB or GB with one decimal. */
internal fun fmtSize(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var unit = 0
    // 1536 becomes 1.5 KB and 1023 stays "1023 B"; units stop at GB, so 2 TiB shows as "2048.0
    // GB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Locale.ROOT keeps the decimal point as "." in every locale.
    return if (unit == 0) "$bytes B" else String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}
