/*
 * Toggles an app's APK in the staged payload. If a staged file's name matches sanitizedApkName
 * ignoring case (for example "Maps.apk" against "maps.apk"), it is removed by id. Otherwise the
 * APK is added by package name and label.
 */
package com.mellaria.ui.screens

import com.mellaria.data.FilePayloadManager
import com.mellaria.data.SharedFile

internal suspend fun toggleApkFile(
    stagedFiles: List<SharedFile>,
    payloadManager: FilePayloadManager,
    app: InstalledAppItem,
    sanitizedApkName: String
) {
    val existing =
        stagedFiles.firstOrNull { it.name.equals(sanitizedApkName, ignoreCase = true) }
    if (existing != null) {
        payloadManager.removeFile(existing.id)
    } else {
        payloadManager.addApkFile(
            packageName = app.packageName,
            appName = app.appName
        )
    }
}
