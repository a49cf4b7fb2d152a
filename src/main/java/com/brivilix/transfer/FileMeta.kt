package com.brivilix.transfer

import kotlinx.serialization.Serializable

/**
 * One file offered in a PrepareRequest; sha256 is optional and checked by the receiver when given.
 */
@Serializable
data class FileMeta(
    val id: String,
    val fileName: String,
    val size: Long,
    val fileType: String,
    val sha256: String? = null
)
