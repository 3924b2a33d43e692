/*
 * Serves a PNG QR code encoding this server's address, behind the same blocked-address and PIN
 * gates as the history route. The URL is built from the request's Host header and the current
 * session PIN. ZXing encodes it into a bit matrix, which is painted into an Android bitmap and
 * compressed to PNG bytes. Any exception along the way answers 500 with a plain text message.
 */
package com.mellaria.network

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.mellaria.data.TransferStateRepository
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext
import java.io.ByteArrayOutputStream

suspend fun PipelineContext<Unit, ApplicationCall>.respondQr(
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
  try {
    val pin = TransferStateRepository.sessionPin.value
    // Fall back to the default hotspot address when the client sent no Host header
    val host = call.request.header(HttpHeaders.Host) ?: "192.168.43.1:${server.port}"
    // An empty PIN leaves out the query, so the link opens the root page without a pin parameter.
    val url = if (pin.isNotEmpty()) {
      "http://$host/?pin=$pin"
    } else {
      "http://$host/"
    }

    val writer = QRCodeWriter()
    val bitMatrix = writer.encode(
      url,
      BarcodeFormat.QR_CODE,
      400,
      400,
      mapOf(EncodeHintType.MARGIN to 1),
    )
    val w = bitMatrix.width
    val h = bitMatrix.height
    // Row-major buffer where pixel (x, y) sits at y * w + x, matching the stride w passed to
    // setPixels.
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
      val offset = y * w
      for (x in 0 until w) {
        pixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
      }
    }
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    val stream = ByteArrayOutputStream()
    // PNG is lossless, so the quality value 100 has no effect here.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    val pngBytes = stream.toByteArray()

    call.respondBytes(pngBytes, ContentType.Image.PNG, HttpStatusCode.OK)
  } catch (e: Exception) {
    call.respond(HttpStatusCode.InternalServerError, "Error generating QR")
  }
}
