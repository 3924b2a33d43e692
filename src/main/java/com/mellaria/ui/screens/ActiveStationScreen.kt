/*
 * Shows the running station by collecting TransferStateRepository's flows and the payload
 * manager's staged list as Compose state, so every emission recomposes the screen. User actions go
 * back to the repository: blocking a peer by its IP, clearing beamed text and sending typed text
 * as coming from this phone. Stopping is left to the caller through onStopStation. The only state
 * owned here is the draft of outgoing text.
 */
package com.mellaria.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mellaria.data.FilePayloadManager
import com.mellaria.data.TransferStateRepository
import com.mellaria.ui.theme.CyanAccent
import com.mellaria.ui.theme.EmeraldAccent
import java.util.Locale

/** The running station: its URL and PIN, peers, throughput, beamed text and received files. */
@Composable
fun ActiveStationScreen(payloadManager: FilePayloadManager, onStopStation: () -> Unit) {
    // The repository is referred to directly as an object, not passed in, so this screen and its
    // callers read the same flows.
    val repo = TransferStateRepository
    val url by repo.serverUrl.collectAsState()
    val pin by repo.sessionPin.collectAsState()
    val peers by repo.connectedPeersList.collectAsState()
    val speed by repo.currentTransferSpeedMBs.collectAsState()
    val sent by repo.totalBytesSent.collectAsState()
    val received by repo.totalBytesReceived.collectAsState()
    val beamed by repo.beamedClipboard.collectAsState()
    val history by repo.clipboardHistory.collectAsState()
    val receivedFiles by repo.recentlyReceivedFiles.collectAsState()
    val stagedFiles by payloadManager.sharedFiles.collectAsState()
    // Remembered so the draft survives recomposition; the Send button empties it.
    var outgoing by remember { mutableStateOf("") }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Station Active", style = MaterialTheme.typography.headlineMedium, color = EmeraldAccent)
            // A null URL shows the waiting text instead of an address.
            Text(url ?: "Waiting for a network…", style = MaterialTheme.typography.titleMedium, color = CyanAccent)
            Text("PIN: $pin", style = MaterialTheme.typography.headlineLarge)
            Text("Sharing ${stagedFiles.size} files", style = MaterialTheme.typography.bodyMedium)
            // Speed keeps two decimals with a dot, 0.5 giving "0.50 MB/s"; byte totals use
            // formatBytes, so 1536 sent reads "Sent 1.5 KB".
            Text(
                String.format(Locale.US, "%.2f MB/s", speed) +
                    " · Sent ${FilePayloadManager.formatBytes(sent)} · Received ${FilePayloadManager.formatBytes(received)}",
                style = MaterialTheme.typography.bodyMedium
            )

            Text("Connected devices (${peers.size})", style = MaterialTheme.typography.titleMedium)
            peers.forEach { peer ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${peer.deviceName} · ${peer.browser}", style = MaterialTheme.typography.bodyLarge)
                        Text("${peer.ip} · ${peer.currentActivity}", style = MaterialTheme.typography.bodyMedium)
                    }
                    // Only the peer's IP is handed to the repository; two peers sharing an IP are
                    // blocked together.
                    TextButton(onClick = { repo.blockPeer(peer.ip) }) { Text("Block", color = MaterialTheme.colorScheme.error) }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Beamed text", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { repo.clearClipboard() }) { Text("Clear") }
            }
            // With nothing beamed the placeholder shows; otherwise sender and text are joined with
            // a colon.
            Text(beamed?.let { "${it.sender}: ${it.text}" } ?: "Nothing beamed yet", style = MaterialTheme.typography.bodyLarge)
            // The history's first entry is left out and the list starts from the second, so a
            // history of zero or one entries adds no lines.
            history.drop(1).forEach { item ->
                Text("${item.sender}: ${item.text}", style = MaterialTheme.typography.bodyMedium)
            }
            OutlinedTextField(
                value = outgoing,
                onValueChange = { outgoing = it },
                label = { Text("Text for the browsers") },
                modifier = Modifier.fillMaxWidth()
            )
            // Enabled only for text with a non-space character, so whitespace alone cannot be
            // sent; the text goes as typed, untrimmed, and the field is emptied afterwards.
            Button(
                onClick = {
                    repo.updateClipboard(outgoing, "This phone", isFromSelf = true)
                    outgoing = ""
                },
                enabled = outgoing.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Send Text") }

            // Shows each received file's name and formatted size, in the order the repository's
            // list holds them.
            Text("Received files (${receivedFiles.size})", style = MaterialTheme.typography.titleMedium)
            receivedFiles.forEach { file ->
                Text("${file.name} · ${file.sizeFormatted}", style = MaterialTheme.typography.bodyMedium)
            }

            // Only calls onStopStation; shutting the station down happens in the caller.
            Button(
                onClick = onStopStation,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Stop Station") }
        }
    }
}
