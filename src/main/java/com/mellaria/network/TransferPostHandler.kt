/*
 * Serves a text-transfer POST: after IP and PIN checks it reads the JSON text field, stores it in
 * the repository and passes it to the server on the main dispatcher.
 */
package com.mellaria.network

import com.mellaria.data.TransferStateRepository
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleTransferPost(server: TransferServer) {
    val clientIp = call.request.local.remoteHost

    // Blocked IPs are refused before the PIN check.
    if (TransferStateRepository.isIpBlocked(clientIp)) {
        call.respond(HttpStatusCode.Forbidden, "Access Denied")
        return
    }

    if (!server.isPinAuthorized(call)) {
        call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "pin_required"))
        return
    }
    
    val ua = call.request.header(HttpHeaders.UserAgent)
    // Only the first component of the parsed user agent is kept, as the device label.
    val (dev) = server.parseUserAgent(ua)

    try {
        val text = call.receiveText()
        val json = JSONObject(text)
        // A missing key gives an empty string, rejected below.
        val receivedText = json.optString("text", "")

        if (receivedText.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "empty_text"))
            return
        }

        TransferStateRepository.updateClipboard(receivedText, dev)

        withContext(Dispatchers.Main) {
            server.copyBeamedText(receivedText, dev)
        }
        call.respond(HttpStatusCode.OK, mapOf("status" to "ok"))
    } catch (e: Exception) {
        // Any exception here, including malformed JSON, becomes a 400 with its message or Invalid
        // JSON.
        call.respond(HttpStatusCode.BadRequest, mapOf("error" to (e.localizedMessage ?: "Invalid JSON")))
    }
}
