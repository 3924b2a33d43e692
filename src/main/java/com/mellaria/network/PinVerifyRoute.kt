/*
 * Checks a client's PIN and reports the result, turning away blocked IPs with 403 before the PIN
 * is looked at.
 */
package com.mellaria.network

import com.mellaria.data.TransferStateRepository
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.handlePinVerify(server: TransferServer) {
    val call = context
    val clientIp = call.request.local.remoteHost
    if (TransferStateRepository.isIpBlocked(clientIp)) {
        call.respond(HttpStatusCode.Forbidden, "Access Denied")
        return
    }

    // The user agent is parsed before the PIN decision, though only the success branch uses the
    // device and browser values.
    val ua = call.request.header(HttpHeaders.UserAgent)
    val (dev, br) = server.parseUserAgent(ua)

    if (server.isPinAuthorized(call)) {
        TransferStateRepository.registerOrUpdatePeer(clientIp, dev, br, "Verified")
        call.respond(HttpStatusCode.OK, mapOf("status" to "ok"))
    } else {
        call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid_pin"))
    }
}
