/*
 * Tests the station's parts one at a time, outside a running server: the service's start guard,
 * port choice and local address lookup in NetworkManager, the notification text, and the wake and
 * Wi-Fi locks. setUp calls freshPayloadManager and resets the repository's server flag, clipboard
 * and counters, so that no test sees state left by another.
 */
package com.mellaria.service

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.core.app.NotificationCompat
import com.mellaria.data.TransferStateRepository
import com.mellaria.freshPayloadManager
import com.mellaria.network.NetworkManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The station's parts on their own: the license guard of the service, port and address, notification, locks. */
@RunWith(RobolectricTestRunner::class)
class StationPartsTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        freshPayloadManager(context)
        TransferStateRepository.run { setServerRunning(false); clearClipboard(); resetCounters() }
    }

    /** A5: without a license the service stops itself before going foreground or serving. */
    @Test
    fun serviceRefusesToStartWithoutLicense() {
        // The service is created and then given the start action, as the system would deliver it.
        // Nothing in this test activates a license.
        val service = Robolectric.buildService(TransferService::class.java, Intent().setAction(TransferService.ACTION_START_SERVER))
            .create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(TransferStateRepository.isServerRunning.value)
        assertNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun portIsKeptWhenFreeElseAnotherBindableOne() {
        val network = NetworkManager(context)
        // Prefers 8080 when it can be bound, and otherwise any free port the OS hands out.
        val port = if (runCatching { ServerSocket(8080).close() }.isSuccess) 8080 else ServerSocket(0).use { it.localPort }
        assertEquals(port, network.resolveAvailablePort(port))
        // While the port is held, the manager must pick a different one, and binding that port
        // proves it is actually free.
        ServerSocket(port).use {
            val other = network.resolveAvailablePort(port)
            assertNotEquals(port, other)
            ServerSocket(other).close()
        }
    }

    @Test
    fun localIpIsASiteLocalOrElseAnyNonLoopbackIpv4() {
        // Collects the device's own addresses: IPv4 on interfaces that are up and not loopback.
        val own = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().filterNot { it.isLoopbackAddress }
        val ip = NetworkManager(context).getLocalIpAddress()
        // With no such address, the lookup must return null.
        if (own.isEmpty()) return assertNull(ip)
        assertTrue("$ip not in $own", own.any { it.hostAddress == ip })
        // Site-local means the private ranges 10/8, 172.16/12 and 192.168/16. When the host has
        // one of these, the lookup must prefer it.
        if (own.any { it.isSiteLocalAddress }) assertTrue(own.first { it.hostAddress == ip }.isSiteLocalAddress)
    }

    @Test
    fun notificationCarriesUrlThenSpeedAndConnections() {
        val url = "http://127.0.0.1:8080/?pin=1234"
        val notifications = TransferNotificationManager(context)
        // Before any update, the content text is the URL itself.
        assertEquals(url, NotificationCompat.getContentText(notifications.buildNotification(url)))

        val shadow = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Joins every extra's value into one string, so the check does not depend on which extra
        // holds which text.
        fun posted() = shadow.getNotification(NOTIF_ID).extras.let { e -> e.keySet().joinToString("\n") { "${e.get(it)}" } }
        notifications.updateNotification(url, 1.5, 2)
        // The speed 1.5 is shown with two decimals.
        assertTrue(posted(), listOf(url, "1.50 MB/s", "2 connected").all { it in posted() })
        notifications.updateNotification("", 0.0, 0) // no address yet: a generic label
        assertEquals("MellaRia Station Active", NotificationCompat.getContentText(shadow.getNotification(NOTIF_ID)))
    }

    @Test
    fun locksAreHeldOnceUntilReleased() {
        val wifi = shadowOf(context.getSystemService(WifiManager::class.java))
        val locks = PowerLockManager(context)
        locks.acquireLocks()
        // Robolectric keeps the last wake lock created, so a lock made by the second call would
        // not be the same object.
        val wake = ShadowPowerManager.getLatestWakeLock()
        locks.acquireLocks() // held locks are kept, not doubled
        assertSame(wake, ShadowPowerManager.getLatestWakeLock())
        assertTrue(wake.isHeld)
        // There is one active Wi-Fi lock after two acquire calls.
        assertEquals(1, wifi.activeLockCount)
        locks.releaseLocks()
        assertFalse(wake.isHeld)
        assertEquals(0, wifi.activeLockCount)
    }
}
