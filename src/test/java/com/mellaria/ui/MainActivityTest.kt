/*
 * Launches a fresh MainActivity and checks that the first screen is the License screen under the
 * app theme. It also prints the screen texts and a screenshot path for inspection.
 */
package com.mellaria.ui

import com.mellaria.ComposeScreen
import com.mellaria.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /** A1, and the README's start: a fresh install opens on the License screen in the MellaRia theme. */
    @Test
    fun startsOnLicenseScreenInTheme() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeScreen(activity)
        screen.idle()
        val texts = screen.allText()
        println("SCREEN TEXTS: $texts")
        println("SCREENSHOT: ${screen.screenshot("main-activity.png").absolutePath}")

        // The theme is read from the application info, which holds the app-wide theme.
        assertEquals(R.style.Theme_MellaRia, activity.applicationInfo.theme)
        assertTrue(texts.containsAll(listOf("MellaRia", "License key", "Activate")))
    }
}
