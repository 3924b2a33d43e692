/*
 * Forwards the output channel and file list unchanged to the server's streamAllFilesAsZip.
 */
package com.mellaria.network

import com.mellaria.data.SharedFile
import io.ktor.utils.io.ByteWriteChannel

suspend fun TransferServer.streamZip(
  channel: ByteWriteChannel,
  files: List<SharedFile>,
) {
  streamAllFilesAsZip(channel, files)
}
