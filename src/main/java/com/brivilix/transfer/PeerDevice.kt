package com.brivilix.transfer

/** A device heard on the network, with the address it was heard from. */
data class PeerDevice(val info: DeviceInfo, val ip: String)
