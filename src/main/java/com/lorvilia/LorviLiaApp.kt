/*
 * Application subclass whose onCreate only calls the superclass, adding no setup.
 */
package com.lorvilia

import android.app.Application

class LorviLiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
