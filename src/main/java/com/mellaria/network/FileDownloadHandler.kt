/*
 * Serves one shared file. Blocked addresses get 403 and failed PIN checks get 401, both before the
 * fileId parameter is read. The file is found by id or by a case-insensitive name scan, the client
 * is recorded as a peer, and the server's range handler writes the body.
 */
package com.mellaria.network

import com.mellaria.data.SharedFile
import com.mellaria.data.TransferStateRepository
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.net.URLDecoder

suspend fun PipelineContext<Unit, ApplicationCall>.fileDownload(server: TransferServer) {
    val call = this.context
    val clientIp = call.request.local.remoteHost
    if (TransferStateRepository.isIpBlocked(clientIp)) {
        call.respond(HttpStatusCode.Forbidden, "Access Denied")
        return
    }
    if (!server.isPinAuthorized(call)) {
        call.respond(HttpStatusCode.Unauthorized, "PIN required to download")
        return
    }

    val fileIdParam = call.parameters["fileId"]
    // A missing parameter becomes an empty string, and a malformed escape keeps the raw value; for
    // example "a%20b.txt" decodes to "a b.txt".
    val decodedId = try { URLDecoder.decode(fileIdParam ?: "", "UTF-8") } catch (e: Exception) { fileIdParam ?: "" }

    var file: SharedFile? = null
    if (fileIdParam != null) {
        file = server.payloadManager.getFileById(fileIdParam)
        if (file == null) {
            // Fall back to matching by id or by raw/decoded file name, ignoring case
            val iterator = server.payloadManager.getAllFiles().iterator()
            while (iterator.hasNext()) {
                val f = iterator.next()
                // The first match in iteration order wins, so duplicate names resolve to whichever
                // file the list yields first.
                if (f.id.equals(fileIdParam, true) || f.name.equals(fileIdParam, true) || f.name.equals(decodedId, true)) {
                    file = f
                    break
                }
            }
        }
    }

    // A file whose uri is null is answered exactly like an unknown id.
    if (file == null || file.uri == null) {
        call.respond(HttpStatusCode.NotFound, "File not found or unlinked")
        return
    }

    // Record the download in the peer list
    val userAgent = call.request.header(HttpHeaders.UserAgent)
    val (device, browser) = server.parseUserAgent(userAgent)
    TransferStateRepository.registerOrUpdatePeer(clientIp, device, browser, "Downloading ${file.name}")

    server.handleRangeDownload(call, file)
}
