/*
 * Holds one Compose snapshot list of peers, which upsert and clear change under the object's lock
 * and getDevices returns live.
 */
package com.brivilix.transfer

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

object DeviceStore {
    private val devices = mutableStateListOf<PeerDevice>()

    fun getDevices(): SnapshotStateList<PeerDevice> {
        return devices
    }

    @Synchronized
    fun upsert(info: DeviceInfo, ip: String) {
        // A matching fingerprint replaces that entry in place, keeping its position and one entry
        // per fingerprint.
        val index = devices.indexOfFirst { it.info.fingerprint == info.fingerprint }
        if (index >= 0) {
            devices[index] = PeerDevice(info, ip)
        } else {
            devices.add(PeerDevice(info, ip))
        }
    }

    @Synchronized
    fun clear() {
        devices.clear()
    }
}
