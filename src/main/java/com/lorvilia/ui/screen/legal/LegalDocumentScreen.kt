/*
 * Shows one legal document. The top bar holds a back button and a language toggle, and a scrolling
 * column below holds the version line and the paragraphs. The starting language comes from the app
 * locale through LegalDocuments.isChinese. A saveable boolean then tracks the language shown, and
 * each change recomposes and fetches that language's document from LegalDocuments.document. Title,
 * version, effective date and paragraphs all come from that one document object, so they always
 * match the chosen language.
 */
package com.lorvilia.ui.screen.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.legal.LegalDocumentType
import com.lorvilia.legal.LegalDocuments
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright

/**
 * One legal document, first in the app's language (Chinese for any zh locale, English otherwise);
 * the top bar's switch shows the other language's text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalDocumentScreen(
    documentType: LegalDocumentType,
    onBack: () -> Unit,
) {
    // The locale is read through the composition's Context, so this value is recomputed on every
    // recomposition.
    val appChinese = LegalDocuments.isChinese(AppLocaleManager.currentLocale(LocalContext.current))
    // Keying rememberSaveable on appChinese resets the toggle to the app language whenever that
    // language changes. Otherwise the user's choice is kept across configuration changes and
    // saved-state restores.
    var chinese by rememberSaveable(appChinese) { mutableStateOf(appChinese) }
    val document = LegalDocuments.document(documentType, chinese)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(document.title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.legal_back))
                    }
                },
                actions = {
                    TextButton(onClick = { chinese = !chinese }) {
                        Text(
                            text = stringResource(
                                if (chinese) R.string.legal_switch_to_english else R.string.legal_switch_to_chinese,
                            ),
                            color = primary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBright),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Version and date are formatted into legal_version_effective, whose words come from
            // the app's resources, not the chosen document language. After toggling, this line can
            // be in a different language from the body.
            Text(
                text = stringResource(R.string.legal_version_effective, document.version, document.effectiveDate),
                style = MaterialTheme.typography.labelMedium,
                color = onSurfaceVariant,
            )
            // Each paragraph is its own Text, spaced 14 dp from the next by the column's
            // arrangement.
            document.paragraphs.forEach { paragraph ->
                Text(paragraph, style = MaterialTheme.typography.bodyMedium, color = onSurface)
            }
        }
    }
}
