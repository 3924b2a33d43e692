/*
 * Serves the event stream route: blocked addresses get 403, callers failing the PIN check get 401
 * with a pin_required body, and the rest are recorded as a Connected peer before the server's
 * stream handler takes the call.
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

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleSseRequest(server: TransferServer) {
    val clientIp = call.request.local.remoteHost
    if (TransferStateRepository.isIpBlocked(clientIp)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond("Access Denied")
        return
    }
    // This runs after the block check, so a blocked address gets 403 whether or not it has a PIN.
    if (!server.isPinAuthorized(call)) {
        call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "pin_required"))
        return
    }

    val ua = call.request.header(HttpHeaders.UserAgent)
    val (dev, br) = server.parseUserAgent(ua)
    TransferStateRepository.registerOrUpdatePeer(clientIp, dev, br, "Connected")

    server.handleSseStream(call)
}
