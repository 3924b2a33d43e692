/*
 * Runs a foreground service that hosts a transfer server on a free port and publishes its URL,
 * which carries a session PIN, through TransferStateRepository and a notification. A start intent
 * runs the license check, then port and IP lookup, PIN generation, startForeground, lock
 * acquisition, server launch, and finally a polling loop that rebuilds the URL when the IP
 * changes. A stop intent or onDestroy undoes these steps. activeServerUrl is written by the
 * polling loop on an IO thread and read by the main-thread speed collector, which redraws the
 * notification.
 */
package com.mellaria.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.ServiceCompat

import com.mellaria.data.FilePayloadManager
import com.mellaria.data.TransferStateRepository
import com.mellaria.data.crypto.LicenseManager
import com.mellaria.network.NetworkManager
import com.mellaria.network.TransferServer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Identifier of the notification posted by startForeground; internal visibility lets other code in
 * the module refer to the same notification.
 */
internal const val NOTIF_ID = 1001

/**
 * The Foreground Lifecycle Service.
 * Manages server runtime, orchestrates Reactive IP monitoring, and drives UI notifications.
 */
class TransferService : Service() {

    private var transferServer: TransferServer? = null
    private lateinit var powerManager: PowerLockManager
    private lateinit var notificationManager: TransferNotificationManager
    private lateinit var networkManager: NetworkManager
    private lateinit var fileManager: FilePayloadManager

    private var networkMonitorJob: Job? = null
    /**
     * Volatile because the monitoring loop writes it on a Dispatchers.IO thread while the speed
     * collector reads it on the main thread; an empty string means no local IP was found.
     */
    @Volatile
    private var activeServerUrl: String = ""
    /**
     * Only a default, since handleStartServer replaces it with the resolved port before the server
     * starts and before the monitoring loop first reads it.
     */
    private var activePort: Int = 8080

    /**
     * A plain Job rather than a SupervisorJob, so an uncaught failure in either child coroutine
     * cancels the whole scope; onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate() {
        super.onCreate()
        powerManager = PowerLockManager(this)
        notificationManager = TransferNotificationManager(this)
        networkManager = NetworkManager(this)
        fileManager = FilePayloadManager.getInstance(this)

        // Started once per service instance, not once per start command, so repeated start intents
        // do not stack collectors.
        observeRepositoryMetrics()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_SERVER -> handleStartServer()
            ACTION_STOP_SERVER -> handleStopServer()
        }
        // The system will not recreate the service or redeliver the intent after killing it.
        return START_NOT_STICKY
    }

    private fun handleStartServer() {
        // 1. Enforce licensing check guard
        if (!LicenseManager.isActivated(this)) {
            Log.e("MellaRia", "Service start aborted: Valid commercial license required.")
            stopSelf()
            return
        }

        // 2. Negotiate ports
        val resolvedPort = networkManager.resolveAvailablePort(8080)

        // Save activePort state instance variable for reactive IP network listener
        activePort = resolvedPort

        val ip = networkManager.getLocalIpAddress()

        // Generate new session PIN on launch
        val pin = TransferStateRepository.generateNewSessionPin()

        // The URL is the constructTargetUrl base followed by "/?pin=<pin>"; with no IP it stays
        // empty, so the notification shows a fixed label and the repository receives null.
        activeServerUrl = if (ip != null) {
            "${networkManager.constructTargetUrl(ip, activePort)}/?pin=$pin"
        } else {
            ""
        }

        // 3. Launch Foreground Status
        val notification = notificationManager.buildNotification(
            if (activeServerUrl.isNotEmpty()) activeServerUrl else "MellaRia Station Active"
        )
        // Foreground service types exist only from API 29 (Q), so older releases pass 0.
        val fgType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIF_ID, notification, fgType)

        // 4. Acquire background execution locks
        powerManager.acquireLocks()

        // 5. Start transfer server
        transferServer?.stop()
        transferServer = TransferServer(applicationContext, fileManager, "0.0.0.0", activePort).also { it.start() }

        TransferStateRepository.setServerRunning(true, if (activeServerUrl.isNotEmpty()) activeServerUrl else null)

        // 6. Initiate Reactive Network Monitoring loop
        startNetworkMonitoring()
    }

    private fun startNetworkMonitoring() {
        // Cancelling any earlier loop keeps only one monitor running after repeated starts.
        networkMonitorJob?.cancel()
        networkMonitorJob = serviceScope.launch(Dispatchers.IO) {
            // The running flag is checked only between iterations, so the loop ends on the first
            // pass after the server is marked stopped.
            while (TransferStateRepository.isServerRunning.value) {
                // The wait comes before the check, so the first IP check happens 1.5 s after
                // start; delay is cancellable, so cancel() ends the loop promptly.
                delay(1500L) // Poll at 1.5 seconds loop interval

                val currentIp = networkManager.getLocalIpAddress()

                if (currentIp != null) {
                    val currentPin = TransferStateRepository.sessionPin.value
                    val baseUrl = networkManager.constructTargetUrl(currentIp, activePort)
                    val pinQuery = if (currentPin.isNotEmpty()) "/?pin=$currentPin" else ""
                    val newUrl = "$baseUrl$pinQuery"

                    // IP change or URL mismatch check
                    if (newUrl != activeServerUrl) {
                        // The whole URL is compared, including the PIN, so a change of either IP
                        // or PIN pushes an update.
                        activeServerUrl = newUrl
                        TransferStateRepository.updateServerUrl(newUrl)

                        notificationManager.updateNotification(
                            contentText = newUrl,
                            transferSpeed = TransferStateRepository.currentTransferSpeedMBs.value,
                            activeConnections = TransferStateRepository.connectedPeersCount.value
                        )
                    }
                } else {
                    // Reset state if network is completely lost
                    if (activeServerUrl.isNotEmpty()) {
                        // The isNotEmpty guard makes this reset run once per loss; the
                        // notification keeps its last text.
                        activeServerUrl = ""
                        TransferStateRepository.updateServerUrl(null)
                    }
                }
            }
        }
    }

    private fun handleStopServer() {
        // The loop is cancelled before the running flag is cleared so it cannot publish a URL
        // after shutdown.
        networkMonitorJob?.cancel()
        networkMonitorJob = null

        transferServer?.stop()
        transferServer = null
        powerManager.releaseLocks()

        TransferStateRepository.setServerRunning(false, null)
        TransferStateRepository.resetCounters()

        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun observeRepositoryMetrics() {
        serviceScope.launch {
            // collectLatest drops an unfinished update when a newer speed arrives; updates are
            // skipped while the server is not running.
            TransferStateRepository.currentTransferSpeedMBs.collectLatest { speed ->
                if (TransferStateRepository.isServerRunning.value) {
                    notificationManager.updateNotification(
                        contentText = activeServerUrl,
                        transferSpeed = speed,
                        activeConnections = TransferStateRepository.connectedPeersCount.value
                    )
                }
            }
        }
    }

    /**
     * Binding is refused, so the service is only ever started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Runs the stop sequence so the server and locks are released even when no stop intent
        // arrived; cancelling the scope afterwards ends the speed collector.
        handleStopServer()
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START_SERVER = "com.mellaria.action.START_SERVER"
        const val ACTION_STOP_SERVER = "com.mellaria.action.STOP_SERVER"

        fun start(context: Context) {
            val intent = Intent(context, TransferService::class.java).apply {
                this.action = ACTION_START_SERVER
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 (O), startForegroundService obliges the service to call
                // startForeground shortly afterwards, which handleStartServer does.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, TransferService::class.java).apply {
                this.action = ACTION_STOP_SERVER
            }
            // A plain startService is enough because the stop intent only reaches onStartCommand
            // of the running service.
            context.startService(intent)
        }
    }
}
