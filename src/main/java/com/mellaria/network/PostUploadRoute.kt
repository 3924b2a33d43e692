/*
 * Accepts a direct upload: blocked addresses get 403, callers failing the PIN check get 401 with a
 * pin_required body, and the rest are recorded as a peer with status "Uploading files" before
 * handleDirectUpload takes the call.
 */
package com.mellaria.network

import com.mellaria.data.TransferStateRepository
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.postUploadRoute(server: TransferServer) {
    val clientIp = call.request.local.remoteHost
    if (TransferStateRepository.isIpBlocked(clientIp)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond("Access Denied")
        return
    }
    if (!server.isPinAuthorized(call)) {
        // The status is set first and the map is sent after, so the pin_required body goes out
        // under 401.
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(mapOf("error" to "pin_required"))
        return
    }
    val ua = call.request.header(HttpHeaders.UserAgent)
    val (dev, br) = server.parseUserAgent(ua)
    TransferStateRepository.registerOrUpdatePeer(clientIp, dev, br, "Uploading files")
    call.handleDirectUpload(server)
}
