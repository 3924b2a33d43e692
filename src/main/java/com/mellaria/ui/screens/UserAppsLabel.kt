/*
 * Draws the "User Apps" filter label with its count, in the accent colour and bold when the
 * Boolean from showOnlyUserAppsOf is true.
 */
package com.mellaria.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.mellaria.ui.theme.EmeraldAccent
import com.mellaria.ui.theme.TextSecondary

@Composable
fun RowScope.UserAppsLabel(
    userAppsCount: Int,
    showOnlyUserApps: MutableState<Boolean>
) {
    // It reads the same state as the "All Apps" label but tests it the other way, so exactly one
    // of the two labels is highlighted.
    Text(
        "User Apps ($userAppsCount)",
        color = if (showOnlyUserAppsOf(showOnlyUserApps)) EmeraldAccent else TextSecondary,
        fontSize = 11.sp,
        fontWeight = if (showOnlyUserAppsOf(showOnlyUserApps)) FontWeight.Bold else FontWeight.Normal
    )
}
