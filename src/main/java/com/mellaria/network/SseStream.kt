/*
 * Writes server-sent events to the client every 800 ms until the application stops being active.
 * Each event always carries the current transfer speed and peer count. The two references are held
 * by the caller across calls, so a clipboard item is sent only once per new id, and the
 * file-change flag appears only when the file list's fingerprint differs from the last one sent.
 */
package com.mellaria.network

import com.mellaria.data.TransferStateRepository
import io.ktor.server.application.ApplicationCall
import java.io.Writer
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonPrimitive

suspend fun Writer.writeSseEvents(
    call: ApplicationCall,
    server: TransferServer,
    lastClipboardId: Ref.ObjectRef<String>,
    lastFilesFingerprint: Ref.ObjectRef<String>
) {
    if (!call.application.isActive) return
    delay(800)
    while (true) {
        val speed = TransferStateRepository.currentTransferSpeedMBs.value
        val peers = server.activeConnectedPeers.get()
        
        val latestClipboard = TransferStateRepository.beamedClipboard.value
        // The id is stored before the JSON is built, so the next pass leaves this clipboard item
        // out.
        val clipboardJson = if (latestClipboard != null && latestClipboard.id != lastClipboardId.element) {
            lastClipboardId.element = latestClipboard.id
            // JsonPrimitive quotes and escapes every control character, as JSON requires.
            val escapedText = JsonPrimitive(latestClipboard.text.replace("\r", "")).toString()
            val escapedSender = JsonPrimitive(latestClipboard.sender).toString()
            """, "clipboard": {"id": "${latestClipboard.id}", "text": $escapedText, "sender": $escapedSender, "timestamp": ${latestClipboard.timestamp}}"""
        } else {
            ""
        }

        val currentFiles = server.payloadManager.getAllFiles()
        // Two files with ids 3 and 7 and sizes 10 and 20 give "3_10;7_20". An empty list gives an
        // empty string.
        val fingerprint = currentFiles.joinToString(";") { "${it.id}_${it.sizeBytes}" }
        val filesChangedJson = if (fingerprint != lastFilesFingerprint.element) {
            lastFilesFingerprint.element = fingerprint
            """, "filesChanged": true, "filesCount": ${currentFiles.size}"""
        } else {
            ""
        }

        // Locale.US keeps a dot as the decimal separator, so 1.5 becomes "1.50" and stays a valid
        // JSON number.
        val speedStr = String.format(Locale.US, "%.2f", speed)
        val payload = """{"speedMBs": $speedStr, "peers": $peers$clipboardJson$filesChangedJson}"""
        // The "data: " prefix and the blank line together frame one SSE event.
        write("data: $payload\n\n")
        flush()
        if (!call.application.isActive) break
        delay(800)
    }
}
