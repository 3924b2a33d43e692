/*
 * Answers a request for the shared file list. It checks the IP block list first and the PIN
 * second, so a blocked client gets 403 even when its PIN would pass.
 */
package com.mellaria.network

import com.mellaria.data.TransferStateRepository
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleFileList(server: TransferServer) {
    val call = context
    val clientIp = call.request.local.remoteHost
    if (TransferStateRepository.isIpBlocked(clientIp)) {
        call.respond(HttpStatusCode.Forbidden, "Access Denied")
        return
    }
    if (!server.isPinAuthorized(call)) {
        call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "pin_required"))
        return
    }
    val ua = call.request.header(HttpHeaders.UserAgent)
    val (dev, br) = server.parseUserAgent(ua)
    // The peer is registered only after both checks pass, so rejected clients never show up with
    // the Viewing files status.
    TransferStateRepository.registerOrUpdatePeer(clientIp, dev, br, "Viewing files")
    val files = server.payloadManager.getAllFiles()
    call.respond(HttpStatusCode.OK, files)
}
