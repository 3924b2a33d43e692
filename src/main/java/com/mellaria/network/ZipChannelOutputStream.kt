/*
 * Adapts a Ktor ByteWriteChannel to java.io.OutputStream so that blocking writers, such as a zip
 * stream, can feed a response body.
 */
package com.mellaria.network

import io.ktor.utils.io.ByteWriteChannel
import java.io.OutputStream
import kotlinx.coroutines.runBlocking

// Bridges blocking OutputStream writes onto the suspending channel
class ZipChannelOutputStream(private val channel: ByteWriteChannel) : OutputStream() {
    override fun write(b: Int) {
        // runBlocking parks the calling thread until the channel accepts the byte.
        runBlocking {
            channel.writeFully(byteArrayOf(b.toByte()), 0, 1)
        }
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        runBlocking {
            channel.writeFully(b, off, len)
        }
    }

    override fun flush() {
        channel.flush()
    }
}
