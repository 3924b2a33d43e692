/*
 * Chooses and shows one of three screens and hosts them in the activity. The first screen depends
 * on whether the license is activated. After that the screen changes in two ways: callbacks from
 * the screens themselves, and changes to the shared server-running flag in
 * TransferStateRepository. MainActivity wraps the composable in the theme and connects the start
 * and stop callbacks to TransferService.
 */
package com.mellaria.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.mellaria.data.FilePayloadManager
import com.mellaria.data.TransferStateRepository
import com.mellaria.data.crypto.LicenseManager
import com.mellaria.service.TransferService
import com.mellaria.ui.screens.ActiveStationScreen
import com.mellaria.ui.screens.FilePickerScreen
import com.mellaria.ui.screens.LicenseScreen
import com.mellaria.ui.theme.MellaRiaTheme

@Composable
fun AppNavigationOrchestrator(
    payloadManager: FilePayloadManager,
    onStartStation: () -> Unit,
    onStopStation: () -> Unit
) {
    val context = LocalContext.current
    val isServerRunning by TransferStateRepository.isServerRunning.collectAsState()

    // remember runs the activation check only on first composition, so a later activation moves on
    // only through the License callback.
    var currentScreen by remember {
        mutableStateOf<AppScreen>(
            if (LicenseManager.isActivated(context)) AppScreen.FilePicker else AppScreen.License
        )
    }

    // Automatically transition Screen states based on server activity
    LaunchedEffect(isServerRunning) {
        // Runs on each change of the flag, so a running server forces ActiveStation from any
        // screen, License included. A stop returns to FilePicker only if ActiveStation is showing.
        if (isServerRunning) {
            currentScreen = AppScreen.ActiveStation
        } else if (currentScreen is AppScreen.ActiveStation) {
            currentScreen = AppScreen.FilePicker
        }
    }

    // Crossfades between screens whenever currentScreen changes.
    Crossfade(targetState = currentScreen, label = "ScreenTransition") { screen ->
        when (screen) {
            is AppScreen.License -> LicenseScreen(
                onActivationSuccess = { currentScreen = AppScreen.FilePicker }
            )
            is AppScreen.FilePicker -> FilePickerScreen(
                payloadManager = payloadManager,
                onStartStation = {
                    onStartStation()
                    currentScreen = AppScreen.ActiveStation
                }
            )
            is AppScreen.ActiveStation -> ActiveStationScreen(
                payloadManager = payloadManager,
                onStopStation = {
                    onStopStation()
                    currentScreen = AppScreen.FilePicker
                }
            )
        }
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MellaRiaTheme {
                // The start and stop callbacks switch the screen at once rather than waiting for
                // the repository flag. The LaunchedEffect above then settles the final screen when
                // the flag changes.
                AppNavigationOrchestrator(
                    payloadManager = FilePayloadManager.getInstance(this),
                    onStartStation = { TransferService.start(this) },
                    onStopStation = { TransferService.stop(this) }
                )
            }
        }
    }
}
