/*
 * Receives a multipart upload and streams each file part into a file created by the server's
 * payload manager. Every chunk read adds to both the server's byte counter and the shared transfer
 * repository, so progress shows while the upload is still running. Each finished file is handed to
 * the Android media scanner and recorded as received. The client gets a JSON reply with the number
 * of files stored, or a JSON error with status 500 if anything throws.
 */
package com.mellaria.network

import android.media.MediaScannerConnection
import com.mellaria.data.TransferStateRepository
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.util.reflect.typeInfo

suspend fun ApplicationCall.handleDirectUpload(server: TransferServer) {
    try {
        // A missing body becomes an exception here, so it ends in the catch block's 500 reply.
        val multipartData = receiveNullable<MultiPartData>()
            ?: throw CannotTransformContentToTypeException(typeInfo<MultiPartData>().kotlinType!!)
        
        var uploadedCount = 0
        multipartData.forEachPart { part ->
            if (part is PartData.FileItem) {
                // Keeps only the last path segment after either separator. For example,
                // "dir/sub\\photo.jpg" becomes "photo.jpg", while "../.." reduces to ".." and
                // falls back to a timestamp name.
                val filename = part.originalFileName
                    ?.substringAfterLast('/')
                    ?.substringAfterLast('\\')
                    ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
                    ?: "upload_${System.currentTimeMillis()}"
                val targetFile = server.payloadManager.createTargetUploadFile(filename)
                
                targetFile.outputStream().buffered(server.BUFFER_CAPACITY).use { fos ->
                    part.streamProvider().use { ins ->
                        val buffer = ByteArray(server.BUFFER_CAPACITY)
                        var bytesRead: Int
                        // Copies until read returns -1, counting each chunk's bytes as it is
                        // written.
                        while (ins.read(buffer).also { bytesRead = it } != -1) {
                            fos.write(buffer, 0, bytesRead)
                            server.totalBytesReceived.addAndGet(bytesRead.toLong())
                            TransferStateRepository.addBytesReceived(bytesRead.toLong())
                        }
                        fos.flush()
                    }
                }
                
                // Let the media scanner index the received file
                try {
                    MediaScannerConnection.scanFile(
                        server.context.applicationContext,
                        arrayOf(targetFile.absolutePath),
                        null,
                        null
                    )
                } catch (_: Exception) {}

                // Runs after the output stream is closed, so length() reports the bytes actually
                // written.
                TransferStateRepository.recordReceivedFile(targetFile.name, targetFile.length(), targetFile.absolutePath)
                uploadedCount++
            }
            // Every part is disposed, including non-file parts that are otherwise skipped.
            part.dispose()
        }
        
        respondText(
            """{"status":"success","uploadedFiles":$uploadedCount}""",
            ContentType.Application.Json,
            HttpStatusCode.OK
        )
    } catch (e: Exception) {
        val errMsg = e.localizedMessage ?: "Upload failed"
        val escapedErr = errMsg.replace("\"", "\\\"")
        respondText(
            """{"status":"error","message":"$escapedErr"}""",
            ContentType.Application.Json,
            HttpStatusCode.InternalServerError
        )
    }
}
