/*
 * Drives device discovery end to end: the tests send raw UDP JSON announcements to Discovery.PORT
 * on loopback, listen on that port for the app's own announcement, and post to the register
 * endpoint over HTTP. They then check the device list both on screen and in DeviceStore. Every
 * check polls with until, because the app's reactions come after the send call returns.
 */
package com.brivilix.transfer

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class DiscoveryTest : AppTest() {
    /**
     * Sends one datagram from a throwaway socket on an ephemeral port; use closes it right after
     * the send, so nothing here waits for a reply.
     */
    private fun announce(info: DeviceInfo) = DatagramSocket().use {
        val data = Sender.json.encodeToString(info).toByteArray()
        it.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), Discovery.PORT))
    }

    @Test
    fun announcementsAreListedAnsweredAndReplacedInPlace() {
        // An announcement with announce=true should make the app both list the peer and register
        // itself back over HTTP, which the next lines check in that order.
        announce(peer.device.info.copy(announce = true))
        until { shows("Peer") }
        assertTrue(shows(s.deviceType("mobile")))
        until { peer.requests.any { it.first.startsWith("${Sender.API}/register") } }
        // The first request the peer recorded must carry this device's fingerprint in its body, so
        // the peer learns who registered.
        assertTrue(peer.requests.first().second.contains(Settings.fingerprint))
        // Same fingerprint with a new alias should replace the entry rather than add one, and a
        // packet with this device's own fingerprint must be ignored. Waiting for Tablet last
        // relies on the packets being handled in send order.
        announce(peer.device.info.copy(alias = "Peer 2"))
        announce(Settings.deviceInfo(announce = true))
        announce(DeviceInfo("Tablet", fingerprint = "tablet", deviceType = "desktop"))
        until { shows("Tablet") }
        assertTrue(shows("Peer 2") && !shows("Peer"))
        // Peer keeps its first position after the alias change, tablet follows, and there is no
        // entry for this device itself.
        assertEquals(listOf("peer", "tablet"), DeviceStore.getDevices().map { it.info.fingerprint })
    }

    @Test
    fun refreshAnnouncesAndEnds() {
        // An unbound socket takes reuseAddress before bind, so the test can share Discovery.PORT
        // with the app's listener; the 10 s timeout makes receive throw instead of hanging if
        // nothing is announced.
        DatagramSocket(null).use { listener ->
            listener.reuseAddress = true
            listener.soTimeout = 10_000
            listener.bind(InetSocketAddress("127.0.0.1", Discovery.PORT))
            compose.onNodeWithContentDescription(s.refresh).performClick()
            val packet = DatagramPacket(ByteArray(4096), 4096)
            listener.receive(packet)
            val info = Sender.json.decodeFromString<DeviceInfo>(String(packet.data, 0, packet.length))
            assertEquals(Settings.fingerprint, info.fingerprint)
            assertEquals(Settings.getAlias(), info.alias)
            assertEquals(true, info.announce)
        }
        // Refresh counts as ended once its control is enabled again; assertIsEnabled throws until
        // then, hence runCatching.
        until { runCatching { compose.onNodeWithContentDescription(s.refresh).assertIsEnabled() }.isSuccess }
        assertTrue(shows(s.noDevices))
    }

    @Test
    fun registerAddsTheCallerAndAnswersThisDevice() {
        val (code, body) = http("/register", Sender.json.encodeToString(DeviceInfo("Caller", fingerprint = "caller")))
        assertEquals(200, code)
        assertEquals(Settings.fingerprint, Sender.json.decodeFromString<DeviceInfo>(body).fingerprint)
        until { shows("Caller") }
        assertFalse(shows(s.noDevices))
    }
}
