/*
 * Builds the installed-app list from the package manager, keeping only apps whose APK file exists
 * and is readable. Each entry gets a label, a version, the APK size, a 96×96 icon and a system
 * flag. The list is sorted user apps first, then by name.
 */
package com.mellaria.ui.screens

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.mellaria.data.FilePayloadManager
import java.io.File

internal fun loadInstalledApps(context: Context): List<InstalledAppItem> = try {
    val pm = context.packageManager
    // The sort puts isSystemApp false before true, then compares lower-cased names, so "beta"
    // comes before "Zeta".
    pm.getInstalledApplications(PackageManager.GET_META_DATA)
        .mapNotNull { info ->
            try {
                // An app with no source path, or with a missing or unreadable APK, is dropped, so
                // every entry has a real file size.
                val sourcePath = info.sourceDir ?: return@mapNotNull null
                val sourceFile = File(sourcePath)
                if (!sourceFile.exists() || !sourceFile.canRead()) {
                    return@mapNotNull null
                }

                // Updated system apps are treated as user apps
                val isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                    (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                val appName = info.loadLabel(pm).toString()
                val sizeBytes = sourceFile.length()
                // A failed icon load leaves icon null and keeps the app; a failed package lookup
                // likewise gives an empty version name.
                val icon = try {
                    info.loadIcon(pm).toBitmap(96, 96).asImageBitmap()
                } catch (_: Exception) {
                    null
                }
                val versionName = try {
                    pm.getPackageInfo(info.packageName, 0).versionName ?: ""
                } catch (_: Exception) {
                    ""
                }
                InstalledAppItem(
                    packageName = info.packageName,
                    appName = appName,
                    versionName = versionName,
                    apkSizeBytes = sizeBytes,
                    apkSizeFormatted = FilePayloadManager.formatBytes(sizeBytes),
                    icon = icon,
                    isSystemApp = isSystem
                )
            } catch (_: Exception) {
                // Any other failure for one app skips only that app, not the whole list.
                null
            }
        }
        .sortedWith(compareBy({ it.isSystemApp }, { it.appName.lowercase() }))
} catch (_: Exception) {
    // If the package query itself throws, callers get an empty list instead of an exception.
    emptyList()
}
