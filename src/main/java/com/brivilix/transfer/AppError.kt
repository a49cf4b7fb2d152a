/*
 * Names the transfer failure kinds as bare constants. Each strings object turns them into messages
 * in its error function; ChineseStrings maps every constant.
 */
package com.brivilix.transfer

/** 标准错误标识；用户文案由当前语言资源决定。 */
internal enum class AppError {
    FILE_SIZE_UNAVAILABLE,
    CONNECT_FAILED,
    TIMEOUT,
    CONNECTION_INTERRUPTED,
    HOST_NOT_FOUND,
    PROTOCOL_MISMATCH,
    NO_SPACE,
    NO_PERMISSION,
    SOURCE_UNREADABLE,
    PEER_BUSY,
    NEGOTIATION_FAILED,
    PEER_REJECTED_FILE,
    SESSION_CONFLICT,
    INCOMPLETE_BODY,
    HASH_MISMATCH,
    UNKNOWN
}
