/*
 * Covers sending to the fake peer in three ways. Files picked in the document chooser after
 * tapping a device are sent to it. Files shared into the app wait in a banner until a device is
 * tapped. Each way a send can end early is checked too. The peer records every request as a path
 * and body pair, so the tests decode the prepare request, compare upload bodies in order and wait
 * on TransferStore records for the end state.
 */
package com.brivilix.transfer

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import fi.iki.elonen.NanoHTTPD.Response.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SendTest : AppTest() {
    /**
     * Upload bodies in arrival order, which is the file contents the peer received.
     */
    private fun uploads() = peer.requests.filter { it.first.startsWith("${Sender.API}/upload") }.map { it.second }

    @Test
    fun pickedFilesGoToTheTappedDevice() {
        // Putting the peer straight into DeviceStore at loopback skips discovery, so it is listed
        // and can be tapped.
        DeviceStore.upsert(peer.device.info, "127.0.0.1")
        click("Peer")
        click(s.fromFiles)
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // Two documents in one ClipData, the shape of a multiple-selection picker result; the
        // prepare request must then list their sizes, 5 and 11.
        val picked = ClipData.newRawUri(null, document("a.txt", "hello")).apply { addItem(ClipData.Item(document("b.bin", "second file"))) }
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked }) }
        until { TransferStore.records.singleOrNull()?.status == TransferStatus.DONE }
        val request = Sender.json.decodeFromString<PrepareRequest>(peer.requests.first().second)
        // Files appear in the prepare request in pick order.
        assertEquals(listOf("a.txt" to 5L, "b.bin" to 11L), request.files.values.map { it.fileName to it.size })
        assertEquals(listOf("hello", "second file"), uploads())
        until { shows(s.status(TransferStatus.DONE)) }
        assertTrue(shows(s.sent) && shows(s.toAlias("Peer")) && shows(s.multiFiles("a.txt", 2)))
    }

    @Test
    fun sharedFilesWaitInTheBannerAndGoOnTap() {
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
            Intent.EXTRA_STREAM, arrayListOf(document("a.txt", "one"), document("b.txt", "two"))
        )
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Delivers the share as a new intent to the running activity, as when sharing into an app
        // that is already open.
        compose.runOnUiThread { instrumentation.callActivityOnNewIntent(compose.activity, share) }
        until { shows(s.pendingFiles(2)) }
        // Canceling the banner drops the pending files; sharing again brings them back.
        click(s.cancel)
        until { !shows(s.pendingFiles(2)) }
        compose.runOnUiThread { instrumentation.callActivityOnNewIntent(compose.activity, share) }
        until { shows(s.pendingFiles(2)) }
        DeviceStore.upsert(peer.device.info, "127.0.0.1")
        click("Peer")
        // With files pending, tapping a device sends them at once instead of asking where to take
        // files from, and the share inbox is emptied afterwards.
        assertFalse(shows(s.sourcePrompt))
        until { TransferStore.records.singleOrNull()?.status == TransferStatus.DONE }
        assertEquals(listOf("one", "two"), uploads())
        assertTrue(ShareInbox.uris.isEmpty())
    }

    @Test
    fun failuresEndTheRecordWithTheirError() {
        val file = listOf(document("a.txt", "hello"))
        // Starts one send and returns its record once it has left WAITING and TRANSFERRING;
        // reading records.last() right after send relies on the record existing before send
        // returns.
        fun send(uris: List<Uri> = file, device: PeerDevice = peer.device): TransferRecord {
            Sender.send(context, device, uris, CoroutineScope(Dispatchers.IO))
            val record = TransferStore.records.last()
            until { record.status != TransferStatus.WAITING && record.status != TransferStatus.TRANSFERRING }
            return record
        }
        // Each peer.answer replaces the peer's prepare reply: 403 ends as REJECTED, 409 as
        // PEER_BUSY, and a 200 with no file tokens as PEER_REJECTED_FILE.
        peer.answer = { peer.status(Status.FORBIDDEN) }
        assertEquals(TransferStatus.REJECTED, send().status)
        peer.answer = { peer.status(Status.CONFLICT) }
        assertEquals(AppError.PEER_BUSY, send().error)
        peer.answer = { peer.ok(PrepareResponse("s1", emptyMap())) }
        assertEquals(AppError.PEER_REJECTED_FILE, send().error)
        // A content URI that no provider serves fails as SOURCE_UNREADABLE.
        assertEquals(AppError.SOURCE_UNREADABLE, send(listOf(Uri.parse("content://nowhere/x"))).error)
        val gone = peer.device
        peer.stop()
        assertEquals(AppError.CONNECT_FAILED, send(device = gone).error)
        // None of the failing sends got as far as an upload.
        assertTrue(uploads().isEmpty())
    }
}
