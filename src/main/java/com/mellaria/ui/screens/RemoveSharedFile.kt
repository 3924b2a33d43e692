package com.mellaria.ui.screens

import com.mellaria.data.FilePayloadManager
import com.mellaria.data.SharedFile

/** Removes one staged file from the payload. */
suspend fun removeSharedFile(manager: FilePayloadManager, file: SharedFile) {
    // Only the id is passed, so the manager matches by id, not by this object.
    manager.removeFile(file.id)
}
