/*
 * Serializable request pairing a DeviceInfo with FileMeta entries keyed by string.
 */
package com.brivilix.transfer

import kotlinx.serialization.Serializable

@Serializable
data class PrepareRequest(
    val info: DeviceInfo,
    val files: Map<String, FileMeta>
)
