/*
 * Streams a shared file's bytes from startOffset into a Ktor write channel, trying up to three
 * sources in turn: a RandomAccessFile for local paths, a file descriptor from the content resolver
 * positioned with lseek, and a plain InputStream that skips by reading. Every chunk written
 * updates both totalBytesSent and TransferStateRepository, so bytesRemaining is shared state that
 * lets a later route resume where an earlier one stopped. Each route stops at end of input or once
 * the channel is closed for write.
 */
package com.mellaria.network

import android.content.ContentResolver
import android.net.Uri
import android.system.Os
import android.system.OsConstants
import com.mellaria.data.SharedFile
import com.mellaria.data.TransferStateRepository
import io.ktor.utils.io.ByteWriteChannel
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Streams local/content bytes for a shared file into a Ktor ByteWriteChannel starting at
 * [startOffset].
 */
internal suspend fun TransferServer.streamFileChannel(
    file: SharedFile,
    length: Long,
    startOffset: Long,
    channel: ByteWriteChannel
) {
    withContext(Dispatchers.IO) {
        // A file with no URI returns without writing anything.
        val uri = file.uri ?: return@withContext
        var bytesRemaining = length

        // 1. Local file:// or absolute paths: RandomAccessFile with seek
        val isFileScheme = uri.scheme == ContentResolver.SCHEME_FILE || uri.path?.startsWith("/") == true
        // A content URI's path also starts with "/", so it can pass this test and is then filtered
        // out by the exists and canRead check below.
        if (isFileScheme) {
            val localPath = uri.path ?: ""
            val localFile = File(localPath)
            if (localFile.exists() && localFile.canRead()) {
                try {
                    RandomAccessFile(localFile, "r").use { raf ->
                        if (startOffset > 0) {
                            raf.seek(startOffset)
                        }
                        val buffer = ByteArray(BUFFER_CAPACITY)
                        while (bytesRemaining > 0 && !channel.isClosedForWrite) {
                            // Capping the read at bytesRemaining keeps the stream from sending any
                            // byte past length.
                            val toRead = minOf(buffer.size.toLong(), bytesRemaining).toInt()
                            val read = raf.read(buffer, 0, toRead)
                            if (read == -1) break
                            channel.writeFully(buffer, 0, read)
                            bytesRemaining -= read.toLong()
                            totalBytesSent.addAndGet(read.toLong())
                            TransferStateRepository.addBytesSent(read.toLong())
                        }
                        // Returning here skips the other routes even after an early end of file,
                        // but an exception partway through falls through with bytesRemaining
                        // already reduced.
                        return@withContext
                    }
                } catch (e: Exception) {
                    // ignore and fallback to streamed descriptor
                }
            }
        }

        // 2. Try a ParcelFileDescriptor, seeking with lseek
        var streamed = false
        try {
            val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            if (pfd != null) {
                pfd.use {
                    val fd = pfd.fileDescriptor
                    // For example, with startOffset 100 and length 1000, if route one sent 300
                    // bytes before failing, bytesRemaining is 700 and reading resumes at offset
                    // 400.
                    val resumeOffset = startOffset + (length - bytesRemaining)
                    if (resumeOffset > 0) {
                        // A failed lseek throws to the InputStream route, which skips by reading.
                        @Suppress("NewApi")
                        Os.lseek(fd, resumeOffset, OsConstants.SEEK_SET)
                    }
                    FileInputStream(fd).use { fis ->
                        val buffer = ByteArray(BUFFER_CAPACITY)
                        while (bytesRemaining > 0 && !channel.isClosedForWrite) {
                            val toRead = minOf(buffer.size.toLong(), bytesRemaining).toInt()
                            val read = fis.read(buffer, 0, toRead)
                            if (read == -1) break
                            channel.writeFully(buffer, 0, read)
                            bytesRemaining -= read.toLong()
                            totalBytesSent.addAndGet(read.toLong())
                            TransferStateRepository.addBytesSent(read.toLong())
                        }
                    }
                }
                // Set only when the loop finishes without throwing, so a short read that hits end
                // of file still counts as streamed.
                streamed = true
            }
        } catch (e: Exception) {
            // Fallback to InputStream below
        }

        // The InputStream route runs only if the descriptor route threw or returned no descriptor.
        if (streamed || bytesRemaining <= 0) return@withContext

        // 3. Fallback to InputStream for remaining bytes or scopes that don't allow direct file descriptors
        // Note: if startOffset > 0 here, we skip bytes manually!
        try {
            // Bytes an earlier route already sent are skipped as well.
            val resumeOffset = startOffset + (length - bytesRemaining)
            // A null stream ends the transfer without writing anything.
            val inputStream = openInputStreamForUri(uri) ?: return@withContext
            inputStream.use { input ->
                if (resumeOffset > 0) {
                    var skipped = 0L
                    // The skip buffer is BUFFER_CAPACITY or 32768 bytes, whichever is smaller.
                    val skipBuf = ByteArray(minOf(BUFFER_CAPACITY.toLong(), 32768L).toInt())
                    // Skipping is done by reading. If end of file comes first, the loop stops, and
                    // the next read also returns -1, so nothing is sent.
                    while (skipped < resumeOffset) {
                        val toSkipLeft = resumeOffset - skipped
                        val toReadSkip = minOf(skipBuf.size.toLong(), toSkipLeft).toInt()
                        val read = input.read(skipBuf, 0, toReadSkip)
                        if (read == -1) break
                        skipped += read.toLong()
                    }
                }

                val buffer = ByteArray(BUFFER_CAPACITY)

                while (bytesRemaining > 0 && !channel.isClosedForWrite) {
                    val bytesToRead = minOf(buffer.size.toLong(), bytesRemaining).toInt()
                    val read = input.read(buffer, 0, bytesToRead)
                    if (read == -1) break

                    channel.writeFully(buffer, 0, read)
                    bytesRemaining -= read.toLong()
                    totalBytesSent.addAndGet(read.toLong())
                    TransferStateRepository.addBytesSent(read.toLong())
                }
            }
        } catch (e: Exception) {
            // Cancellation, client disconnects and read errors end the stream quietly
        }
    }
}
