package com.mellaria.network

import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Loads the browser UI HTML from assets and caches raw/gzip bytes for zero-dependency gzip via
 * [java.util.zip.GZIPOutputStream] when the client advertises gzip support.
 */
object WebClientAssets {

    private const val ASSET_PATH = "web/index.html"

    /**
     * Volatile lets the unlocked first check see a fully published array. Callers receive the
     * cached array itself, not a copy.
     */
    @Volatile
    private var cachedRawHtml: ByteArray? = null

    @Volatile
    private var cachedGzipHtml: ByteArray? = null

    fun getHtmlBytes(context: Context): ByteArray {
        cachedRawHtml?.let { return it }
        synchronized(this) {
            cachedRawHtml?.let { return it }
            val loaded = loadAssetBytes(context, ASSET_PATH)
            cachedRawHtml = loaded
            return loaded
        }
    }

    fun getGzipBytes(context: Context): ByteArray {
        cachedGzipHtml?.let { return it }
        // Both getters lock the same object, and the lock is reentrant, so calling getHtmlBytes
        // here cannot deadlock.
        synchronized(this) {
            cachedGzipHtml?.let { return it }
            val raw = getHtmlBytes(context)
            val out = ByteArrayOutputStream()
            // Closing the stream writes the gzip trailer. It has to happen before toByteArray, or
            // the output is truncated.
            GZIPOutputStream(out).use { gzip ->
                gzip.write(raw)
            }
            val gz = out.toByteArray()
            cachedGzipHtml = gz
            return gz
        }
    }

    /**
     * A plain substring match: any header mentioning gzip returns true, and quality values are not
     * parsed.
     */
    fun supportsGzip(acceptEncodingHeader: String?): Boolean =
        acceptEncodingHeader?.contains("gzip", ignoreCase = true) == true

    private fun loadAssetBytes(context: Context, path: String): ByteArray {
        return try {
            context.assets.open(path).use { input ->
                input.readBytes()
            }
        } catch (e: Exception) {
            // Fallback page if the asset can't be read
            FALLBACK_MINIMAL_HTML.toByteArray(Charsets.UTF_8)
        }
    }

    // Minimal safe fallback page (not used in normal flows where the asset exists)
    private val FALLBACK_MINIMAL_HTML = """
        <!DOCTYPE html>
        <html>
        <head>
          <meta name="viewport" content="width=device-width,initial-scale=1">
          <title>MellaRia</title>
          <style>body{background:#0b0f19;color:#fff;font-family:sans-serif;padding:24px;text-align:center;}</style>
        </head>
        <body>
          <h2>MellaRia Station Active</h2>
          <p>Ready for offline transfers.</p>
        </body>
        </html>
    """.trimIndent()
}
