/*
 * Works like toggleApkFile with the same inputs. The first staged file whose name matches
 * sanitizedApkName ignoring case is removed by id; if none matches, addApkFile stages the app's
 * APK.
 */
package com.mellaria.ui.screens

import com.mellaria.data.FilePayloadManager
import com.mellaria.data.SharedFile

internal suspend fun toggleSearchedApkFile(
    stagedFiles: List<SharedFile>,
    payloadManager: FilePayloadManager,
    app: InstalledAppItem,
    sanitizedApkName: String
) {
    val existing = stagedFiles.firstOrNull { it.name.equals(sanitizedApkName, ignoreCase = true) }
    if (existing != null) {
        payloadManager.removeFile(existing.id)
    } else {
        payloadManager.addApkFile(app.packageName, app.appName)
    }
}
