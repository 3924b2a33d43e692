/*
 * Serves the browser client's HTML page. Blocked addresses get 403, and any other caller is
 * recorded as a Connected peer with no PIN check. The page is sent gzip-compressed when
 * Accept-Encoding allows it, and as plain bytes otherwise.
 */
package com.mellaria.network

import com.mellaria.data.TransferStateRepository
import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.response.cacheControl
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext

/**
 * Both branches label the body as UTF-8 HTML, and in the gzip case Content-Encoding tells the
 * client to decompress it first.
 */
private val HTML_UTF8 = ContentType.Text.Html.withCharset(Charsets.UTF_8)

internal suspend fun PipelineContext<Unit, ApplicationCall>.serveIndexPage(server: TransferServer) {
    val clientIp = call.request.local.remoteHost
    if (TransferStateRepository.isIpBlocked(clientIp)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond("Access Denied")
        return
    }

    val ua = call.request.header(HttpHeaders.UserAgent)
    val (dev, br) = server.parseUserAgent(ua)
    TransferStateRepository.registerOrUpdatePeer(clientIp, dev, br, "Connected")

    val acceptEncoding = call.request.header(HttpHeaders.AcceptEncoding)

    // This is set before the branch so both responses carry it, and browsers revalidate instead of
    // reusing a stored page.
    call.response.cacheControl(CacheControl.NoCache(null))
    if (WebClientAssets.supportsGzip(acceptEncoding)) {
        call.response.header(HttpHeaders.ContentEncoding, "gzip")
        call.respondBytes(WebClientAssets.getGzipBytes(server.context), HTML_UTF8)
    } else {
        call.respondBytes(WebClientAssets.getHtmlBytes(server.context), HTML_UTF8)
    }
}
