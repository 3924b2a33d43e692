/*
 * Answers a request with the stored clipboard history as a JSON list, but only after two gates. A
 * blocked client address gets 403, and a call failing the server's PIN check gets 401 with a
 * pin_required error body. Both gates return early, so rejected callers never read the history.
 */
package com.mellaria.network

import com.mellaria.data.TransferStateRepository
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.respondHistory(
  server: TransferServer,
) {
  val clientIp = call.request.local.remoteHost
  if (TransferStateRepository.isIpBlocked(clientIp)) {
    call.respond(HttpStatusCode.Forbidden, "Access Denied")
    return
  }
  if (!server.isPinAuthorized(call)) {
    call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "pin_required"))
    return
  }
  // Each entry becomes a plain JSON object, so the response carries only these five fields.
  val history = TransferStateRepository.clipboardHistory.value.map {
    jsonOf(
      "id" to it.id,
      "text" to it.text,
      "sender" to it.sender,
      "timestamp" to it.timestamp,
      "isFromSelf" to it.isFromSelf,
    )
  }
  // An empty history still answers 200 with an empty JSON list.
  call.respond(HttpStatusCode.OK, history)
}
