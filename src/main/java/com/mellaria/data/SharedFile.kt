/*
 * Describes one shared file for kotlinx.serialization, keeping size both as raw bytes and as
 * preformatted display text.
 */
package com.mellaria.data

import android.net.Uri
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class SharedFile(
    val id: String,
    val name: String,
    val sizeBytes: Long,
    val sizeFormatted: String,
    val mimeType: String,
    @Transient val uri: Uri? = null, // not serialized; null after decoding
)
