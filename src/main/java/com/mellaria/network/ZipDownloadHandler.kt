/*
 * Streams every shared file as a single zip attachment. It first runs the same blocked-address and
 * PIN checks as the single-file route, answers an empty file list with 404, and records the client
 * as a peer. Status and Content-Disposition are set before the body writer starts, and the
 * server's zip routine writes into the response channel as it goes.
 */
package com.mellaria.network

import com.mellaria.data.TransferStateRepository
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.zipDownload(server: TransferServer) {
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

    val files = server.payloadManager.getAllFiles()
    if (files.isEmpty()) {
        call.respond(HttpStatusCode.NotFound, "No files available to zip")
        return
    }

    val userAgent = call.request.header(HttpHeaders.UserAgent)
    val (device, browser) = server.parseUserAgent(userAgent)
    TransferStateRepository.registerOrUpdatePeer(clientIp, device, browser, "Downloading All (ZIP)")

    // The status and headers have to be set here, before respondBytesWriter starts sending,
    // because they go out ahead of the body.
    call.response.status(HttpStatusCode.OK)
    call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"MellaRia_Files.zip\"")

    // Content-Type cannot be set as a plain response header, so it goes with the body
    call.respondBytesWriter(ContentType.Application.Zip) {
        server.streamAllFilesAsZip(this, files)
    }
}
