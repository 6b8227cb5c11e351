/*
 * Starts the app's single screen host. It creates the activity-scoped AppViewModel, turns on
 * edge-to-edge drawing and sets the Compose content to the themed navigation host, which receives
 * that view model.
 */
package com.lorvilia

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.lorvilia.navigation.AppNavHost
import com.lorvilia.ui.theme.LorviLiaTheme
import com.lorvilia.viewmodel.AppViewModel

/**
 * The app's one Activity. An AppCompatActivity, because per-app locales go through
 * AppCompatDelegate; the default view-model factory calls AppViewModel's (Application)
 * constructor, which supplies ProviderAuthSessionRefresher.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Created on first access and kept across configuration changes, so a rotation reuses the same
     * instance.
     */
    private val appViewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppNavHost pads its content by the system bars and the IME itself.
        enableEdgeToEdge()
        setContent {
            LorviLiaTheme {
                AppNavHost(appViewModel)
            }
        }
    }
}
