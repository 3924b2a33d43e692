package com.mellaria.data

import java.util.UUID

/**
 * Omitted id and timestamp are generated fresh per construction; copy() keeps existing ones.
 */
data class ClipboardItem(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val sender: String, // Who sent the clip
    val isFromSelf: Boolean = false, // True if this device sent it
    val timestamp: Long = System.currentTimeMillis()
)
