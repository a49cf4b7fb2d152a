/*
 * Holds one message string, encodable and decodable through kotlinx.serialization.
 */
package com.brivilix.transfer

import kotlinx.serialization.Serializable

@Serializable
data class ErrorMessage(val message: String)
