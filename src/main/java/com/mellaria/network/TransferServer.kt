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
    private val context: Context,
    private val payloadManager: FilePayloadManager,
    private val bindIp: String = "0.0.0.0",
    private val port: Int
) {
    private var serverEngine: ApplicationEngine? = null

    // ── Tracking ──
    private val activeConnectedPeers = AtomicInteger(0)
    private val totalBytesSent = AtomicLong(0)
    private val totalBytesReceived = AtomicLong(0)
    private val _transferSpeedMbps = MutableStateFlow(0.0)
    val transferSpeedMbps: StateFlow<Double> = _transferSpeedMbps.asStateFlow()
    private val _serverRunning = MutableStateFlow(false)
    val serverRunning: StateFlow<Boolean> = _serverRunning.asStateFlow()

    // ── Buffer: 512KB ──
    private val BUFFER_CAPACITY = 512 * 1024

    // ── User agent detection ──
    private fun parseUserAgent(ua: String?): Pair<String, String> {
        if (ua.isNullOrEmpty()) return Pair("Unknown Device", "Browser")
        val lower = ua.lowercase()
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
    private fun isPinAuthorized(call: ApplicationCall): Boolean {
        val currentPin = TransferStateRepository.sessionPin.value
        if (currentPin.isEmpty()) return true
        val headerPin = call.request.header("X-MellaRia-PIN")
        val queryPin = call.request.queryParameters["pin"]
        val providedPin = headerPin ?: queryPin
        return providedPin == currentPin
    }

    // ══════════════════════════════════════════
    // START SERVER
    // ══════════════════════════════════════════
    fun start() {
        if (serverEngine != null) return
        if (!LicenseManager.isActivated(context)) {
            Log.e("MellaRia", "License validation failed. TransferServer engine refused to start.")
            return
        }
        serverEngine = embeddedServer(CIO, port = port, host = "0.0.0.0") {
            install(ContentNegotiation) {
                json(Json {
                    prettyPrint = false
                    isLenient = true
                    ignoreUnknownKeys = true
                })
            }
            routing {

                get("/") {
                    val inlineHtml = """
                        <!DOCTYPE html>
                        <html>
                        <head>
                            <meta charset="UTF-8">
                            <meta name="massive-fast">
                        </head>
                        <body>
                            <script> window.location.href = "/api/files"; </script>
                        </body>
                        </html>
                    """.trimIndent()
                    call.respondText(inlineHtml, ContentType.Text.Html, HttpStatusCode.OK)
                }

                get("/api/verify-pin") {
                    val serverPin = TransferStateRepository.sessionPin.value
                    if (serverPin.isEmpty()) {
                        call.respondText("""{"verified":true,"requiresPin":false}""", ContentType.Application.Json)
                        return@get
                    }
                    val providedPin = call.request.queryParameters["pin"] ?: ""
                    if (providedPin == serverPin) {
                        call.respondText("""{"verified":true,"requiresPin":true}""", ContentType.Application.Json)
                    } else {
                        call.respondText("""{"verified":false,"requiresPin":true}""", ContentType.Application.Json, HttpStatusCode.Forbidden)
                    }
                }

                get("/api/files") {
                    if (!isPinAuthorized(call)) { call.respond(HttpStatusCode.Forbidden, "Incorrect PIN"); return@get }
                    val fileList = TransferStateRepository.files.value.filterIsInstance<SharedFile>()
                    val filesJson = fileList.joinToString(",") { f ->
                        """{"id":"${f.id}","name":"${f.name.replace("\"", "\\\"")}","sizeBytes":${f.sizeBytes},"sizeFormatted":"${f.getFormattedSize()}","mimeType":"${f.mimeType}"}"""
                    }
                    call.respondText("[$filesJson]", ContentType.Application.Json)
                }

                get("/api/clipboard") {
                    if (!isPinAuthorized(call)) { call.respond(HttpStatusCode.Forbidden, "Incorrect PIN"); return@get }
                    val snippet = TransferStateRepository.clipboardText.value
                    if (snippet != null) {
                        val escapedContent = snippet.content.replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                        val escapedSource = snippet.source.replace("\"", "\\\"")
                        call.respondText("""{"content":"$escapedContent","source":"$escapedSource","timestamp":${snippet.timestamp},"id":"${snippet.id}","masked":${SnippetSecurityManager.shouldAutoMask(snippet.content)}}""", ContentType.Application.Json)
                    } else {
                        call.respondText("""{"content":"","source":"QuietDrop","timestamp":0,"id":"","masked":false}""", ContentType.Application.Json)
                    }
                }

                post("/api/clipboard") {
                    if (!isPinAuthorized(call)) { call.respond(HttpStatusCode.Forbidden, "Incorrect PIN"); return@post }
                    val sourceHeader = call.request.header("X-MellaRia-Source") ?: "Web Panel"
                    val bodyText = call.receiveText()
                    try {
                        val json = Json.parseToJsonElement(bodyText).jsonObject
                        val content = json["content"]?.jsonPrimitive?.contentOrNull ?: ""
                        if (content.isBlank()) { call.respondText("""{"success":false,"error":"Content empty"}""", ContentType.Application.Json); return@post }
                        TransferStateRepository.updateNetworkClipboard(content, sourceHeader)
                        call.respondText("""{"success":true}""", ContentType.Application.Json)
                    } catch (e: Exception) {
                        call.respondText("""{"success":false}""", ContentType.Application.Json)
                    }
                }

                get("/api/clipboard/history") {
                    if (!isPinAuthorized(call)) { call.respond(HttpStatusCode.Forbidden, "Incorrect PIN"); return@get }
                    val historyList = TransferStateRepository.clipboardHistoryList.value
                    val jsonItems = historyList.joinToString(",") { item ->
                        val escapedContent = item.content.replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                        """{"id":"${item.id}","sourceDevice":"${item.sourceDevice}","timestamp":${item.timestamp},"content":"$escapedContent","isPinned":${item.isPinned},"deviceType":"${item.deviceType}"}"""
                    }
                    call.respondText("[$jsonItems]", ContentType.Application.Json)
                }

                get("/api/qr") {
                    if (!isPinAuthorized(call)) { call.respond(HttpStatusCode.Forbidden, "Incorrect PIN"); return@get }
                    val host = call.request.headers[HttpHeaders.Host] ?: "192.168.43.1:8080"
                    val url = "http://$host"
                    val bitMatrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 512, 512)
                    val width = bitMatrix.width
                    val height = bitMatrix.height
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                    for (x in 0 until width) {
                        for (y in 0 until height) {
                            bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                        }
                    }
                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    call.respondBytes(baos.toByteArray(), ContentType.Image.PNG)
                }

                get("/download/all.zip") {
                    if (!isPinAuthorized(call)) { call.respond(HttpStatusCode.Forbidden, "Incorrect PIN"); return@get }
                    val archiveName = "MellaRia_Archive_${java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())}.zip"
                    call.response.header(HttpHeaders.ContentType, "application/zip")
                    call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"$archiveName\"")
                    val totalArchiveSize = TransferStateRepository.files.value.filterIsInstance<SharedFile>().sumOf { it.sizeBytes }
                    call.response.status(HttpStatusCode.OK)
                    call.response.header(HttpHeaders.ContentLength, totalArchiveSize.toString())
                    call.respondBytesWriter(contentLength = totalArchiveSize) {
                        streamAllFilesAsZip(this, TransferStateRepository.files.value.filterIsInstance<SharedFile>())
                    }
                }

                get("/download/{fileId}") {
                    if (!isPinAuthorized(call)) { call.respond(HttpStatusCode.Forbidden, "Incorrect PIN"); return@get }
                    val fileId = call.parameters["fileId"] ?: return@get
                    val sharedFile = TransferStateRepository.files.value.filterIsInstance<SharedFile>().firstOrNull { it.id == fileId } ?: return@get call.respond(HttpStatusCode.NotFound)
                    handleRangeDownload(call, sharedFile)
                }

                // ── Direct upload endpoint ──
                post("/api/upload") {
                    if (!isPinAuthorized(call)) { call.respond(HttpStatusCode.Forbidden, "Incorrect PIN"); return@post }
                    handleDirectUpload(call)
                }

                get("/api/events") {
                    if (!isPinAuthorized(call)) { call.respond(HttpStatusCode.Forbidden, "Incorrect PIN"); return@get }
                    handleSseStream(call)
                }
            }
        }.apply { start(wait = false) }
        _serverRunning.value = true
    }

    fun stop() {
        serverEngine?.stop(1000, 2000)
        serverEngine = null
        _serverRunning.value = false
    }

    // ══════════════════════════════════════════
    // INLINE + RANGED DOWNLOAD HANDLER (inline view via ?inline=true or ?view=true)
    // ══════════════════════════════════════════
    private suspend fun handleRangeDownload(call: io.ktor.server.application.ApplicationCall, file: SharedFile) {
        val fileSize = file.sizeBytes
        val rangeHeader = call.request.header(HttpHeaders.Range)
        var start = 0L
        var end = fileSize - 1L
        val isRequestRanged = rangeHeader?.startsWith("bytes=") == true
        if (isRequestRanged) {
            val ranges = rangeHeader!!.removePrefix("bytes=").split("-")
            start = ranges[0].toLongOrNull() ?: 0L
            if (ranges.size > 1 && ranges[1].isNotEmpty()) end = ranges[1].toLongOrNull() ?: (fileSize - 1L)
        }
        start = start.coerceIn(0L, (fileSize - 1L).coerceAtLeast(0L))
        end = end.coerceIn(start, (fileSize - 1L).coerceAtLeast(0L))
        val chunkSize = (end - start) + 1L
        call.response.status(if (isRequestRanged) HttpStatusCode.PartialContent else HttpStatusCode.OK)
        call.response.header(HttpHeaders.AcceptRanges, "bytes")
        if (isRequestRanged) call.response.header(HttpHeaders.ContentRange, "bytes $start-$end/$fileSize")
        call.response.header(HttpHeaders.ContentLength, chunkSize.toString())

        val viewInline = call.request.queryParameters["inline"] == "true" || call.request.queryParameters["view"] == "true"
        call.response.header(HttpHeaders.ContentDisposition, "${if (!viewInline) "attachment" else "inline"}; filename=\"${file.name.replace("\"", "")}\"")

        val resolvedContentType = FilePayloadManager.resolveMimeType(file.name, file.mimeType)
        call.response.header(HttpHeaders.ContentType, resolvedContentType)
        call.respondBytesWriter(contentLength = chunkSize) { streamFileChannel(this, file, start, chunkSize) }
    }

    private fun openInputStreamForUri(uri: Uri): InputStream? {
        return try {
            if (uri.scheme == "file") {
                val path = uri.path ?: return null
                FileInputStream(File(path))
            } else {
                context.contentResolver.openInputStream(uri)
            }
        } catch (e: Exception) { null }
    }

    private suspend fun streamFileChannel(channel: ByteWriteChannel, file: SharedFile, startOffset: Long, length: Long) = withContext(Dispatchers.IO) {
        val uri = file.uri ?: return@withContext
        var bytesTransferred = 0L
        try {
            val inStream = openInputStreamForUri(uri) ?: return@withContext
            inStream.use { stream ->
                if (startOffset > 0) stream.skip(startOffset)
                val buffer = ByteArray(BUFFER_CAPACITY)
                while (bytesTransferred < length && !channel.isClosedForWrite) {
                    val chunkNeeded = minOf(BUFFER_CAPACITY.toLong(), length - bytesTransferred).toInt()
                    val bytesRead = stream.read(buffer, 0, chunkNeeded)
                    if (bytesRead == -1) break
                    channel.writeFully(buffer.copyOfRange(0, bytesRead))
                    bytesTransferred += bytesRead.toLong()
                    totalBytesSent.addAndGet(bytesRead.toLong())
                    TransferStateRepository.addBytesSent(bytesRead.toLong())
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException || e is SocketException) { SnippetSecurityManager.purgeWeb(context); return@withContext }
        }
    }

    // ── Direct upload writer helper ──
    private suspend fun handleDirectUpload(call: io.ktor.server.application.ApplicationCall) = withContext(Dispatchers.IO) {
        val multipart = call.receiveMultipart()
        var totalReceivedInRequest = 0L
        multipart.forEachPart { part ->
            if (part is PartData.FileItem) {
                val originalName = (part.originalFileName ?: "unknown_upload.bin")
                    .substringAfterLast('/')
                    .substringAfterLast('\\')
                    .takeUnless { it.isBlank() || it == "." || it == ".." } ?: "unknown_upload.bin"

                // Register the incoming file with the payload manager
                val cacheUri = payloadManager.registerIncomingNetworkFile(originalName, -1L, null).uri ?: return@forEachPart

                try {
                    val outputStream = context.contentResolver.openOutputStream(cacheUri) ?: return@forEachPart
                    outputStream.use { out ->
                        part.streamProvider().use { input ->
                            val buffer = ByteArray(BUFFER_CAPACITY)
                            while (true) {
                                val byteRead = input.read(buffer, 0, buffer.size)
                                if (byteRead == -1) break
                                out.write(buffer, 0, byteRead)
                                totalReceivedInRequest += byteRead
                                totalBytesReceived.addAndGet(byteRead.toLong())
                                TransferStateRepository.addBytesReceived(byteRead.toLong())
                            }
                        }
                    }
                } catch (e: Exception) { if (e is CancellationException) return@forEachPart }
            }
            part.dispose()
        }
        call.respondText("""{"success":true,"received":$totalReceivedInRequest}""", ContentType.Application.Json)
    }

    private suspend fun streamAllFilesAsZip(channel: ByteWriteChannel, files: List<SharedFile>) = withContext(Dispatchers.IO) {
        // Blocking OutputStream bridge onto the response channel for ZipOutputStream
        val outputStream = object : OutputStream() {
            override fun write(b: Int) {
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
            ZipOutputStream(BufferedOutputStream(outputStream, BUFFER_CAPACITY)).use { zipOut ->
                val buffer = ByteArray(BUFFER_CAPACITY)
                val registeredNames = mutableSetOf<String>()

                for (sharedFile in files) {
                    val uri = sharedFile.uri ?: continue
                    var currentFileName = sharedFile.name
                    if (currentFileName in registeredNames) currentFileName = "${System.currentTimeMillis()}_$currentFileName"
                    registeredNames.add(currentFileName)
                    try {
                        zipOut.putNextEntry(ZipEntry(currentFileName).apply { time = System.currentTimeMillis() })
                        openInputStreamForUri(uri)?.use { inStream ->
                            while (true) {
                                val bytesRead = inStream.read(buffer)
                                if (bytesRead == -1 || channel.isClosedForWrite) break
                                zipOut.write(buffer, 0, bytesRead)
                                totalBytesSent.addAndGet(bytesRead.toLong())
                                TransferStateRepository.addBytesSent(bytesRead.toLong())
                            }
                        }
                        zipOut.closeEntry()
                    } catch (e: Exception) { if (e is CancellationException || e is SocketException) break }
                }
                zipOut.finish()
                zipOut.flush()
            }
        } catch (e: Exception) {}
    }

    private suspend fun handleSseStream(call: io.ktor.server.application.ApplicationCall) {
        this.activeConnectedPeers.incrementAndGet()
        TransferStateRepository.updatePeersCount(this.activeConnectedPeers.get())

        call.response.cacheControl(CacheControl.NoCache(null))
        call.response.header(HttpHeaders.ContentType, "text/event-stream")
        call.response.header(HttpHeaders.Connection, "keep-alive")

        var lastClipId: String? = null
        var lastFilesFingerprint = ""

        try {
            call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                while (true) {
                    val currentClip = TransferStateRepository.clipboardText.value
                    val currentFiles = TransferStateRepository.files.value
                    val newClipId = currentClip?.id ?: ""
                    val currentFilesList = currentFiles.filterIsInstance<SharedFile>()
                    val newFilesFingerprint = currentFilesList.joinToString("|") { it.id }

                    if (newClipId != lastClipId || newFilesFingerprint != lastFilesFingerprint) {
                        lastClipId = newClipId
                        lastFilesFingerprint = newFilesFingerprint
                        val filesJson = currentFilesList.joinToString(",") { f -> """{"id":"${f.id}","name":"${f.name.replace("\"", "\\\"")}","sizeBytes":${f.sizeBytes},"sizeFormatted":"${f.getFormattedSize()}","mimeType":"${f.mimeType}"}""" }
                        val clipJson = currentClip?.let {
                            val escapedContent = it.content.replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                            """{"content":"$escapedContent","source":"${it.source.replace("\"", "\\\"")}","timestamp":${it.timestamp},"id":"${it.id}","masked":${SnippetSecurityManager.shouldAutoMask(it.content)}}"""
                        } ?: """{"content":"","source":"QuietDrop","timestamp":0,"id":"","masked":false}"""
                        write("data: {\"files\":[$filesJson],\"clipboard\":$clipJson}\n\n")
                        flush()
                    }
                    write(": heartbeat\n\n")
                    flush()
                    delay(1200)
                }
            }
        } finally {
            this.activeConnectedPeers.decrementAndGet()
            TransferStateRepository.updatePeersCount(this.activeConnectedPeers.get())
        }
    }
}
