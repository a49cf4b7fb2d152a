/*
 * Base for the app's Robolectric tests. Rule order 0 sets up prefs and the documents provider and
 * clears shared state before rule 1 launches MainActivity, so Discovery reads the loopback group
 * and the stores start empty. The helpers call the app's own server over HTTP as a peer would.
 * Peer is a second server on a free loopback port that records each request, so tests can check
 * what the app sent. Each test gets a new Peer, stopped afterwards.
 */
package com.brivilix.transfer

import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivilix.transfer.stubs.LocalDocumentsProvider
import fi.iki.elonen.NanoHTTPD
import kotlinx.serialization.encodeToString
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.io.DataInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/** Starts MainActivity with discovery on loopback and the stand-in documents provider registered. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    val context: Context = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            // commit writes synchronously, before the activity and its Discovery read the group.
            prefs().edit().putString("multicastGroup", "127.0.0.1").commit()
            // Registers LocalDocumentsProvider under DOCS, so document() URIs resolve through the
            // ContentResolver.
            Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(ProviderInfo().apply {
                authority = DOCS
                exported = true
                grantUriPermissions = true
                readPermission = "android.permission.MANAGE_DOCUMENTS"
                writePermission = "android.permission.MANAGE_DOCUMENTS"
            })
            // These objects outlive a single test in the process, so each test starts them empty.
            DeviceStore.clear()
            TransferStore.records.clear()
            IncomingState.pending = null
            ShareInbox.uris = emptyList()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    internal val s get() = AppStrings.current
    /**
     * Peer starts listening in its init, once per test instance.
     */
    val peer = Peer()

    @After
    fun stopPeer() = peer.stop()

    fun prefs() = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Polls the condition for up to 10 seconds.
     */
    fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** A document of the stand-in provider holding `content`. */
    fun document(name: String, content: String): Uri {
        // The text goes to filesDir/documents/<name>, and the URI uses DOCS with the name as the
        // document id.
        File(context.filesDir, "documents/$name").apply { parentFile!!.mkdirs() }.writeText(content)
        return DocumentsContract.buildDocumentUri(DOCS, name)
    }

    /** Asks the app's server to take `files`, accepts in the dialog, and gives the reply. */
    fun acceptIncoming(files: List<FileMeta>): PrepareResponse {
        // Runs on another thread because the server blocks the request until the dialog is
        // answered.
        val reply = prepareAsync(files)
        until { IncomingState.pending != null }
        click(s.accept)
        // get() waits for the server's reply, which comes only after the accept click.
        return Sender.json.decodeFromString(reply.get().second)
    }

    fun prepareAsync(files: List<FileMeta>) = CompletableFuture.supplyAsync {
        http("/prepare-upload", Sender.json.encodeToString(PrepareRequest(DeviceInfo("Laptop", fingerprint = "laptop"), files.associateBy { it.id })))
    }

    /** POSTs to the app's own server, as a peer would. */
    fun http(path: String, body: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:${Discovery.PORT}${Sender.API}$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        // HttpURLConnection throws from inputStream on error statuses, so the error stream is read
        // for codes of 400 and up.
        return c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.reader()?.readText() ?: "")
    }

    /** A peer on 127.0.0.1 that keeps each request and answers prepare-upload with `answer`. */
    class Peer : NanoHTTPD("127.0.0.1", 0) {
        val requests = CopyOnWriteArrayList<Pair<String, String>>()
        /**
         * By default the session is "s1" and each token is "t" plus the fileId, so file "0" gets
         * "t0".
         */
        var answer: (PrepareRequest) -> Response = { r -> ok(PrepareResponse("s1", r.files.keys.associateWith { "t$it" })) }
        /**
         * When set, uploads wait on the latch before answering, so tests can observe or cancel a
         * transfer mid-upload.
         */
        var holdUploads: CountDownLatch? = null

        init {
            start()
        }

        val device get() = PeerDevice(DeviceInfo("Peer", fingerprint = "peer", port = listeningPort), "127.0.0.1")

        fun ok(reply: PrepareResponse): Response = newFixedLengthResponse(Sender.json.encodeToString(reply))

        fun status(code: Response.Status): Response = newFixedLengthResponse(code, "application/json", "{}")

        override fun serve(session: IHTTPSession): Response {
            // The body is read fully by Content-Length and stored with the URI and query, as in
            // "…/upload?sessionId=s1&fileId=0&token=t0".
            val body = ByteArray(session.headers["content-length"]?.toInt() ?: 0).also { DataInputStream(session.inputStream).readFully(it) }
            requests += "${session.uri}?${session.queryParameterString}" to String(body)
            if (session.uri.endsWith("/upload")) holdUploads?.await()
            // Every request other than prepare-upload gets an empty 200 reply.
            return if (session.uri.endsWith("/prepare-upload")) answer(Sender.json.decodeFromString(String(body))) else newFixedLengthResponse("")
        }
    }

    companion object {
        const val DOCS = "com.brivilix.transfer.test.documents"
    }
}
