/*
 * Immutable record of one connected peer; both timestamps default to wall-clock milliseconds at
 * construction.
 */
package com.mellaria.data

data class PeerDevice(
    val id: String,
    val ip: String,
    val deviceName: String,
    val browser: String,
    val connectedAt: Long = System.currentTimeMillis(),
    val lastActiveAt: Long = System.currentTimeMillis(),
    val currentActivity: String = "Connected",
)
