/*
 * Hands an incoming request from the server's request thread to the UI. ReceiveServer publishes a
 * PendingSession in IncomingState and blocks on answer, then the dialog calls onAccept or
 * onReject.
 */
package com.brivilix.transfer

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CompletableFuture

/** A peer's request waiting for the user; `answer` is true once accepted into `dirUri`. */
internal class PendingSession(val sessionId: String, val fromAlias: String, val files: List<FileMeta>) {
    val totalSize = files.sumOf { it.size }
    var dirUri by mutableStateOf<Uri?>(null)
    val answer = CompletableFuture<Boolean>()

    fun onAccept(dir: Uri?) {
        dirUri = dir
        close(true)
    }

    fun onReject() = close(false)

    /**
     * pending is cleared before the future completes, so the dialog closes as the server goes on.
     */
    private fun close(accepted: Boolean) {
        IncomingState.pending = null
        answer.complete(accepted)
    }
}

internal object IncomingState {
    var pending by mutableStateOf<PendingSession?>(null)
}
