/*
 * Announces this device over UDP and listens for other devices on one socket bound to PORT. start
 * must run first: it takes the Wi-Fi multicast lock, joins the group when the address is
 * multicast, announces once, and then loops on receive until stop closes the socket. Each datagram
 * is decoded as DeviceInfo and stored with its sender's IP. refresh reuses the same socket and
 * scope, and stop cancels the coroutines, closes the socket and drops the lock.
 */
package com.brivilix.transfer

import android.content.Context
import android.net.wifi.WifiManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket

/**
 * Announces this device to the multicast group (`Settings.multicastGroup`) and hears other devices'
 * datagrams, filling DeviceStore; an announcement is answered by registering with its sender.
 */
class Discovery(context: Context) {
    /**
     * While held, this lock lets Wi-Fi deliver multicast datagrams to the app; start acquires it
     * and stop releases it.
     */
    private val lock = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        .createMulticastLock("discovery")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val group = InetAddress.getByName(Settings.multicastGroup)
    private val socket = MulticastSocket(PORT)

    fun start() {
        lock.acquire()
        scope.launch {
            // A unicast group such as loopback skips joining, and a failed join is ignored, so the
            // announcement still goes out.
            if (group.isMulticastAddress) runCatching { socket.joinGroup(group) }
            announce()
            // One buffer serves every packet, so the text is built before the next receive
            // overwrites it.
            val buffer = ByteArray(64 * 1024)
            while (!socket.isClosed) {
                // A datagram that fails to decode is dropped here, and the loop goes on; once stop
                // closes the socket, receive throws and the isClosed check ends the loop.
                runCatching {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    hear(String(packet.data, packet.offset, packet.length), packet.address.hostAddress!!)
                }
            }
        }
    }

    /** Lists the devices anew: clears the list, announces, and calls onDone when the listening window ends. */
    fun refresh(onDone: () -> Unit = {}) {
        // The list is emptied before announcing, so only devices that are heard again come back.
        DeviceStore.clear()
        scope.launch {
            announce()
            // Two seconds is the window for replies before onDone runs on the main thread.
            delay(2000)
            withContext(Dispatchers.Main) { onDone() }
        }
    }

    fun stop() {
        scope.cancel()
        socket.close()
        // The isHeld check keeps a stop without a held lock from releasing it, since releasing an
        // unheld lock throws.
        if (lock.isHeld) lock.release()
    }

    private fun announce() {
        val data = Sender.json.encodeToString(Settings.deviceInfo(announce = true)).toByteArray()
        runCatching { socket.send(DatagramPacket(data, data.size, group, PORT)) }
    }

    private fun hear(text: String, ip: String) {
        val info = Sender.json.decodeFromString<DeviceInfo>(text)
        // The device's own datagrams can come back to it, so its own fingerprint is skipped.
        if (info.fingerprint == Settings.fingerprint) return
        DeviceStore.upsert(info, ip)
        // Only announcements get the register POST; reading responseCode completes the request.
        // Its body uses deviceInfo() without announce, so no further reply follows.
        if (info.announce == true) {
            Sender.post("${info.protocol}://$ip:${info.port}${Sender.API}/register", Sender.json.encodeToString(Settings.deviceInfo())).responseCode
        }
    }

    companion object {
        const val PORT = 53327
    }
}
