/*
 * Supplies the English implementation of AppStrings as a single internal object. Fixed labels are
 * plain string properties, while the functions build sentences from counts, names, sizes,
 * durations, transfer statuses and error codes passed in by callers.
 */
package com.brivilix.transfer

internal object EnglishStrings : AppStrings {
  override val transferTab = "Transfer"
  override val settingsTab = "Settings"
  override val settingsTitle = "Settings"
  override val language = "Language"
  override val nearbyDevices = "Nearby devices"
  override val refresh = "Refresh"
  override val cancel = "Cancel"
  override val noDevices =
    "No devices found\nMake sure the other device is on the same network with the app open, or tap refresh to scan again"
  override val online = "Online"
  override val thisDevice = "This device"
  override val alias = "Device name"
  override val aliasEmpty = "Device name cannot be empty"
  override val saved = "Saved"
  override val saveAlias = "Save device name"
  override val sourcePrompt = "Choose what to send"
  override val fromGallery = "Choose from photos"
  override val fromFiles = "Choose files"
  override val transferRecords = "Transfers"
  override val noRecords = "No transfers yet"
  override val sent = "Sent"
  override val received = "Received"
  override val cancelTransfer = "Cancel transfer"
  override val openContainingFolder = "Open containing folder"
  override val unknownSize = "Unknown size"
  override val receiveFiles = "Receive files"
  override val accept = "Accept"
  override val reject = "Decline"
  override val saveToDefault = "Save to: Download/Zbox (default, tap to change)"

  override fun sendTo(alias: String) = "Send to $alias"
  /**
   * Only a count of exactly 1 gets the singular form, so 0 reads "0 files pending".
   */
  override fun pendingFiles(count: Int) = if (count == 1) "1 file pending — tap a device below to send" else "$count files pending — tap a device below to send"
  /**
   * Known type keys map to friendly names; any other non-null key is shown unchanged, and null
   * falls back to "Device".
   */
  override fun deviceType(type: String?) = when (type) {
    "headless" -> "Terminal"
    "mobile" -> "Phone"
    "server" -> "Server"
    "web" -> "Web"
    "desktop" -> "Desktop"
    else -> type ?: "Device"
  }
  /**
   * The size arrives already formatted and is joined after a middle dot, e.g. (3, "2 MB") gives "3
   * files · 2 MB".
   */
  override fun fileCountSummary(count: Int, size: String) =
    "${if (count == 1) "1 file" else "$count files"} · $size"
  override fun fromAlias(alias: String) = "From: $alias"
  override fun fromPeer(alias: String) = "From $alias"
  override fun toAlias(alias: String) = "To $alias"
  override fun saveTo(name: String) = "Save to: $name"
  override fun fileWithSize(name: String, size: String) = "$name ($size)"
  /**
   * The count includes the first file, hence the minus one: ("a.jpg", 3) gives "a.jpg and 2 more".
   */
  override fun multiFiles(firstName: String, count: Int) = "$firstName and ${count - 1} more"
  /**
   * Under a minute shows seconds, under an hour shows minutes and leftover seconds, e.g. 125 gives
   * "2m 5s left"; at an hour or more minutes are dropped, so 7300 gives "2h left".
   */
  override fun remaining(seconds: Long) = when {
    seconds < 60 -> "${seconds}s left"
    seconds < 3600 -> "${seconds / 60}m ${seconds % 60}s left"
    else -> "${seconds / 3600}h left"
  }
  /**
   * The when has no else branch, so adding a TransferStatus constant forces a matching text here
   * before the code compiles.
   */
  override fun status(status: TransferStatus) = when (status) {
    TransferStatus.WAITING -> "Waiting for confirmation"
    TransferStatus.TRANSFERRING -> "Transferring"
    TransferStatus.DONE -> "Done"
    TransferStatus.FAILED -> "Failed"
    TransferStatus.REJECTED -> "Rejected"
    TransferStatus.CANCELED -> "Canceled"
  }
  /**
   * Like status, this when covers each AppError constant with no else, so a new error code needs
   * its own message here.
   */
  override fun error(error: AppError) = when (error) {
    AppError.FILE_SIZE_UNAVAILABLE -> "Unable to get the file size"
    AppError.CONNECT_FAILED -> "Cannot connect to the other device (it may have exited or changed networks)"
    AppError.TIMEOUT -> "Connection or transfer timed out. Please try again."
    AppError.CONNECTION_INTERRUPTED -> "Connection interrupted"
    AppError.HOST_NOT_FOUND -> "Device not found"
    AppError.PROTOCOL_MISMATCH -> "File content does not match the declared size. Re-save the image in the gallery and try again."
    AppError.NO_SPACE -> "Not enough storage space"
    AppError.NO_PERMISSION -> "No storage permission"
    AppError.SOURCE_UNREADABLE -> "Cannot read the source file"
    AppError.PEER_BUSY -> "The other device is busy"
    AppError.NEGOTIATION_FAILED -> "Negotiation failed"
    AppError.PEER_REJECTED_FILE -> "The other device did not accept the file"
    AppError.SESSION_CONFLICT -> "Session conflict"
    AppError.INCOMPLETE_BODY -> "Transfer data is incomplete"
    AppError.HASH_MISMATCH -> "File checksum failed"
    AppError.UNKNOWN -> "Transfer failed"
  }
}
