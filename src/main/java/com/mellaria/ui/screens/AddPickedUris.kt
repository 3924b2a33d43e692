package com.mellaria.ui.screens

import android.net.Uri
import com.mellaria.data.FilePayloadManager

// Adds each picked URI to the payload, one after another.
suspend fun addPickedUris(uris: List<Uri>, manager: FilePayloadManager) {
    // Adds run one at a time in list order; an exception stops the remaining URIs.
    uris.forEach { uri ->
        manager.addUri(uri)
    }
}
