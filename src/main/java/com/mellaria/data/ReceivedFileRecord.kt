/*
 * Immutable record of one received file; timestamp defaults to creation time.
 */
package com.mellaria.data

data class ReceivedFileRecord(
    val name: String,
    val sizeFormatted: String,
    val path: String,
    val timestamp: Long = System.currentTimeMillis()
)
