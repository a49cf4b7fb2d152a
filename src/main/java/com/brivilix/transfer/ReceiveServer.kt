/*
 * Serves peers over HTTP on Discovery.PORT and allows one incoming session at a time. The
 * prepare-upload request thread blocks until the user answers. Acceptance then makes a Session
 * with a random id, one random token per file, and a TransferRecord. Each upload must name that
 * session, a known fileId and its token, and save streams the body to storage. busy and session
 * change under this object's monitor. end clears them only for the session that is still current,
 * so a late finish of an old session can't free a newer one.
 */
package com.brivilix.transfer

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import fi.iki.elonen.NanoHTTPD
import kotlinx.serialization.encodeToString
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

/** The HTTP server that peers reach: device info, register, and receiving the files the user accepts. */
internal class ReceiveServer(private val context: Context) : NanoHTTPD(Discovery.PORT) {
    /**
     * files maps fileId to meta as the peer sent it, tokens maps fileId to token, dir is the
     * chosen tree or null for the Download/Zbox folder, and received holds the finished fileIds.
     */
    private class Session(val id: String, val files: Map<String, FileMeta>, val tokens: Map<String, String>, val dir: Uri?, val record: TransferRecord) {
        val received = mutableSetOf<String>()
    }

    /**
     * Set from prepare until end. It also covers the wait for the user, while session is still
     * null; it is only touched inside synchronized(this).
     */
    private var busy = false
    /**
     * Volatile because upload and the save loop read it on other request threads without the lock.
     */
    @Volatile private var session: Session? = null

    /**
     * The API prefix is removed before matching, so Sender.API + "/info" becomes "/info"; a path
     * without the prefix is matched as it stands.
     */
    override fun serve(s: IHTTPSession): Response = when (s.uri.removePrefix(Sender.API)) {
        "/info" -> reply(Response.Status.OK, Settings.deviceInfo())
        "/register" -> {
            // The caller is stored under the address the request came from, and it gets this
            // device's info back, which is what Discovery.hear sends for.
            DeviceStore.upsert(Sender.json.decodeFromString<DeviceInfo>(body(s)), s.remoteIpAddress)
            reply(Response.Status.OK, Settings.deviceInfo())
        }
        "/prepare-upload" -> prepare(Sender.json.decodeFromString<PrepareRequest>(body(s)))
        // A refused upload leaves its body unread, so that connection can't carry another request.
        "/upload" -> upload(s).apply { closeConnection(status != Response.Status.OK) }
        "/cancel" -> {
            // The cancel applies only when the id matches the current session; the reply is 200
            // either way.
            session?.takeIf { it.id == s.parms["sessionId"] }?.record?.cancel?.invoke()
            reply(Response.Status.OK, null)
        }
        else -> reply(Response.Status.NOT_FOUND, ErrorMessage("not found"))
    }

    private fun prepare(request: PrepareRequest): Response {
        synchronized(this) {
            // A second prepare while busy gets 409, which Sender turns into PEER_BUSY.
            if (busy) return reply(Response.Status.CONFLICT, ErrorMessage("blocked by another session"))
            busy = true
        }
        val pending = PendingSession(UUID.randomUUID().toString(), request.info.alias, request.files.values.toList())
        IncomingState.pending = pending
        // get() blocks this server worker thread, with no timeout, until the dialog completes
        // answer.
        if (!pending.answer.get()) {
            // A rejection frees busy, so the next request can be shown.
            synchronized(this) { busy = false }
            return reply(Response.Status.FORBIDDEN, ErrorMessage("rejected"))
        }
        val dir = pending.dirUri
        // With a tree, this is the document URI of the tree's root; without one, it is
        // Download/Zbox on the external storage documents provider, the same folder save writes
        // to. The records list opens it.
        val folder = dir?.let { DocumentsContract.buildDocumentUri(it.authority, DocumentsContract.getTreeDocumentId(it)) }
            ?: DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/Zbox")
        val record = TransferRecord(sent = false, peer = request.info.alias, pending.files, folder)
        // Every offered fileId gets a token, so all files are accepted.
        val tokens = request.files.keys.associateWith { UUID.randomUUID().toString() }
        val started = Session(pending.sessionId, request.files, tokens, dir, record)
        // Canceling ends the session at once; save's loop then sees session change and stops
        // writing.
        record.cancel = {
            record.status = TransferStatus.CANCELED
            end(started)
        }
        session = started
        TransferStore.records.add(record)
        return reply(Response.Status.OK, PrepareResponse(started.id, tokens))
    }

    private fun upload(s: IHTTPSession): Response {
        val current = session
        // file is null when there is no session, the session id differs, or the fileId is unknown;
        // a non-null file also means current is non-null for the token check.
        val file = current?.takeIf { it.id == s.parms["sessionId"] }?.files?.get(s.parms["fileId"])
        if (file == null || current.tokens[file.id] != s.parms["token"]) return reply(Response.Status.FORBIDDEN, ErrorMessage("invalid token"))
        return try {
            // Content-Length is used when present; otherwise the declared size is used.
            save(current, file, s.inputStream, s.headers["content-length"]?.toLongOrNull() ?: file.size)
            current.received += file.id
            // received is a set, so sending the same file twice counts once; three files need
            // three distinct ids before DONE.
            if (current.received.size == current.files.size) {
                current.record.status = TransferStatus.DONE
                end(current)
            }
            reply(Response.Status.OK, null)
        } catch (e: Exception) {
            // Storage errors often arrive as plain IOExceptions, so their text is searched for the
            // errno names.
            val error = when {
                e is TransferFailure -> e.error
                e is SecurityException || "EACCES" in "$e" || "Permission denied" in "$e" -> AppError.NO_PERMISSION
                "ENOSPC" in "$e" || "No space" in "$e" -> AppError.NO_SPACE
                else -> AppError.UNKNOWN
            }
            // After a cancel, save throws INCOMPLETE_BODY, but fail keeps the CANCELED status.
            current.record.fail(error)
            end(current)
            // The error name goes back as JSON, and serve closes this connection because the
            // status is not OK.
            reply(Response.Status.INTERNAL_ERROR, ErrorMessage(error.name))
        }
    }

    /** Writes the body as it arrives into the session's folder, checking its length and hash. */
    private fun save(current: Session, file: FileMeta, input: InputStream, length: Long) {
        val resolver = context.contentResolver
        // With a tree, a new document is made in the tree's root. Without one, the file goes into
        // public Downloads/Zbox, and a file with the same name there is overwritten.
        val out = current.dir?.let {
            val parent = DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it))
            resolver.openOutputStream(DocumentsContract.createDocument(resolver, parent, file.fileType, file.fileName)!!)!!
        } ?: @Suppress("DEPRECATION") FileOutputStream(
            File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zbox").apply { mkdirs() }, file.fileName)
        )
        val digest = MessageDigest.getInstance("SHA-256")
        out.use {
            val buffer = ByteArray(64 * 1024)
            // At most the declared size is read. With length 100 and size 80, 80 bytes are read;
            // with length 50 and size 80, 50 bytes are read and the check below throws.
            var left = minOf(length, file.size)
            while (left > 0) {
                // A read error ends the loop like end of stream, so it is reported as an
                // incomplete body.
                val n = try {
                    input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                } catch (e: IOException) {
                    -1
                }
                // The loop stops as soon as this session is no longer current, for example after a
                // cancel.
                if (n < 0 || session !== current) break
                out.write(buffer, 0, n)
                digest.update(buffer, 0, n)
                left -= n
                current.record.progress(n.toLong())
            }
            // The throw happens inside use, so the stream is closed first; the partial file stays.
            if (left > 0 || length < file.size) throw TransferFailure(AppError.INCOMPLETE_BODY)
        }
        // Lowercase hex, compared against the peer's hash without regard to case.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        if (file.sha256 != null && !file.sha256.equals(hash, ignoreCase = true)) throw TransferFailure(AppError.HASH_MISMATCH)
    }

    /**
     * The identity check makes ending a stale session a no-op.
     */
    private fun end(ended: Session) = synchronized(this) {
        if (session === ended) {
            session = null
            busy = false
        }
    }

    private fun body(s: IHTTPSession): String {
        // The body is read exactly by Content-Length; with no header, the body is empty.
        val bytes = ByteArray(s.headers["content-length"]?.toInt() ?: 0)
        DataInputStream(s.inputStream).readFully(bytes)
        return String(bytes)
    }

    /**
     * A null body becomes an empty string, still labeled JSON.
     */
    private inline fun <reified T> reply(status: Response.Status, body: T) =
        newFixedLengthResponse(status, "application/json", body?.let { Sender.json.encodeToString(it) } ?: "")
}
