/*
 * Serializable description of a peer device; only alias and fingerprint have no default, so
 * callers must always supply both.
 */
package com.brivilix.transfer

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val alias: String,
    val version: String = "2.0",
    val deviceModel: String? = null,
    val deviceType: String = "mobile",
    val fingerprint: String,
    val port: Int = 53327,
    val protocol: String = "http",
    val announce: Boolean? = null
)
