/*
 * Application subclass whose startup only runs the base Application initialization.
 */
package com.mellaria

import android.app.Application

class MellaRiaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
