/*
 * Drives the Compose screens inside a launched MainActivity through ComposeScreen: the License
 * screen's key checks, the file picker with documents and installed apps, and the active station
 * screen. Work that runs on Dispatchers.IO is waited for with await, which idles the looper until
 * a condition holds. What the screen shows is then cross-checked against the payload manager and
 * TransferStateRepository. setUp gives each test a fresh payload manager and a reset repository.
 */
package com.mellaria.ui

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.activity.compose.setContent
import com.mellaria.ComposeScreen
import com.mellaria.data.FilePayloadManager
import com.mellaria.data.TransferStateRepository
import com.mellaria.data.crypto.LicenseManager
import com.mellaria.freshPayloadManager
import com.mellaria.service.TransferService
import com.mellaria.ui.screens.FilePickerScreen
import com.mellaria.ui.theme.MellaRiaTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var manager: FilePayloadManager

    @Before
    fun setUp() {
        manager = freshPayloadManager(context)
        TransferStateRepository.run { setServerRunning(false); clearClipboard(); resetCounters() }
    }

    /**
     * Returns a fully set-up MainActivity; without a license it opens on the License screen.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun picker(): Pair<MainActivity, ComposeScreen> {
        val activity = main()
        // Replaces the activity's content with the picker bound to this test's manager, skipping
        // the License screen; the trailing lambda does nothing here.
        activity.setContent { MellaRiaTheme { FilePickerScreen(manager) {} } }
        return activity to ComposeScreen(activity).apply { idle() }
    }

    /** Idles the looper until [done] holds (work on Dispatchers.IO), at most about 5 s. */
    private fun ComposeScreen.await(done: () -> Boolean) {
        // The deadline is 5 s from now, and the final assert reports the screen text if the
        // condition was not reached.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertTrue("not reached; screen: ${allText()}", done())
    }

    /**
     * True only when every given text is on screen.
     */
    private fun ComposeScreen.shows(vararg texts: String) = allText().containsAll(texts.toList())

    /** A2: an empty key and a key that does not verify are refused; the app stays on License. */
    @Test
    fun licenseRefusesEmptyAndInvalidKeys() {
        val screen = ComposeScreen(main()).apply { idle() }
        // Tapping Activate with an empty field shows the empty-key message.
        screen.click("Activate")
        assertTrue(screen.shows("Enter a license key.", "License key"))
        screen.type("License key", "abc.def")
        // Typing into the field clears that message.
        assertFalse(screen.shows("Enter a license key."))
        screen.click("Activate")
        assertTrue(screen.shows("This license key is not valid.", "Activate"))
        // The key abc.def does not verify, so no activation is stored.
        assertFalse(LicenseManager.isActivated(context))
    }

    /** A3: picked documents are staged with name and size; Remove unstages one. */
    @Test
    fun pickedFilesAreStagedAndRemoved() {
        val (activity, screen) = picker()
        // Two cache files of 1536 and 2048 bytes, shown as 1.5 KB and 2.0 KB.
        val (a, b) = listOf("notes.txt" to 1536, "photo.jpg" to 2048)
            .map { (name, size) -> Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(ByteArray(size)) }) }
        screen.click("Pick Files")
        // The Pick Files tap launched a document request for a result that allows several files.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // A multi-file pick comes back as ClipData with one item per URI.
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Staging runs off the main thread, so the test waits for the rows.
        screen.await { screen.shows("notes.txt", "1.5 KB", "photo.jpg", "2.0 KB") }

        screen.click("Remove") // the last row's button: photo.jpg
        screen.await { "photo.jpg" !in screen.allText() }
        assertTrue(screen.shows("notes.txt"))
        assertEquals(listOf("notes.txt"), manager.getAllFiles().map { it.name })
    }

    private fun install(pkg: String, label: String, flags: Int) {
        // A 4096-byte placeholder at sourceDir, the file that gets staged as the APK.
        val apk = File(context.cacheDir, "$pkg.apk").apply { writeBytes(ByteArray(4096)) }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            applicationInfo = ApplicationInfo().apply {
                // FLAG_SYSTEM marks a system app, and 0 marks a user app.
                packageName = pkg; sourceDir = apk.path; nonLocalizedLabel = label; this.flags = flags
            }
        })
    }

    /** A4: installed apps are counted, filtered, searched, and staged/unstaged as APKs. */
    @Test
    fun installedAppsAreFilteredSearchedAndStaged() {
        install("com.zeta.notes", "Zeta Notes", 0)
        install("com.android.clock", "System Clock", ApplicationInfo.FLAG_SYSTEM)
        val (_, screen) = picker()
        // The app list loads asynchronously.
        screen.await { screen.shows("Zeta Notes") }
        // MellaRia itself is an installed user app too
        assertTrue(screen.shows("All Apps (3)", "User Apps (2)", "System Clock"))

        // The User Apps filter hides System Clock, and All Apps brings it back.
        screen.click("User Apps")
        assertFalse(screen.shows("System Clock"))
        screen.click("All Apps")
        assertTrue(screen.shows("System Clock"))

        // The search matches zeta against Zeta Notes regardless of case.
        screen.type("Search apps", "zeta")
        assertTrue(screen.shows("Zeta Notes") && !screen.shows("System Clock"))
        // The clear button is found by its content description. Afterwards the query text is gone
        // and both apps show again.
        screen.clickDescribed("Clear search")
        assertTrue(screen.shows("Zeta Notes", "System Clock") && !screen.shows("zeta"))

        // A tap stages the app under its label plus .apk, and a long click unstages it.
        screen.click("Zeta Notes")
        screen.await { manager.getAllFiles().map { it.name } == listOf("Zeta Notes.apk") && screen.shows("Zeta Notes.apk") }
        screen.longClick("Zeta Notes")
        screen.await { manager.getAllFiles().isEmpty() && !screen.shows("Zeta Notes.apk") }
    }

    /** A5/A6: the station screen follows the server state and drives the repository; Stop asks the service to stop. */
    @Test
    fun activeStationFollowsServerAndDrivesRepository() {
        val repo = TransferStateRepository
        val screen = ComposeScreen(main())
        val url = "http://127.0.0.1:8080/?pin=1234"
        // Marking the server running with a URL switches the main screen to the station view.
        repo.setServerRunning(true, url)
        val pin = repo.generateNewSessionPin()
        repo.registerOrUpdatePeer("127.0.0.2", "Linux", "Firefox")
        repo.updateClipboard("from a browser", "Linux")
        screen.idle()
        // Peer rows read as device · browser, and clipboard rows read as sender: text.
        assertTrue(screen.shows("Station Active", url, "PIN: $pin", "Linux · Firefox", "Linux: from a browser"))

        // Block removes the peer's row and blocks its IP in the repository.
        screen.click("Block")
        assertFalse(screen.shows("Linux · Firefox"))
        assertTrue(repo.isIpBlocked("127.0.0.2"))
        screen.click("Clear")
        assertTrue(screen.shows("Nothing beamed yet"))
        screen.type("Text for the browsers", "hello browsers")
        // Text sent from the phone becomes the beamed clipboard, with isFromSelf true.
        screen.click("Send Text")
        val sent = repo.beamedClipboard.value!!
        assertTrue(sent.text == "hello browsers" && sent.isFromSelf)

        // Turning the flag off returns the screen to the picker.
        repo.setServerRunning(false)
        screen.idle()
        assertTrue(screen.shows("Pick Files") && !screen.shows("Station Active"))

        repo.setServerRunning(true, url)
        screen.idle()
        screen.click("Stop Station")
        // Robolectric only records the started service, so the test checks the stop intent. The
        // screen's return to Pick Files does not come from the service actually running.
        assertEquals(TransferService.ACTION_STOP_SERVER, shadowOf(context).nextStartedService.action)
        assertTrue(screen.shows("Pick Files") && !screen.shows("Station Active"))
    }
}
