/*
 * Holds transfer records as Compose state, so the records list redraws while sender and server
 * threads update them. A record starts WAITING, moves to TRANSFERRING on its first progress call,
 * and its owner sets the end state: DONE, FAILED, REJECTED or CANCELED.
 */
package com.brivilix.transfer

import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One transfer, sent or received; the screen follows its state as it changes. */
internal class TransferRecord(val sent: Boolean, val peer: String, files: List<FileMeta> = emptyList(), val dir: Uri? = null) {
    var files by mutableStateOf(files)
    var status by mutableStateOf(TransferStatus.WAITING)
    var done by mutableLongStateOf(0L)
    var remainingSeconds by mutableLongStateOf(0L)
    var error by mutableStateOf<AppError?>(null)
    /**
     * Does nothing until Sender or ReceiveServer assigns the real cancel after creating the
     * record.
     */
    var cancel: () -> Unit = {}
    val total get() = files.sumOf { it.size }
    private var startedAt = 0L

    /** Counts bytes moved; the remaining time follows the rate since the first byte. */
    fun progress(bytes: Long) {
        if (status == TransferStatus.WAITING) {
            status = TransferStatus.TRANSFERRING
            startedAt = SystemClock.elapsedRealtime()
        }
        done += bytes
        // Remaining time is the bytes left times the elapsed time per byte. With total 1000, done
        // 250 and 4000 ms elapsed, that is 750 × 4000 / 250 / 1000 = 12 seconds.
        remainingSeconds = (total - done) * (SystemClock.elapsedRealtime() - startedAt) / done / 1000
    }

    /** A canceled transfer stays canceled whatever its connection reports afterwards. */
    fun fail(error: AppError) {
        if (status == TransferStatus.CANCELED) return
        this.error = error
        status = TransferStatus.FAILED
    }
}

/** Thrown where a transfer ends with a known error. */
internal class TransferFailure(val error: AppError) : Exception(error.name)

internal object TransferStore {
    /**
     * Records are appended as transfers start, and the UI shows them reversed.
     */
    val records = mutableStateListOf<TransferRecord>()
}
