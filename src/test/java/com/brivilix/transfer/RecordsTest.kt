/*
 * Checks the transfer history for both directions: a received session shows its sender and files
 * and can open its folder. A sent one can be canceled mid-upload, or fails against a peer that has
 * stopped. Each record shows up before any data moves, and its status line follows the session to
 * its end.
 */
package com.brivilix.transfer

import android.content.Intent
import android.provider.DocumentsContract
import com.brivilix.transfer.ui.fmtSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

class RecordsTest : AppTest() {
    @Test
    fun receivedRecordShowsItsFilesAndOpensItsFolder() {
        val reply = acceptIncoming(listOf(FileMeta("1", "a.txt", 5, "text/plain"), FileMeta("2", "b.txt", 3, "text/plain")))
        // The record is visible before any upload, and its summary names the first file plus a
        // count.
        until { shows(s.received) && shows(s.fromPeer("Laptop")) && shows(s.multiFiles("a.txt", 2)) }
        for ((id, body) in listOf("1" to "hello", "2" to "abc")) http("/upload?sessionId=${reply.sessionId}&fileId=$id&token=${reply.files[id]}", body)
        until { shows(s.status(TransferStatus.DONE)) }
        click(s.openContainingFolder)
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The open-folder intent points at the external storage documents provider's id for
        // Download/Zbox, the default save folder.
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/Zbox"), view.data)
    }

    @Test
    fun runningSendIsCanceledAndAFailedOneShowsItsError() {
        // The latch is handed to the peer so the upload stays in TRANSFERRING until countDown
        // below, which lets cancel land mid-transfer.
        val held = CountDownLatch(1).also { peer.holdUploads = it }
        val file = listOf(document("a.txt", "hello"))
        Sender.send(context, peer.device, file, CoroutineScope(Dispatchers.IO))
        until { shows(s.status(TransferStatus.TRANSFERRING)) && shows(s.remaining(0)) }
        click(s.cancelTransfer)
        until { shows(s.status(TransferStatus.CANCELED)) }
        // Canceling also notifies the peer, using the session id s1 that the peer issued.
        until { peer.requests.any { it.first == "${Sender.API}/cancel?sessionId=s1" } }
        held.countDown()
        // The device is kept before stop, so the second send targets an address where nothing
        // listens.
        val gone = peer.device
        peer.stop()
        Sender.send(context, gone, file, CoroutineScope(Dispatchers.IO))
        until { shows(s.error(AppError.CONNECT_FAILED)) }
        assertTrue(shows(s.sent) && shows(s.toAlias("Peer")) && shows(s.fileWithSize("a.txt", fmtSize(5))) && shows(s.status(TransferStatus.FAILED)))
    }
}
