/*
 * Draws a language settings screen with two radio groups: one for the app's display language and
 * one for the speech recognition language. The screen holds no selection state of its own. The
 * caller passes in the current values and is told of each tap through a callback, so a row shows
 * as selected only after the caller passes back a new value. Both groups are built from
 * LanguageOptionRow, where the whole row is the click target. The speech rows get their labels
 * from a private extension that maps each enum entry to a string resource.
 */
package com.lorvilia.ui.screen.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.localization.AppLanguage
import com.lorvilia.localization.AppLanguageCatalog
import com.lorvilia.localization.SupportedAppLanguage
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.OutlineVariant as outlineVariant
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.voice.SpeechRecognitionLanguage

/**
 * Radio states are worked out again on every recomposition: the app group from currentLanguage,
 * and the speech group from speechRecognitionLanguage.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSettingsScreen(
    currentLanguage: AppLanguage,
    resolvedSystemLanguage: SupportedAppLanguage,
    languageCatalog: AppLanguageCatalog,
    speechRecognitionLanguage: SpeechRecognitionLanguage,
    onLanguageSelected: (AppLanguage) -> Unit,
    onSpeechRecognitionLanguageSelected: (SpeechRecognitionLanguage) -> Unit,
    onNavigateBack: () -> Unit
) {
    // In the content Column, the Scaffold's paddingValues come before verticalScroll, so the
    // scrolling area starts below the top bar. The 20.dp padding comes after the scroll, so it
    // scrolls along with the content instead of staying fixed around it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.language_screen_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // This close icon is the screen's only exit button and calls
                        // onNavigateBack directly.
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_close))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBright)
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize()
                .appScreenBackground()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            // The two sections use the same header style. This first one has only bottom padding
            // because it sits at the top of the scrolled content.
            Text(
                text = stringResource(R.string.language_app_section_title),
                style = MaterialTheme.typography.labelMedium,
                color = onSurface,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = surfaceContainerLowest,
                shadowElevation = 1.dp
            ) {
                // selectableGroup marks the rows as one radio group for accessibility services, so
                // the system row and the catalog rows are reported as a single set.
                Column(modifier = Modifier.selectableGroup()) {
                    // This row has a subtitle naming the language the system setting resolves to,
                    // in its native form. It is selected only when currentLanguage is
                    // AppLanguage.System, whatever that resolved language is.
                    LanguageOptionRow(
                        title = stringResource(R.string.language_follow_system),
                        subtitle = stringResource(
                            R.string.language_system_current,
                            resolvedSystemLanguage.nativeName
                        ),
                        selected = currentLanguage is AppLanguage.System,
                        onClick = { onLanguageSelected(AppLanguage.System) }
                    )

                    // A divider comes before every catalog row, including the first, because the
                    // follow-system row always sits above it. That is why this loop needs no index
                    // check, unlike the speech loop.
                    languageCatalog.supportedLanguages.forEach { option ->
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = outlineVariant.copy(alpha = 0.35f)
                        )
                        // Whether this row is selected is decided by languageCatalog.matches
                        // rather than by comparing values directly. A tap always sends an Explicit
                        // language built from the option's languageTag.
                        LanguageOptionRow(
                            title = option.nativeName,
                            selected = languageCatalog.matches(currentLanguage, option),
                            onClick = {
                                onLanguageSelected(
                                    AppLanguage.Explicit(option.languageTag)
                                )
                            }
                        )
                    }
                }
            }

            // The top padding of 24.dp separates this section from the app-language card above it.
            Text(
                text = stringResource(R.string.language_speech_section_title),
                style = MaterialTheme.typography.labelMedium,
                color = onSurface,
                modifier = Modifier.padding(top = 24.dp, bottom = 8.dp)
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = surfaceContainerLowest,
                shadowElevation = 1.dp
            ) {
                Column(modifier = Modifier.selectableGroup()) {
                    // Rows appear in the enum's declaration order. The index check leaves out the
                    // divider above the first entry only, so dividers appear only between rows.
                    SpeechRecognitionLanguage.entries.forEachIndexed { index, language ->
                        if (index > 0) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                color = outlineVariant.copy(alpha = 0.35f)
                            )
                        }
                        LanguageOptionRow(
                            title = stringResource(language.labelResource),
                            subtitle = if (language == SpeechRecognitionLanguage.Auto) {
                                stringResource(R.string.language_speech_auto_description)
                            } else null,
                            selected = speechRecognitionLanguage == language,
                            onClick = { onSpeechRecognitionLanguageSelected(language) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Because this `when` is used as an expression and has no else branch, it must cover every entry.
 * Adding a new SpeechRecognitionLanguage entry will fail to compile until it has a label here.
 */
private val SpeechRecognitionLanguage.labelResource: Int
    get() = when (this) {
        SpeechRecognitionLanguage.Auto -> R.string.language_speech_auto
        SpeechRecognitionLanguage.Chinese -> R.string.language_speech_chinese
        SpeechRecognitionLanguage.English -> R.string.language_speech_english
        SpeechRecognitionLanguage.Spanish -> R.string.language_speech_spanish
        SpeechRecognitionLanguage.Hindi -> R.string.language_speech_hindi
        SpeechRecognitionLanguage.Arabic -> R.string.language_speech_arabic
        SpeechRecognitionLanguage.Portuguese -> R.string.language_speech_portuguese
        SpeechRecognitionLanguage.French -> R.string.language_speech_french
        SpeechRecognitionLanguage.Russian -> R.string.language_speech_russian
    }

/**
 * One radio option row, shared by both groups. The caller decides whether it is selected and what
 * a click does.
 */
@Composable
private fun LanguageOptionRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The selectable modifier on the whole Row handles clicks and gives the row the RadioButton
    // role, so tapping the text selects the option too.
    Row(
        modifier = Modifier.fillMaxWidth()
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The onClick is null so the RadioButton is not a separate touch target. Clicks and
        // semantics come only from the row's selectable modifier.
        RadioButton(selected = selected, onClick = null)
        // The weight gives the text column all the width left beside the radio button, so long
        // native names wrap instead of pushing the layout wider.
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = onSurface)
            // A null subtitle leaves out the second line. An empty string would still be drawn as
            // a blank line with its top padding.
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
    }
}
