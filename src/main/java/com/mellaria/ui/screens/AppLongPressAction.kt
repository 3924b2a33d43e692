/*
 * Wraps a long-press handler as a no-argument function object. Invoking it gives long-press haptic
 * feedback at once, then launches a coroutine on the given scope that runs toggleApkFile to add or
 * remove this app's APK in the staged payload.
 */
package com.mellaria.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.mellaria.data.FilePayloadManager
import com.mellaria.data.SharedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppLongPressAction(
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val stagedFiles: List<SharedFile>,
    private val payloadManager: FilePayloadManager,
    private val app: InstalledAppItem,
    private val sanitizedApkName: String
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // stagedFiles is the list captured when this object was built, so the toggle decides add
        // or remove from that snapshot, not from a later list.
        coroutineScope.launch {
            toggleApkFile(
                stagedFiles = stagedFiles,
                payloadManager = payloadManager,
                app = app,
                sanitizedApkName = sanitizedApkName
            )
        }
    }
}
