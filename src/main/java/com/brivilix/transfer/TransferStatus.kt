/*
 * States of a TransferRecord: WAITING, then TRANSFERRING, then one ending state.
 */
package com.brivilix.transfer

internal enum class TransferStatus {
    WAITING,
    TRANSFERRING,
    DONE,
    FAILED,
    REJECTED,
    CANCELED
}
