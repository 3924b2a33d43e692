/*
 * Serves the latest beamed clipboard entry to a Ktor request once the caller passes a blocked-IP
 * check and then a PIN check.
 */
package com.mellaria.network

import com.mellaria.data.TransferStateRepository
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun TransferServer.fetchClipboard(pipelineContext: PipelineContext<Unit, ApplicationCall>) {
    val clientIp = pipelineContext.call.request.local.remoteHost
    // Blocked hosts get 403 before any PIN check, even with a valid PIN.
    if (TransferStateRepository.isIpBlocked(clientIp)) {
        pipelineContext.call.respond(HttpStatusCode.Forbidden, "Access Denied")
        return
    }
    
    if (!isPinAuthorized(pipelineContext.call)) {
        pipelineContext.call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "pin_required"))
        return
    }

    val clip = TransferStateRepository.beamedClipboard.value
    if (clip != null) {
        pipelineContext.call.respond(HttpStatusCode.OK, jsonOf(
            "text" to clip.text,
            "sender" to clip.sender,
            "timestamp" to clip.timestamp
        ))
    } else {
        // With no clip, the reply is still 200, with blank text and sender and no timestamp.
        pipelineContext.call.respond(HttpStatusCode.OK, mapOf("text" to "", "sender" to ""))
    }
}
