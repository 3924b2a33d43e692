/*
 * Closed set of the three screens the navigation composable switches between.
 */
package com.mellaria.ui

sealed class AppScreen {
    object License       : AppScreen()
    object FilePicker    : AppScreen()
    object ActiveStation : AppScreen()
}
