/*
 * Runs an embedded Ktor CIO server that lets browsers on the network download shared files, read
 * and post clipboard text, fetch a QR code and follow a server-sent event stream. start() creates
 * the engine only once, and only after the license check passes; stop() clears it so start() can
 * run again. Each route hands the request and this server instance to a handler function. The peer
 * and byte counters are atomics because many requests may update them at once, and their values
 * are also pushed to TransferStateRepository.
 */
package com.mellaria.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.mellaria.data.FilePayloadManager
import com.mellaria.data.SharedFile
import com.mellaria.data.TransferStateRepository
import com.mellaria.data.crypto.LicenseManager

import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.cacheControl
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Local HTTP server sharing files and clipboard content with browsers
class TransferServer(
    internal val context: Context,
    internal val payloadManager: FilePayloadManager,
    private val bindIp: String = "0.0.0.0",
    internal val port: Int
) {
    /**
     * A null value means no server is running; start() uses this as its guard against starting
     * twice.
     */
    private var serverEngine: ApplicationEngine? = null

    // ── Tracking ──
    internal val activeConnectedPeers = AtomicInteger(0)
    /**
     * Raised once for each chunk that streamAllFilesAsZip writes into the archive, alongside the
     * repository-wide total.
     */
    internal val totalBytesSent = AtomicLong(0)
    internal val totalBytesReceived = AtomicLong(0)
    private val _transferSpeedMbps = MutableStateFlow(0.0)
    val transferSpeedMbps: StateFlow<Double> = _transferSpeedMbps.asStateFlow()
    /**
     * Set to true only after the engine has been started, and set back to false in stop().
     */
    private val _serverRunning = MutableStateFlow(false)
    val serverRunning: StateFlow<Boolean> = _serverRunning.asStateFlow()

    // ── Buffer: 512KB ──
    internal val BUFFER_CAPACITY = 512 * 1024

    // ── User agent detection ──
    internal fun parseUserAgent(ua: String?): Pair<String, String> {
        // A missing or empty user agent gets the generic pair, so callers never receive null.
        if (ua.isNullOrEmpty()) return Pair("Unknown Device", "Browser")
        val lower = ua.lowercase()
        // Order matters here: iPhone and iPad user agents contain "like Mac OS X", and Android
        // user agents contain "Linux". For that reason the more specific checks come first.
        val os = when {
            lower.contains("iphone") -> "iPhone"
            lower.contains("ipad") -> "iPad"
            lower.contains("macintosh") || lower.contains("mac os") -> "Mac"
            lower.contains("windows") -> "Windows PC"
            lower.contains("android") -> "Android"
            lower.contains("linux") -> "Linux"
            else -> "Device"
        }
        val browser = when {
            // Edge user agents also contain "Chrome" and "Safari", and Chrome user agents contain
            // "Safari". Each test therefore excludes the browsers matched before it.
            lower.contains("edg/") -> "Edge"
            lower.contains("chrome") && !lower.contains("edg/") -> "Chrome"
            lower.contains("safari") && !lower.contains("chrome") -> "Safari"
            lower.contains("firefox") -> "Firefox"
            else -> "Browser"
        }
        return Pair(os, browser)
    }

    // ══════════════════════════════════════════
    // PIN AUTH CHECK HELPER
    // ══════════════════════════════════════════
    internal fun isPinAuthorized(call: ApplicationCall): Boolean {
        val currentPin = TransferStateRepository.sessionPin.value
        // An empty session PIN turns checking off, so every request is authorized.
        if (currentPin.isEmpty()) return true
        val headerPin = call.request.header("X-MellaRia-PIN")
        val queryPin = call.request.queryParameters["pin"]
        // The header takes priority. A wrong header PIN fails even when the query PIN is correct.
        // With neither present, null never equals a non-empty PIN.
        val providedPin = headerPin ?: queryPin
        return providedPin == currentPin
    }

    // ══════════════════════════════════════════
    // START SERVER
    // ══════════════════════════════════════════
    fun start() {
        // Calling start() a second time does nothing while an engine exists.
        if (serverEngine != null) return
        if (!LicenseManager.isActivated(context)) {
            Log.e("MellaRia", "License validation failed. TransferServer engine refused to start.")
            return
        }
        // With wait = false the call returns at once, so the calling thread is not blocked while
        // the server runs.
        serverEngine = embeddedServer(CIO, port = port, host = bindIp) { transferModule() }
            .apply { start(wait = false) }
        _serverRunning.value = true
    }

    // ══════════════════════════════════════════
    // ROUTES: installed by start() after its license check, and by the tests
    // ══════════════════════════════════════════
    internal fun Application.transferModule() {
        // Lenient parsing that ignores unknown keys lets clients send extra or loosely formatted
        // JSON fields without failing.
        install(ContentNegotiation) {
            json(Json {
                prettyPrint = false
                isLenient = true
                ignoreUnknownKeys = true
            })
        }
        // "all.zip" is a constant path segment, and Ktor gives constant segments priority over the
        // {fileId} parameter. A request for /download/all.zip therefore reaches the zip route.
        routing {
            get("/") { serveIndexPage(this@TransferServer) }
            get("/api/verify-pin") { handlePinVerify(this@TransferServer) }
            get("/api/files") { handleFileList(this@TransferServer) }
            get("/api/clipboard") { fetchClipboard(this) }
            post("/api/clipboard") { handleTransferPost(this@TransferServer) }
            get("/api/clipboard/history") { respondHistory(this@TransferServer) }
            get("/api/qr") { respondQr(this@TransferServer) }
            get("/download/all.zip") { zipDownload(this@TransferServer) }
            get("/download/{fileId}") { fileDownload(this@TransferServer) }
            // ── Direct upload endpoint ──
            post("/api/upload") { postUploadRoute(this@TransferServer) }
            get("/api/events") { handleSseRequest(this@TransferServer) }
        }
    }

    fun stop() {
        // Waits up to one second for requests in progress to finish, then forces shutdown after
        // two seconds.
        serverEngine?.stop(1000, 2000)
        serverEngine = null
        _serverRunning.value = false
    }

    // ══════════════════════════════════════════
    // INLINE + RANGED DOWNLOAD HANDLER (inline view via ?inline=true or ?view=true)
    // ══════════════════════════════════════════
    internal suspend fun handleRangeDownload(call: ApplicationCall, file: SharedFile) {
        val fileSize = file.sizeBytes
        val rangeHeader = call.request.header(HttpHeaders.Range)
        var start = 0L
        var end = fileSize - 1L
        val isRequestRanged = rangeHeader?.startsWith("bytes=") == true
        // Example with fileSize 1000: "bytes=200-" keeps end at 999 and sends 800 bytes with
        // Content-Range "bytes 200-999/1000". "bytes=-100" is handled as a suffix range and
        // becomes start 900, end 999.
        if (isRequestRanged) {
            val ranges = rangeHeader!!.removePrefix("bytes=").split("-")
            start = ranges[0].toLongOrNull() ?: 0L
            if (ranges.size > 1 && ranges[1].isNotEmpty()) end = ranges[1].toLongOrNull() ?: (fileSize - 1L)
            // A suffix range "bytes=-N" asks for the last N bytes.
            if (ranges[0].isEmpty() && ranges.size > 1) { start = fileSize - (ranges[1].toLongOrNull() ?: fileSize); end = fileSize - 1L }
        }
        // Clamping keeps start inside the file and keeps end between start and the last byte. For
        // an empty file both become 0, and chunkSize below is forced to 0.
        start = start.coerceIn(0L, (fileSize - 1L).coerceAtLeast(0L))
        end = end.coerceIn(start, (fileSize - 1L).coerceAtLeast(0L))
        val chunkSize = if (fileSize > 0L) (end - start) + 1L else 0L
        // Any header that starts with "bytes=" gets status 206, even when the range it asks for
        // covers the whole file.
        call.response.status(if (isRequestRanged) HttpStatusCode.PartialContent else HttpStatusCode.OK)
        call.response.header(HttpHeaders.AcceptRanges, "bytes")
        if (isRequestRanged) call.response.header(HttpHeaders.ContentRange, "bytes $start-$end/$fileSize")

        val viewInline = call.request.queryParameters["inline"] == "true" || call.request.queryParameters["view"] == "true"
        // Double quotes are removed from the name so they cannot end the quoted filename parameter
        // early.
        call.response.header(HttpHeaders.ContentDisposition, "${if (!viewInline) "attachment" else "inline"}; filename=\"${file.name.replace("\"", "")}\"")

        val resolvedContentType = FilePayloadManager.resolveMimeType(file.name, file.mimeType)
        // The declared content length matches exactly the number of bytes that streamFileChannel
        // is asked to copy from start.
        call.respondBytesWriter(ContentType.parse(resolvedContentType), contentLength = chunkSize) {
            streamFileChannel(file, chunkSize, start, this)
        }
    }

    /**
     * "file" URIs are opened straight from the path, and all other URIs go through the
     * ContentResolver. Any failure returns null instead of throwing.
     */
    internal fun openInputStreamForUri(uri: Uri): InputStream? {
        return try {
            if (uri.scheme == "file") {
                val path = uri.path ?: return null
                FileInputStream(File(path))
            } else {
                context.contentResolver.openInputStream(uri)
            }
        } catch (e: Exception) { null }
    }

    /**
     * Runs on the IO dispatcher because the OutputStream bridge below blocks its thread on every
     * channel write.
     */
    internal suspend fun streamAllFilesAsZip(channel: ByteWriteChannel, files: List<SharedFile>) = withContext(Dispatchers.IO) {
        // Blocking OutputStream bridge onto the response channel for ZipOutputStream
        val outputStream = object : OutputStream() {
            override fun write(b: Int) {
                // runBlocking suspends this IO thread until the channel accepts the byte. The
                // buffered stream around this bridge means single-byte writes seldom reach this
                // point.
                runBlocking { channel.writeByte(b.toByte()) }
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                runBlocking { channel.writeFully(b, off, len) }
            }

            override fun flush() {
                channel.flush()
            }
        }
        try {
            // The 512 KB BufferedOutputStream groups the compressed output so the channel receives
            // large writes.
            ZipOutputStream(BufferedOutputStream(outputStream, BUFFER_CAPACITY)).use { zipOut ->
                val buffer = ByteArray(BUFFER_CAPACITY)
                val registeredNames = mutableSetOf<String>()

                for (sharedFile in files) {
                    // Files without a URI are skipped entirely and produce no archive entry.
                    val uri = sharedFile.uri ?: continue
                    var currentFileName = sharedFile.name
                    // A name that is already in the archive gets a millisecond timestamp prefix.
                    // For example, a second "a.txt" becomes "<millis>_a.txt".
                    if (currentFileName in registeredNames) currentFileName = "${System.currentTimeMillis()}_$currentFileName"
                    registeredNames.add(currentFileName)
                    try {
                        zipOut.putNextEntry(ZipEntry(currentFileName).apply { time = System.currentTimeMillis() })
                        // If the stream cannot be opened, the entry has already been added and is
                        // still closed, so the archive contains an empty file with that name.
                        openInputStreamForUri(uri)?.use { inStream ->
                            while (true) {
                                val bytesRead = inStream.read(buffer)
                                // Copying stops as soon as the client closes the response channel.
                                if (bytesRead == -1 || channel.isClosedForWrite) break
                                zipOut.write(buffer, 0, bytesRead)
                                totalBytesSent.addAndGet(bytesRead.toLong())
                                TransferStateRepository.addBytesSent(bytesRead.toLong())
                            }
                        }
                        zipOut.closeEntry()
                    } catch (e: Exception) { if (e is CancellationException || e is SocketException) break }
                }
                // finish() writes the zip central directory, and the archive cannot be read
                // without it.
                zipOut.finish()
                zipOut.flush()
            }
        } catch (e: Exception) {}
    }

    internal suspend fun handleSseStream(call: ApplicationCall) {
        // The count goes up before streaming starts and goes down in the finally block, so a
        // dropped connection still lowers it. Each change is sent to the repository.
        this.activeConnectedPeers.incrementAndGet()
        TransferStateRepository.updatePeersCount(this.activeConnectedPeers.get())

        // No-cache and keep-alive headers keep proxies and the browser from buffering or closing
        // the event stream.
        call.response.cacheControl(CacheControl.NoCache(null))
        call.response.header(HttpHeaders.Connection, "keep-alive")

        try {
            call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                writeSseEvents(call, this@TransferServer, Ref.ObjectRef(), Ref.ObjectRef())
            }
        } finally {
            this.activeConnectedPeers.decrementAndGet()
            TransferStateRepository.updatePeersCount(this.activeConnectedPeers.get())
        }
    }
}
