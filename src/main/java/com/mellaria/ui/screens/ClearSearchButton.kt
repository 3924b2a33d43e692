/*
 * Shows a clear button only while the search query is non-empty, and tapping it sets the query
 * back to an empty string.
 */
package com.mellaria.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ClearSearchButton(searchQuery: MutableState<String>) {
    if (searchQueryOf(searchQuery).isNotEmpty()) {
        IconButton(
            onClick = { setSearchQueryOf(searchQuery, "") }
        ) {
            clearSearchIcon()
        }
    }
}
