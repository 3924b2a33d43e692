/*
 * Holds the app-wide transfer state as read-only StateFlows backed by private mutable flows:
 * beamed clipboard and its history, server status and URL, the peer list and count, recently
 * received files, the session PIN, and byte totals with live speed. Callers change state only
 * through the methods here, and observers collect the public flows. Byte counts go into atomic
 * counters through addBytesSent and addBytesReceived. A coroutine started from init publishes them
 * every 300 ms and derives the speed from them. Peer and list updates copy the current flow value,
 * change the copy and assign it back.
 */
package com.mellaria.data

import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TransferStateRepository {

    /**
     * Default dispatcher with a plain Job; nothing here cancels the scope, so the throughput loop
     * runs as long as the object lives.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    private val _beamedClipboard = MutableStateFlow<ClipboardItem?>(null)
    val beamedClipboard: StateFlow<ClipboardItem?> = _beamedClipboard.asStateFlow()

    private val _clipboardHistory = MutableStateFlow<List<ClipboardItem>>(emptyList())
    val clipboardHistory: StateFlow<List<ClipboardItem>> = _clipboardHistory.asStateFlow()

    private val _isServerRunning = MutableStateFlow(false)
    val isServerRunning: StateFlow<Boolean> = _isServerRunning.asStateFlow()

    private val _serverUrl = MutableStateFlow<String?>(null)
    val serverUrl: StateFlow<String?> = _serverUrl.asStateFlow()

    private val _connectedPeersCount = MutableStateFlow(0)
    val connectedPeersCount: StateFlow<Int> = _connectedPeersCount.asStateFlow()

    private val _recentlyReceivedFiles = MutableStateFlow<List<ReceivedFileRecord>>(emptyList())
    val recentlyReceivedFiles: StateFlow<List<ReceivedFileRecord>> = _recentlyReceivedFiles.asStateFlow()

    private val _connectedPeersList = MutableStateFlow<List<PeerDevice>>(emptyList())
    val connectedPeersList: StateFlow<List<PeerDevice>> = _connectedPeersList.asStateFlow()

    private val _sessionPin = MutableStateFlow<String>("")
    val sessionPin: StateFlow<String> = _sessionPin.asStateFlow()

    /**
     * Synchronized because it is read and written from several entry points. clearPeers empties
     * it, so a block lasts only until peers are cleared or the server stops.
     */
    private val blockedIps = Collections.synchronizedSet(mutableSetOf<String>())

    // --- Real-time Throughput Tracking ---
    private val _currentTransferSpeedMBs = MutableStateFlow(0.0)
    val currentTransferSpeedMBs: StateFlow<Double> = _currentTransferSpeedMBs.asStateFlow()

    private val _totalBytesSent = MutableStateFlow(0L)
    val totalBytesSent: StateFlow<Long> = _totalBytesSent.asStateFlow()

    private val _totalBytesReceived = MutableStateFlow(0L)
    val totalBytesReceived: StateFlow<Long> = _totalBytesReceived.asStateFlow()

    private var throughputCalculationJob: Job? = null
    /**
     * Written by the addBytes methods without touching the flows; the public totals catch up on
     * the next 300 ms tick.
     */
    private val rawBytesSent = AtomicLong(0L)
    private val rawBytesReceived = AtomicLong(0L)

    /**
     * Runs on first access to the object, so the throughput loop starts as soon as anything
     * touches the repository.
     */
    init {
        startThroughputEngine()
    }

    fun isIpBlocked(ip: String): Boolean {
        return blockedIps.contains(ip)
    }

    fun blockPeer(ip: String) {
        blockedIps.add(ip)
        // Removing the peer after adding the block means its next registerOrUpdatePeer call is
        // dropped at the blocked check.
        removePeer(ip)
    }

    fun generateNewSessionPin(): String {
        // The range 1000..9999 is inclusive and has no values below 1000, so the PIN is always
        // four digits and the %04d padding never adds a zero.
        val pin = String.format(Locale.US, "%04d", (1000..9999).random(SecureRandom().asKotlinRandom()))
        _sessionPin.value = pin
        return pin
    }

    fun registerOrUpdatePeer(ip: String, deviceName: String, browser: String, activity: String = "Connected") {
        // Blocked IPs are ignored silently, so they never reappear in the list or the count.
        if (blockedIps.contains(ip)) return
        val now = System.currentTimeMillis()
        val currentList = _connectedPeersList.value.toMutableList()
        // Peers are keyed by IP alone, and the IP is also used as the id.
        val existingIdx = currentList.indexOfFirst { it.ip == ip }
        // A known peer keeps its first deviceName, browser and connectedAt. Only lastActiveAt and
        // currentActivity change.
        if (existingIdx >= 0) {
            val old = currentList[existingIdx]
            currentList[existingIdx] = old.copy(lastActiveAt = now, currentActivity = activity)
        } else {
            currentList.add(PeerDevice(
                id = ip,
                ip = ip,
                deviceName = deviceName,
                browser = browser,
                connectedAt = now,
                lastActiveAt = now,
                currentActivity = activity
            ))
        }
        _connectedPeersList.value = currentList
        // The count is kept equal to the list size here, in removePeer and in clearPeers.
        _connectedPeersCount.value = currentList.size
    }

    fun removePeer(ip: String) {
        // An IP that is not in the list leaves the contents unchanged, but a new list is still
        // published.
        val currentList = _connectedPeersList.value.toMutableList().filter { it.ip != ip }
        _connectedPeersList.value = currentList
        _connectedPeersCount.value = currentList.size
    }

    fun recordReceivedFile(fileName: String, sizeBytes: Long, filePath: String) {
        val record = ReceivedFileRecord(
            name = fileName,
            sizeFormatted = FilePayloadManager.formatBytes(sizeBytes),
            path = filePath
        )
        val current = _recentlyReceivedFiles.value.toMutableList()
        // Newest first, capped at 20: adding a 21st record drops the oldest.
        current.add(0, record)
        _recentlyReceivedFiles.value = current.take(20)
    }

    fun clearPeers() {
        _connectedPeersList.value = emptyList()
        _connectedPeersCount.value = 0
        // Blocks are cleared together with the peers, so a blocked IP can register again
        // afterwards.
        blockedIps.clear()
    }

    fun updateClipboard(text: String, sender: String, isFromSelf: Boolean = false) {
        // Blank text is rejected before trimming, and what is stored is the trimmed text.
        if (text.isBlank()) return
        val item = ClipboardItem(
            text = text.trim(),
            sender = sender,
            isFromSelf = isFromSelf
        )
        _beamedClipboard.value = item
        val current = _clipboardHistory.value.toMutableList()
        current.add(0, item)
        // The same newest-first order as received files, capped at 30 items.
        _clipboardHistory.value = current.take(30)
    }

    fun clearClipboard() {
        _beamedClipboard.value = null
        _clipboardHistory.value = emptyList()
    }

    fun setServerRunning(running: Boolean, url: String? = null) {
        _isServerRunning.value = running
        // The URL is always overwritten, so a call without url sets it to null even while running.
        _serverUrl.value = url
        if (!running) {
            _currentTransferSpeedMBs.value = 0.0
            _connectedPeersCount.value = 0
            clearPeers()
        }
    }

    fun updateServerUrl(url: String?) {
        _serverUrl.value = url
    }

    fun updatePeersCount(count: Int) {
        // Negative values are clamped to 0. This count is not checked against the peer list.
        _connectedPeersCount.value = count.coerceAtLeast(0)
    }

    fun addBytesSent(bytes: Long) {
        rawBytesSent.addAndGet(bytes)
    }

    fun addBytesReceived(bytes: Long) {
        rawBytesReceived.addAndGet(bytes)
    }

    fun resetCounters() {
        rawBytesSent.set(0L)
        rawBytesReceived.set(0L)
        _totalBytesSent.value = 0L
        _totalBytesReceived.value = 0L
        // Raw counters fall below the engine's saved baselines, so the next tick sees a negative
        // difference and reports 0.0 instead of a negative speed.
        _currentTransferSpeedMBs.value = 0.0
    }

    /**
     * Engine that continuously monitors byte changes every 300ms and calculates
     * the transfer rate in MB/s (Megabytes per second).
     */
    private fun startThroughputEngine() {
        // Cancels any earlier loop so that only one publishes the values; init is the only caller.
        throughputCalculationJob?.cancel()
        throughputCalculationJob = scope.launch {
            var lastSent = rawBytesSent.get()
            var lastReceived = rawBytesReceived.get()
            var lastTime = System.currentTimeMillis()
            while (isActive) {
                delay(300)
                val currentSent = rawBytesSent.get()
                val currentReceived = rawBytesReceived.get()
                val currentTime = System.currentTimeMillis()

                // Elapsed time is clamped to at least 1 ms, so the divisor is never zero.
                val timeDiffSeconds = (currentTime - lastTime).coerceAtLeast(1L) / 1000.0
                val sentDiff = currentSent - lastSent
                val receivedDiff = currentReceived - lastReceived
                val totalDiffBytes = sentDiff + receivedDiff

                // MB means 1024×1024 bytes. For example, 3,145,728 bytes in 300 ms gives 3 / 0.3 =
                // 10.0. A zero or negative total, such as after resetCounters, gives 0.0.
                val speedMBs = if (totalDiffBytes > 0 && timeDiffSeconds > 0) {
                    (totalDiffBytes.toDouble() / (1024.0 * 1024.0)) / timeDiffSeconds
                } else {
                    0.0
                }

                _currentTransferSpeedMBs.value = speedMBs
                _totalBytesSent.value = currentSent
                _totalBytesReceived.value = currentReceived

                // Baselines move forward on every tick, so each speed covers only the last
                // interval.
                lastSent = currentSent
                lastReceived = currentReceived
                lastTime = currentTime
            }
        }
    }
}
