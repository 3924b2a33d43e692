/*
 * Places text beamed from another device on the system clipboard and shows a short toast naming
 * the sender device, using the server's context.
 */
package com.mellaria.network

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal fun TransferServer.copyBeamedText(text: String, dev: String) {
    try {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("MellaRia Beam", text)
        clipboard.setPrimaryClip(clip)
        // The toast repeats the whole copied text.
        Toast.makeText(context, "Copied from $dev: $text", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Clipboard and toast failures are ignored
    }
}
