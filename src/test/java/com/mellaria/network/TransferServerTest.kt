/*
 * Runs the station's HTTP routes over loopback. setUp stages two cache files in a payload manager,
 * draws a session PIN and starts a CIO engine on a free port with TransferServer's transferModule
 * installed, and each test drives it through java.net.http. Requests carry the PIN in the
 * X-MellaRia-PIN header unless a test passes it in the query or leaves it out. The assertions
 * check both the HTTP replies and the repository, system clipboard and toast state that the routes
 * update.
 */
package com.mellaria.network

import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.mellaria.data.FilePayloadManager
import com.mellaria.freshPayloadManager
import com.mellaria.data.TransferStateRepository
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The browser jobs over loopback, through the routing that TransferServer.start() installs after its license check. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransferServerTest {

    private lateinit var context: Context
    private lateinit var manager: FilePayloadManager
    private lateinit var engine: ApplicationEngine
    private lateinit var pin: String
    private lateinit var fileA: File
    private lateinit var fileB: File
    /**
     * Binding port 0 gets a free port from the OS. The socket is closed at once, and the number is
     * reused for the engine and every URL.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * One client serves the whole test, and every call goes through send.
     */
    private val client = HttpClient.newHttpClient()

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        manager = freshPayloadManager(context)
        // The repository is shared across tests. Stopping it clears peers and blocks, and clearing
        // the clipboard empties beamed text and history, before each run.
        TransferStateRepository.setServerRunning(false)
        TransferStateRepository.clearClipboard()
        // Thirty-one bytes of text, used below for the Range check.
        fileA = File(context.cacheDir, "notes.txt").apply { writeText("hello from the phone 0123456789") }
        // 3000 bytes cycling through 0..255, compared byte for byte after download and after
        // unzip.
        fileB = File(context.cacheDir, "photo.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        runBlocking {
            // addUri suspends, hence runBlocking. The staging order puts notes.txt at index 0 and
            // photo.bin at index 1, which the JSON and download tests rely on.
            manager.addUri(Uri.fromFile(fileA))
            manager.addUri(Uri.fromFile(fileB))
        }
        // Drawn before the server starts; the QR test and the protected routes compare against
        // this value.
        pin = TransferStateRepository.generateNewSessionPin()
        val server = TransferServer(context, manager, "127.0.0.1", port)
        // transferModule is an extension declared inside TransferServer, so with(server) supplies
        // the dispatch receiver. start(wait = false) does not block the test thread.
        engine = embeddedServer(CIO, port = port, host = "127.0.0.1") { with(server) { transferModule() } }
            .start(wait = false)
    }

    /**
     * A zero grace period and a zero timeout make the engine stop at once.
     */
    @After
    fun tearDown() = engine.stop(0, 0)

    /** Sends from another thread and idles the main looper meanwhile, for handlers that switch to Dispatchers.Main. */
    private fun <T> send(request: HttpRequest, body: HttpResponse.BodyHandler<T>): HttpResponse<T> {
        // sendAsync runs the exchange on the client's own threads, leaving this thread free to
        // idle the looper.
        val future = client.sendAsync(request, body)
        while (!future.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep keeps the loop from spinning. future.get() then returns the response
            // or rethrows its failure.
            Thread.sleep(5)
        }
        return future.get()
    }

    /**
     * withPin = false leaves the header off, for open routes or for tests that put pin= in the
     * query instead.
     */
    private fun request(path: String, withPin: Boolean = true) = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
        .apply { if (withPin) header("X-MellaRia-PIN", pin) }

    /**
     * Extra headers come as name, value pairs, as HttpRequest.Builder.headers expects. The body is
     * kept as raw bytes so gzip, zip and PNG replies survive intact.
     */
    private fun get(path: String, withPin: Boolean = true, vararg headers: String): HttpResponse<ByteArray> =
        send(request(path, withPin).apply { if (headers.isNotEmpty()) headers(*headers) }.build(), HttpResponse.BodyHandlers.ofByteArray())

    /**
     * Sends the JSON as a string body and reads the reply as text.
     */
    private fun postJson(path: String, json: String, withPin: Boolean = true) = send(
        request(path, withPin).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
        HttpResponse.BodyHandlers.ofString()
    )

    /** The one peer: Ktor's remoteHost, the address the routes record and block, resolves loopback to a host name. */
    private fun peer() = TransferStateRepository.connectedPeersList.value.single()

    @Test
    fun indexPageIsServedPlainAndGzippedAndRegistersThePeer() {
        // The index page needs no PIN, and with gzip accepted the body comes compressed.
        val gz = get("/", false, "Accept-Encoding", "gzip")
        assertEquals(200, gz.statusCode())
        assertEquals("gzip", gz.headers().firstValue("Content-Encoding").get())
        assertTrue(gz.headers().firstValue("Content-Type").get().startsWith("text/html"))
        val html = GZIPInputStream(gz.body().inputStream()).readBytes().decodeToString()
        assertTrue(html.contains("/api/verify-pin"))
        // The plain reply must equal the decompressed one.
        assertEquals(html, get("/", false).body().decodeToString())
        // Serving the page alone registers the peer, with the activity Connected.
        assertEquals("Connected", peer().currentActivity)
    }

    @Test
    fun pinVerifyAcceptsTheSessionPinOnly() {
        // A wrong PIN is refused and registers no peer; only the right one marks the peer
        // Verified.
        assertEquals(401, get("/api/verify-pin?pin=0000", false).statusCode())
        assertTrue(TransferStateRepository.connectedPeersList.value.isEmpty())
        assertEquals(200, get("/api/verify-pin?pin=$pin", false).statusCode())
        assertEquals("Verified", peer().currentActivity)
    }

    @Test
    fun fileListIsTheStagedFilesAsJson() {
        val files = JSONArray(get("/api/files").body().decodeToString())
        // There is one entry per staged file, in staging order.
        assertEquals(2, files.length())
        assertEquals("notes.txt", files.getJSONObject(0).getString("name"))
        assertEquals(3000L, files.getJSONObject(1).getLong("sizeBytes"))
        // 3000 / 1024 ≈ 2.93, shown as 2.9 KB.
        assertEquals("2.9 KB", files.getJSONObject(1).getString("sizeFormatted"))
    }

    @Test
    fun downloadByIdOrNameWithRangeAndInline() {
        // Index 1 is photo.bin. Downloads resolve by this id as well as by file name.
        val id = manager.getAllFiles()[1].id
        val full = get("/download/$id")
        assertEquals(200, full.statusCode())
        assertArrayEquals(fileB.readBytes(), full.body())
        // Without inline, the file is offered as an attachment.
        assertTrue(full.headers().firstValue("Content-Disposition").get().startsWith("attachment"))

        // Ranges are inclusive: bytes 6 to 9 of "hello from the phone 0123456789" spell "from",
        // and 31 is the full length.
        val part = get("/download/notes.txt?inline=true", true, "Range", "bytes=6-9")
        assertEquals(206, part.statusCode())
        assertEquals("from", part.body().decodeToString())
        assertEquals("bytes 6-9/31", part.headers().firstValue("Content-Range").get())
        assertTrue(part.headers().firstValue("Content-Disposition").get().startsWith("inline"))
        // The content type follows the .txt name.
        assertTrue(part.headers().firstValue("Content-Type").get().startsWith("text/plain"))
        assertEquals(404, get("/download/missing.txt").statusCode())
    }

    @Test
    fun zipHoldsEveryStagedFileAndIs404WhenNoneIs() {
        val entries = mutableMapOf<String, ByteArray>()
        // generateSequence ends when nextEntry returns null, and readBytes reads the current entry
        // up to its end.
        ZipInputStream(get("/download/all.zip").body().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        assertEquals(fileA.readText(), entries.getValue("notes.txt").decodeToString())
        assertArrayEquals(fileB.readBytes(), entries.getValue("photo.bin"))
        // With nothing staged, the archive route answers 404 instead of sending an empty zip.
        manager.getAllFiles().forEach { manager.removeFile(it.id) }
        assertEquals(404, get("/download/all.zip").statusCode())
    }

    @Test
    fun uploadIsSavedOnThePhoneAndRecorded() {
        // A hand-built multipart body with a single part whose file name carries ../.
        val boundary = "----mellaria"
        val body = "--$boundary\r\nContent-Disposition: form-data; name=\"files\"; filename=\"../report.txt\"\r\n" +
            "Content-Type: text/plain\r\n\r\nuploaded text\r\n--$boundary--\r\n"
        val response = send(
            request("/api/upload").header("Content-Type", "multipart/form-data; boundary=$boundary")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        assertEquals(200, response.statusCode())
        assertEquals(1, JSONObject(response.body()).getInt("uploadedFiles"))
        val record = TransferStateRepository.recentlyReceivedFiles.value.first()
        // The ../ directory part is dropped and only report.txt is kept as the name.
        assertEquals("report.txt", record.name)
        assertEquals("uploaded text", File(record.path).readText())
        // Uploading also registers the sender, with this activity.
        assertEquals("Uploading files", peer().currentActivity)
    }

    @Test
    fun beamedTextReachesRepositoryClipboardAndHistory() {
        // Whitespace-only text gets 400 and sets nothing.
        assertEquals(400, postJson("/api/clipboard", """{"text":"   "}""").statusCode())
        assertEquals(null, TransferStateRepository.beamedClipboard.value)

        assertEquals(200, postJson("/api/clipboard", """{"text":"beamed from a browser"}""").statusCode())
        assertEquals("beamed from a browser", TransferStateRepository.beamedClipboard.value!!.text)
        // Beamed text also lands on the system clipboard and in a toast.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("beamed from a browser", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("beamed from a browser"))

        val latest = JSONObject(get("/api/clipboard").body().decodeToString())
        assertEquals("beamed from a browser", latest.getString("text"))
        // The timestamp comes from the clock, so it is only checked to be positive.
        assertTrue(latest.getLong("timestamp") > 0)
        val history = JSONArray(get("/api/clipboard/history").body().decodeToString())
        assertEquals(1, history.length())
        // Text that came from a browser is marked with isFromSelf false.
        assertEquals(false, history.getJSONObject(0).getBoolean("isFromSelf"))
    }

    @Test
    fun qrCodeCarriesTheUrlWithThePin() {
        // NATIVE graphics mode gives the PNG real pixels, so ZXing can read the code back.
        val response = get("/api/qr")
        assertEquals("image/png", response.headers().firstValue("Content-Type").get())
        val bitmap = BitmapFactory.decodeByteArray(response.body(), 0, response.body().size)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // getPixels fills ARGB ints, the form RGBLuminanceSource takes, and HybridBinarizer turns
        // them into black and white for the reader.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        // The code holds the station URL with the PIN as a query parameter.
        assertEquals("http://127.0.0.1:$port/?pin=$pin", text)
    }

    @Test
    fun eventStreamCarriesSpeedPeersFilesChangedAndBeamedText() {
        // Posted first so that the stream's first event carries a clipboard text containing a tab.
        postJson("/api/clipboard", """{"text":"col1\tcol2"}""")
        val response = send(
            request("/api/events?pin=$pin", false).build(),
            HttpResponse.BodyHandlers.ofLines()
        )
        // ofLines hands the body over line by line as it streams, so the first data line can be
        // read without waiting for the stream to end.
        assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/event-stream"))
        val data = response.body().filter { it.startsWith("data: ") }.findFirst().get()
        val event = JSONObject(data.removePrefix("data: "))
        // No transfer is running, so the speed is zero. The one peer is the client that posted the
        // text, and both staged files are counted.
        assertEquals(0.0, event.getDouble("speedMBs"), 1e-9)
        assertEquals(1, event.getInt("peers"))
        assertEquals(2, event.getInt("filesCount"))
        assertTrue(event.getBoolean("filesChanged"))
        // JSON allows no raw control characters in a string: a browser's JSON.parse would drop the event.
        assertFalse(data.contains('\t'))
        // Parsed back, the escaped tab comes out as a real tab again.
        assertEquals("col1\tcol2", event.getJSONObject("clipboard").getString("text"))
    }

    @Test
    fun blockedIpGets403BeforeThePinAndAMissingPinGets401() {
        // Every route in this list needs the PIN.
        val protected = listOf("/api/files", "/api/clipboard", "/api/clipboard/history", "/api/qr", "/download/all.zip", "/download/notes.txt", "/api/events")
        protected.forEach { assertEquals(it, 401, get(it, false).statusCode()) }
        // A wrong PIN in the query counts as none, and upload is refused with 401 whatever its
        // body.
        assertEquals(401, get("/api/files?pin=9999", false).statusCode())
        assertEquals(401, postJson("/api/upload?pin=9999", "{}", false).statusCode())

        get("/api/verify-pin?pin=$pin", false)
        // Verifying registers the peer so its address can be blocked. After that, every route,
        // even the open index page and verify-pin, answers 403 although a valid PIN header is
        // sent, so the block is checked first.
        TransferStateRepository.blockPeer(peer().ip)
        (protected + "/" + "/api/verify-pin?pin=$pin").forEach { assertEquals(it, 403, get(it).statusCode()) }
        // POST routes are blocked the same way.
        assertEquals(403, postJson("/api/clipboard", """{"text":"x"}""").statusCode())
    }
}
