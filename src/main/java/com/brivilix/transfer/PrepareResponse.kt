/*
 * Serializable reply holding a session id and a string-to-string file map.
 */
package com.brivilix.transfer

import kotlinx.serialization.Serializable

@Serializable
data class PrepareResponse(
    val sessionId: String,
    val files: Map<String, String>
)
