/*
 * Exercises receiving: prepareAsync posts a transfer request whose HTTP answer only arrives after
 * the user acts on the prompt, so each test waits for the prompt, clicks, then reads the answer's
 * code and body. Uploads then go to /upload with the session id, the file id and the per-file
 * token from the PrepareResponse. Results are read back from the saved files and from
 * TransferStore records.
 */
package com.brivilix.transfer

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import com.brivilix.transfer.ui.fmtSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ReceiveTest : AppTest() {
    /**
     * Two files totalling 8 bytes; each upload body below must be exactly the declared size (hello
     * 5, abc 3), since a shorter body ends the session with INCOMPLETE_BODY.
     */
    private val files = listOf(FileMeta("1", "a.txt", 5, "text/plain"), FileMeta("2", "b.txt", 3, "text/plain"))

    /**
     * The token defaults to the one the receiver issued for this file id, and getValue throws if
     * that id was not accepted; only the HTTP status code is returned.
     */
    private fun upload(reply: PrepareResponse, id: String, body: String, token: String = reply.files.getValue(id)) =
        http("/upload?sessionId=${reply.sessionId}&fileId=$id&token=$token", body).first

    @Test
    fun acceptedFilesAreSavedWholeInDownloadZbox() {
        val answer = prepareAsync(files)
        until { shows(s.fromAlias("Laptop")) }
        // fmtSize(8) is the 5 + 3 byte total of both files.
        assertTrue(shows(s.fileCountSummary(2, fmtSize(8))) && shows(s.fileWithSize("a.txt", "5 B")) && shows(s.saveToDefault))
        click(s.accept)
        // get() blocks until the prepare request completes, which happens only after accept.
        val reply = Sender.json.decodeFromString<PrepareResponse>(answer.get().second)
        assertEquals(200, upload(reply, "1", "hello"))
        assertEquals(200, upload(reply, "2", "abc"))
        // With no folder picked, files land in a Zbox folder under the public Downloads directory.
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zbox")
        assertEquals("hello", File(dir, "a.txt").readText())
        assertEquals("abc", File(dir, "b.txt").readText())
        assertEquals(TransferStatus.DONE, TransferStore.records.single().status)
    }

    @Test
    fun declineAnswers403AndAnotherRequestMeanwhile409() {
        val first = prepareAsync(files)
        until { IncomingState.pending != null }
        // While the first request waits for a decision, a second prepare is answered 409 at once.
        assertEquals(409, prepareAsync(files).get().first)
        click(s.reject)
        assertEquals(403, first.get().first)
        until { !shows(s.receiveFiles) }
    }

    @Test
    fun pickedFolderTakesThisAndLaterSessions() {
        // The folder has to exist under files/documents, because the documents provider the tests
        // use maps document ids to paths there.
        File(context.filesDir, "documents/picked").mkdirs()
        val tree = DocumentsContract.buildTreeDocumentUri(DOCS, "picked")
        val answer = prepareAsync(files.take(1))
        until { IncomingState.pending != null }
        click(s.saveToDefault)
        // The folder picker was started for a result; handing back the tree URI acts as the user
        // choosing the picked folder.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree)) }
        until { shows(s.saveTo("picked")) }
        click(s.accept)
        assertEquals(200, upload(Sender.json.decodeFromString(answer.get().second), "1", "hello"))
        assertEquals("hello", File(context.filesDir, "documents/picked/a.txt").readText())
        // The choice is kept in Settings.saveTreeUri, so the next session's prompt offers the same
        // folder.
        assertEquals(tree.toString(), Settings.saveTreeUri)
        val later = prepareAsync(files)
        until { shows(s.saveTo("picked")) }
        click(s.reject)
        assertEquals(403, later.get().first)
    }

    @Test
    fun uploadErrorsEndTheSession() {
        // A sha256 of 00 can never equal a real digest, so even a correctly tokened, full upload
        // ends with HASH_MISMATCH; before that, a wrong token is refused with 403.
        val hashed = acceptIncoming(listOf(FileMeta("1", "a.txt", 5, "text/plain", sha256 = "00")))
        assertEquals(403, upload(hashed, "1", "hello", token = "wrong"))
        upload(hashed, "1", "hello")
        assertEquals(AppError.HASH_MISMATCH, TransferStore.records.last().error)
        // Three bytes sent for a file declared as five.
        upload(acceptIncoming(files), "1", "hel")
        assertEquals(AppError.INCOMPLETE_BODY, TransferStore.records.last().error)
        // Canceling through /cancel with the session id marks that session's record CANCELED.
        http("/cancel?sessionId=${acceptIncoming(files).sessionId}", "")
        assertEquals(TransferStatus.CANCELED, TransferStore.records.last().status)
    }
}
