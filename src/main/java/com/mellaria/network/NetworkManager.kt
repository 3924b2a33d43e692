package com.mellaria.network

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket

/**
 * Finds the port and the local IPv4 address that browsers on the same network reach the station at.
 */
class NetworkManager(private val context: Context) {

    /** [preferredPort] when it can be bound, else a free port that the system picks. */
    fun resolveAvailablePort(preferredPort: Int): Int = try {
        ServerSocket(preferredPort).use { it.localPort }
    } catch (e: Exception) {
        ServerSocket(0).use { it.localPort }
    }

    /**
     * The first site-local IPv4 address of an interface that is up (Wi-Fi or hotspot), else any other
     * IPv4 one that is neither loopback nor link-local, else null.
     */
    fun getLocalIpAddress(): String? = try {
        val addresses = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filterNot { it.isLoopbackAddress || it.isLinkLocalAddress }
        (addresses.firstOrNull { it.isSiteLocalAddress } ?: addresses.firstOrNull())?.hostAddress
    } catch (e: Exception) {
        null
    }

    fun constructTargetUrl(ip: String, port: Int): String = "http://$ip:$port"
}
