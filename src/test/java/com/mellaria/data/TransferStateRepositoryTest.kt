/*
 * Exercises the TransferStateRepository singleton directly: peer registration and blocking, the
 * trimmed and capped clipboard history, the capped list of received files and the session PIN.
 * Each test reads the repository's value holders right after each call. setUp resets the server
 * flag and the clipboard so that no peers, blocks or clips carry over from an earlier test.
 */
package com.mellaria.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the station's jobs rest on: peers and blocking, clipboard history, received files, the PIN. */
@RunWith(RobolectricTestRunner::class)
class TransferStateRepositoryTest {

    private val repo = TransferStateRepository

    @Before
    fun setUp() = repo.run { setServerRunning(false); clearClipboard() }

    @Test
    fun peersAreRegisteredUpdatedBlockedAndCleared() {
        repo.registerOrUpdatePeer("127.0.0.2", "Linux", "Firefox")
        val first = repo.connectedPeersList.value.single()
        // A second call for a known IP keeps its device name, browser and connectedAt, and takes
        // only the new activity.
        repo.registerOrUpdatePeer("127.0.0.2", "Windows PC", "Edge", "Viewing files")
        val updated = repo.connectedPeersList.value.single()
        assertEquals(listOf("Linux", "Firefox", "Viewing files"), listOf(updated.deviceName, updated.browser, updated.currentActivity))
        assertEquals(first.connectedAt, updated.connectedAt)
        // The check is >= rather than >, since both calls can fall in the same clock tick.
        assertTrue(updated.lastActiveAt >= first.lastActiveAt)

        repo.registerOrUpdatePeer("127.0.0.3", "Mac", "Safari")
        repo.blockPeer("127.0.0.2")
        repo.registerOrUpdatePeer("127.0.0.2", "Linux", "Firefox")
        assertEquals(listOf("127.0.0.3"), repo.connectedPeersList.value.map { it.ip })
        assertEquals(1, repo.connectedPeersCount.value)
        assertTrue(repo.isIpBlocked("127.0.0.2"))

        repo.setServerRunning(false) // a stop clears the peers and lifts every block
        assertTrue(repo.connectedPeersList.value.isEmpty())
        assertFalse(repo.isIpBlocked("127.0.0.2"))
    }

    @Test
    fun clipboardKeepsTrimmedTextNewestFirstUpTo30() {
        // Whitespace-only text trims to nothing and is not stored, so the beamed value stays null.
        repo.updateClipboard("  \n ", "Linux")
        assertEquals(null, repo.beamedClipboard.value)
        (1..35).forEach { repo.updateClipboard("  clip $it \n", "Linux") }
        assertEquals("clip 35", repo.beamedClipboard.value!!.text)
        assertEquals(30, repo.clipboardHistory.value.size)
        // The list is newest first and keeps 30, so of 35 clips it runs from clip 35 down to clip
        // 35 - 29 = 6.
        assertEquals("clip 6", repo.clipboardHistory.value.last().text)
        repo.clearClipboard()
        assertTrue(repo.clipboardHistory.value.isEmpty())
    }

    @Test
    fun receivedFilesKeepTheNewest20WithFormattedSize() {
        (1..22).forEach { repo.recordReceivedFile("file$it.txt", 1536L, "/received/file$it.txt") }
        val files = repo.recentlyReceivedFiles.value
        // The list is newest first and keeps 20, so it runs from file22 down to file3, and 22
        // records also push out any entries left by other tests. 1536 bytes / 1024 = 1.5 KB.
        assertEquals(20, files.size)
        assertEquals(listOf("file22.txt", "1.5 KB", "/received/file22.txt"), files.first().run { listOf(name, sizeFormatted, path) })
        assertEquals("file3.txt", files.last().name)
    }

    @Test
    fun sessionPinHasFourDigits() {
        repeat(50) {
            val pin = repo.generateNewSessionPin()
            // The pattern allows 1000 to 9999 with no leading zero. Fifty draws sample the
            // generator, and the PIN doubles as the failure message.
            assertTrue(pin, pin.matches(Regex("[1-9][0-9]{3}")))
            assertEquals(pin, repo.sessionPin.value)
        }
    }
}
