/*
 * Takes a license key and hands it to LicenseManager.activate, which stores it only after it
 * verifies; onActivationSuccess runs only in that case. The error message is local state, cleared
 * as soon as the text changes.
 */
package com.mellaria.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mellaria.data.crypto.LicenseManager

/** Takes a license key; only a key that LicenseManager verifies and stores goes on. */
@Composable
fun LicenseScreen(onActivationSuccess: () -> Unit) {
    val context = LocalContext.current
    var key by remember { mutableStateOf("") }
    // Null means no error; any message both shows below the field and marks the field as in error.
    var error by remember { mutableStateOf<String?>(null) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("MellaRia", style = MaterialTheme.typography.headlineLarge)
            Text("Enter your license key to activate this station.", style = MaterialTheme.typography.bodyMedium)
            // Each edit clears the error, so the red outline and message go away as soon as the
            // user changes the key.
            OutlinedTextField(
                value = key,
                onValueChange = { key = it; error = null },
                label = { Text("License key") },
                isError = error != null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            Button(
                onClick = {
                    when {
                        // A blank key is caught first, getting its own message without a
                        // verification attempt; activate trims the key, so spaces around a valid
                        // key are accepted.
                        key.isBlank() -> error = "Enter a license key."
                        // Runs on the main thread on click; a key that fails leaves nothing stored
                        // and shows the invalid message.
                        LicenseManager.activate(context, key) -> onActivationSuccess()
                        else -> error = "This license key is not valid."
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Activate") }
        }
    }
}
