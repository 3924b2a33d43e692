/*
 * Holds one installed app's display data, keeping the APK size both raw and preformatted.
 */
package com.mellaria.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

data class InstalledAppItem(
    val packageName: String,
    val appName: String,
    val versionName: String,
    val apkSizeBytes: Long,
    val apkSizeFormatted: String,
    val icon: ImageBitmap?,
    val isSystemApp: Boolean
)
