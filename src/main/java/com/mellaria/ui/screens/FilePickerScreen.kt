/*
 * Lets the user stage files before starting the station: picked documents, and installed apps
 * whose rows toggle their APK. Staged state always comes from payloadManager.sharedFiles, and an
 * app counts as staged when a staged file's name matches sanitizedApkName ignoring case, the same
 * name addApkFile stages under. The apps list loads once off the main thread, while the
 * all/user-apps choice and the search text are remembered MutableStates read during composition,
 * so changing either refilters the list. Start Station stays enabled even with nothing staged.
 */
package com.mellaria.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.mellaria.data.FilePayloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun showOnlyUserAppsOf(showOnlyUserApps: MutableState<Boolean>): Boolean = showOnlyUserApps.value

fun searchQueryOf(searchQuery: MutableState<String>): String = searchQuery.value

fun setSearchQueryOf(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

@Composable
fun clearSearchIcon() {
    Icon(Icons.Filled.Clear, contentDescription = "Clear search")
}

/** Stages picked documents and installed apps' APKs, then starts the station. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FilePickerScreen(payloadManager: FilePayloadManager, onStartStation: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val stagedFiles by payloadManager.sharedFiles.collectAsState()
    // Starts as an empty list and is filled once from the IO dispatcher, so counts read 0 until
    // the apps have loaded.
    val apps by produceState(emptyList<InstalledAppItem>()) {
        value = withContext(Dispatchers.IO) { loadInstalledApps(context) }
    }
    val showOnlyUserApps = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // OpenMultipleDocuments hands back the chosen uris, an empty list when the picker is
    // cancelled; they are added in a coroutine because staging suspends.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { addPickedUris(uris, payloadManager) }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("MellaRia", style = MaterialTheme.typography.headlineMedium)
            Button(onClick = onStartStation, modifier = Modifier.fillMaxWidth()) { Text("Start Station") }
            OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) {
                Text("Pick Files")
            }

            Text("Staged files (${stagedFiles.size})", style = MaterialTheme.typography.titleMedium)
            stagedFiles.forEach { file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(file.name, style = MaterialTheme.typography.bodyLarge)
                        Text(file.sizeFormatted, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Removal runs in the screen's scope; the row goes away once the staged list
                    // emits without it.
                    TextButton(onClick = { scope.launch { removeSharedFile(payloadManager, file) } }) { Text("Remove") }
                }
            }

            Text("Apps", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The two labels act as tabs: each click sets the filter, and the count shown
                // comes from the full list, not the searched one.
                Row(Modifier.clickable { showOnlyUserApps.value = false }) {
                    AllAppsLabel(apps.size, showOnlyUserApps)
                }
                Row(Modifier.clickable { showOnlyUserApps.value = true }) {
                    UserAppsLabel(apps.count { !it.isSystemApp }, showOnlyUserApps)
                }
            }
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                label = { Text("Search apps") },
                trailingIcon = { ClearSearchButton(searchQuery) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Trimmed so spaces alone count as no search; an empty query shows every app that
            // passes the filter.
            val query = searchQuery.value.trim()
            // Search ignores case and matches either the app name or the package name, so "cam"
            // finds an app called "Camera" or a package ending in ".camera".
            apps.filter { !showOnlyUserApps.value || !it.isSystemApp }
                .filter { query.isEmpty() || it.appName.contains(query, true) || it.packageName.contains(query, true) }
                .forEach { app ->
                    val sanitizedApkName = FilePayloadManager.sanitizedApkName(app.appName)
                    // Names are compared after sanitizing, so "My App!" is checked when "my
                    // app_.apk" is staged; two apps whose names sanitize alike show checked
                    // together.
                    val staged = stagedFiles.any { it.name.equals(sanitizedApkName, ignoreCase = true) }
                    Row(
                        Modifier.fillMaxWidth().combinedClickable(
                            onClick = {
                                scope.launch {
                                    // The staged list given here is the one captured when this row
                                    // was composed; with a search active, the search variant is
                                    // called instead.
                                    if (query.isEmpty()) toggleApkFile(stagedFiles, payloadManager, app, sanitizedApkName)
                                    else toggleSearchedApkFile(stagedFiles, payloadManager, app, sanitizedApkName)
                                }
                            },
                            onLongClick = AppLongPressAction(haptic, scope, stagedFiles, payloadManager, app, sanitizedApkName)
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Apps without an icon get no image, and the text column takes the room.
                        app.icon?.let { Image(it, contentDescription = null, modifier = Modifier.size(36.dp)) }
                        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                            Text(app.appName, style = MaterialTheme.typography.bodyLarge)
                            Text("${app.versionName} · ${app.apkSizeFormatted}", style = MaterialTheme.typography.bodyMedium)
                        }
                        // With a null onCheckedChange the checkbox only reflects state; clicks on
                        // the row do the toggling.
                        Checkbox(checked = staged, onCheckedChange = null)
                    }
                }
        }
    }
}
