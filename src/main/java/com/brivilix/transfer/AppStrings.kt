/*
 * Declares every user-visible text the UI reads, as fixed properties and formatting functions that
 * take counts, names, durations, statuses or errors. Callers reach the active set through current,
 * which asks AppLocale for the object matching Settings.language. It does this on each read, so a
 * language change shows on the next access.
 */
package com.brivilix.transfer

internal interface AppStrings {
    val transferTab: String
    val settingsTab: String
    val settingsTitle: String
    val language: String
    val nearbyDevices: String
    val refresh: String
    val cancel: String
    val noDevices: String
    val online: String
    val thisDevice: String
    val alias: String
    val aliasEmpty: String
    val saved: String
    val saveAlias: String
    val sourcePrompt: String
    val fromGallery: String
    val fromFiles: String
    val transferRecords: String
    val noRecords: String
    val sent: String
    val received: String
    val cancelTransfer: String
    val openContainingFolder: String
    val unknownSize: String
    val receiveFiles: String
    val accept: String
    val reject: String
    val saveToDefault: String

    fun sendTo(alias: String): String
    fun pendingFiles(count: Int): String
    /**
     * The type parameter is nullable, so implementations must still return a label when no type is
     * given.
     */
    fun deviceType(type: String?): String
    fun fileCountSummary(count: Int, size: String): String
    fun fromAlias(alias: String): String
    fun fromPeer(alias: String): String
    fun toAlias(alias: String): String
    fun saveTo(name: String): String
    fun fileWithSize(name: String, size: String): String
    fun multiFiles(firstName: String, count: Int): String
    /**
     * The seconds value is split into units by the implementation. ChineseStrings shows seconds
     * below 60, minutes and seconds below 3600, and whole hours otherwise.
     */
    fun remaining(seconds: Long): String
    fun status(status: TransferStatus): String
    fun error(error: AppError): String

    companion object {
        /**
         * This is a getter rather than a stored value, so it is re-evaluated on every access and
         * holds no cached language.
         */
        val current: AppStrings get() = AppLocale.strings(Settings.language)
    }
}
