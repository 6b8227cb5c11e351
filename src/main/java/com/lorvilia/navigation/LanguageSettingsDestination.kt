/*
 * Shows the language settings screen. On each composition it reads the current app language, the
 * resolved system language and the catalog from AppLocaleManager and LorviLiaLanguages, and it
 * reads the speech recognition language from the State it is given. Reading that State's value
 * during composition subscribes this destination to it, so a change recomposes the screen.
 * Choosing an app language notifies the view model only when applying the language succeeds, and a
 * speech language choice goes to SpeechRecognitionLanguageSetter.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.localization.AppLanguage
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.localization.LorviLiaLanguages
import com.lorvilia.localization.SystemLocaleProvider
import com.lorvilia.ui.screen.profile.LanguageSettingsScreen
import com.lorvilia.viewmodel.AppViewModel
import com.lorvilia.voice.SpeechRecognitionLanguage

class LanguageSettingsDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
    private val speechRecognitionLanguage: State<SpeechRecognitionLanguage>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val language = AppLocaleManager.currentLanguage()
        val systemLanguage = AppLocaleManager.resolvedSystemLanguage()
        val catalog = LorviLiaLanguages.catalog
        val speechLanguage = speechRecognitionLanguage.value
        val onLanguageSelected = remember(viewModel) {
            { selectedLanguage: AppLanguage ->
                if (AppLocaleManager.applyLanguage(selectedLanguage)) {
                    // The request tag is computed from the selection together with the current
                    // system locale tags, not from the selection alone.
                    val languageTag = AppLocaleManager.requestLanguageTag(
                        selectedLanguage,
                        SystemLocaleProvider.languageTags()
                    )
                    viewModel.onCloudContentLanguageChanged(languageTag)
                }
                // The if has no else, so this explicit Unit keeps the lambda typed as
                // (AppLanguage) -> Unit.
                Unit
            }
        }
        val speechLanguageSetter = remember(viewModel) { SpeechRecognitionLanguageSetter(viewModel) }
        // popBackStack returns a Boolean, and the trailing Unit makes this lambda () -> Unit to
        // match onNavigateBack.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        LanguageSettingsScreen(
            currentLanguage = language,
            resolvedSystemLanguage = systemLanguage,
            languageCatalog = catalog,
            speechRecognitionLanguage = speechLanguage,
            onLanguageSelected = onLanguageSelected,
            onSpeechRecognitionLanguageSelected = speechLanguageSetter,
            onNavigateBack = onBack
        )
    }
}
