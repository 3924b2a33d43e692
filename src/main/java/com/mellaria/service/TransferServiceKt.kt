package com.mellaria.service

/**
 * Passed to startForeground. Android rejects 0 as a foreground notification ID.
 */
internal const val NOTIF_ID = 1001
