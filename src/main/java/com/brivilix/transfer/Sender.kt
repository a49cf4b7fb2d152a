/*
 * Runs one outgoing transfer per send call on the caller's scope, on the IO dispatcher. The record
 * is added before any network work, so the screen shows it as WAITING. The coroutine describes
 * each URI, posts prepare-upload, and then streams each file the peer gave a token to upload in
 * fixed-length mode. The connection and sessionId locals are shared with the cancel lambda, which
 * the UI can call while the coroutine runs. Errors end up as the record's status through
 * TransferFailure codes or errorOf.
 */
package com.brivilix.transfer

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlin.concurrent.thread

/** Sends files to a peer: asks it with prepare-upload, then uploads each file it accepted. */
internal object Sender {
    /**
     * The path prefix shared with ReceiveServer, Discovery and the tests.
     */
    const val API = "/api/localsend/v2"
    /**
     * Unknown keys are ignored, so extra fields from peers don't break decoding.
     */
    val json = Json { ignoreUnknownKeys = true }

    fun send(context: Context, device: PeerDevice, uris: List<Uri>, scope: CoroutineScope) {
        val record = TransferRecord(sent = true, peer = device.info.alias)
        TransferStore.records.add(record)
        val base = "${device.info.protocol}://${device.ip}:${device.info.port}$API"
        var connection: HttpURLConnection? = null
        var sessionId: String? = null
        val job = scope.launch(Dispatchers.IO) {
            try {
                val resolver = context.contentResolver
                // Ids are list positions as strings ("0", "1", …), so the zip below pairs each
                // FileMeta with its URI by order.
                record.files = uris.mapIndexed { i, uri -> describe(resolver, uri, "$i") }
                val prepare = post("$base/prepare-upload", json.encodeToString(PrepareRequest(Settings.deviceInfo(), record.files.associateBy { it.id })))
                connection = prepare
                // 200 carries tokens, 403 is what ReceiveServer sends when the user rejects, and
                // 409 means the peer is in another session.
                val reply = when (prepare.responseCode) {
                    200 -> try {
                        json.decodeFromString<PrepareResponse>(prepare.inputStream.reader().readText())
                    } catch (e: Exception) {
                        throw TransferFailure(AppError.NEGOTIATION_FAILED)
                    }
                    // Returns from the coroutine with REJECTED and skips the DONE line.
                    403 -> return@launch run { record.status = TransferStatus.REJECTED }
                    409 -> throw TransferFailure(AppError.PEER_BUSY)
                    else -> throw TransferFailure(AppError.NEGOTIATION_FAILED)
                }
                sessionId = reply.sessionId
                for ((file, uri) in record.files.zip(uris)) {
                    // Files the peer gave no token are skipped here, and the check after the loop
                    // then fails the record with PEER_REJECTED_FILE.
                    val token = reply.files[file.id] ?: continue
                    val upload = open("$base/upload?sessionId=${reply.sessionId}&fileId=${file.id}&token=$token")
                    connection = upload
                    // Fixed-length mode streams without buffering and sends Content-Length equal
                    // to the declared size, which the server reads exactly.
                    upload.setFixedLengthStreamingMode(file.size)
                    val input = try {
                        resolver.openInputStream(uri)!!
                    } catch (e: Exception) {
                        throw TransferFailure(AppError.SOURCE_UNREADABLE)
                    }
                    input.use {
                        upload.outputStream.use { out ->
                            val buffer = ByteArray(64 * 1024)
                            var sent = 0L
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                // The source is longer than described, so sending stops before the
                                // declared length is exceeded.
                                if (sent + n > file.size) throw TransferFailure(AppError.PROTOCOL_MISMATCH)
                                // Checked for each chunk, so job.cancel stops the loop with
                                // CancellationException, which becomes CANCELED.
                                ensureActive()
                                out.write(buffer, 0, n)
                                sent += n
                                record.progress(n.toLong())
                            }
                            // The source is shorter than described.
                            if (sent != file.size) throw TransferFailure(AppError.PROTOCOL_MISMATCH)
                        }
                    }
                    // Reading responseCode after the body is closed waits for the server's verdict
                    // on this file.
                    when (upload.responseCode) {
                        200 -> {}
                        403 -> throw TransferFailure(AppError.PEER_REJECTED_FILE)
                        409 -> throw TransferFailure(AppError.SESSION_CONFLICT)
                        else -> throw TransferFailure(AppError.UNKNOWN)
                    }
                }
                if (record.files.any { it.id !in reply.files }) throw TransferFailure(AppError.PEER_REJECTED_FILE)
                record.status = TransferStatus.DONE
            } catch (e: Throwable) {
                if (e is CancellationException) record.status = TransferStatus.CANCELED else record.fail(errorOf(e))
            }
        }
        // Cancel marks the record, cancels the job, and on a new thread disconnects the open
        // connection, which unblocks a write or read that ensureActive can't reach. It then tells
        // the peer to end the session. Network calls need the thread because the UI calls this on
        // the main thread.
        record.cancel = {
            record.status = TransferStatus.CANCELED
            job.cancel()
            thread {
                connection?.disconnect()
                sessionId?.let { runCatching { post("$base/cancel?sessionId=$it", "").responseCode } }
            }
        }
    }

    /** Name, size and type of a picked or shared file, as its content provider tells them. */
    private fun describe(resolver: ContentResolver, uri: Uri, id: String): FileMeta {
        // A query that throws or returns null gives SOURCE_UNREADABLE.
        val cursor = try {
            resolver.query(uri, null, null, null)
        } catch (e: Exception) {
            null
        } ?: throw TransferFailure(AppError.SOURCE_UNREADABLE)
        return cursor.use {
            if (!it.moveToFirst()) throw TransferFailure(AppError.SOURCE_UNREADABLE)
            val size = it.getColumnIndex(OpenableColumns.SIZE)
            // A size is required, because it sets the fixed-length body and the progress total.
            if (size < 0 || it.isNull(size)) throw TransferFailure(AppError.FILE_SIZE_UNAVAILABLE)
            val name = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            FileMeta(
                id,
                (if (name >= 0) it.getString(name) else null) ?: uri.lastPathSegment ?: id,
                it.getLong(size),
                resolver.getType(uri) ?: "application/octet-stream"
            )
        }
    }

    /**
     * ConnectException, SocketTimeoutException and UnknownHostException are all IOExceptions, so
     * they must come before the general IOException case.
     */
    private fun errorOf(e: Throwable) = when (e) {
        is TransferFailure -> e.error
        is ConnectException -> AppError.CONNECT_FAILED
        is SocketTimeoutException -> AppError.TIMEOUT
        is UnknownHostException -> AppError.HOST_NOT_FOUND
        is IOException -> AppError.CONNECTION_INTERRUPTED
        else -> AppError.UNKNOWN
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        connectTimeout = 5000
        // The prepare reply waits for the peer's user, so an answer that takes more than 60
        // seconds fails as TIMEOUT.
        readTimeout = 60000
        setRequestProperty("Content-Type", "application/json")
    }

    /**
     * The body is written here, and callers read responseCode or the input stream to finish the
     * exchange.
     */
    fun post(url: String, body: String) = open(url).apply { outputStream.use { it.write(body.toByteArray()) } }
}
