/*
 * Shows a scrolling screen with one tappable row per LegalDocumentType, in the enum's declaration
 * order, each row giving the document's title and a version-and-effective-date line. The app
 * locale is read during composition and reduced to one boolean, which is passed to
 * LegalDocuments.document for every row, so all rows come from the same language variant. The
 * screen keeps no state of its own beyond the scroll position. A tap hands the row's type to
 * onOpenDocument, and the back arrow calls onBack, so the caller decides what opening and leaving
 * mean.
 */
package com.lorvilia.ui.screen.legal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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
import com.lorvilia.ui.theme.Outline as outline
import com.lorvilia.ui.theme.OutlineVariant as outlineVariant
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

/** Lists every legal document, titled in the app's language; a tap opens it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyCenterScreen(
    onOpenDocument: (LegalDocumentType) -> Unit,
    onBack: () -> Unit,
) {
    // Read again on every recomposition from the locale that AppLocaleManager reports for the
    // current context. The same flag then feeds every row below, so titles from different
    // languages never appear side by side.
    val chinese = LegalDocuments.isChinese(AppLocaleManager.currentLocale(LocalContext.current))
    // The Scaffold's inner padding is applied before verticalScroll, so the scrolling area starts
    // below the top bar. The 20 dp padding is applied after it, so that padding scrolls along with
    // the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.legal_privacy_center_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts, so it always
                        // points toward the leading edge.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.legal_back))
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
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = stringResource(R.string.legal_privacy_center_description),
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant,
            )
            // One rounded surface holds every document row, so the rows read as a single grouped
            // list rather than separate cards.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = surfaceContainerLowest,
                shadowElevation = 1.dp,
            ) {
                Column {
                    // The divider is drawn only before rows after the first, so N document types
                    // produce N-1 dividers. For example, three types give row, divider, row,
                    // divider, row.
                    LegalDocumentType.entries.forEachIndexed { index, type ->
                        if (index > 0) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                color = outlineVariant.copy(alpha = 0.35f),
                            )
                        }
                        // Looked up again for each row with the shared language flag; the returned
                        // document supplies the title, version and effective date shown below.
                        val document = LegalDocuments.document(type, chinese)
                        // clickable comes before padding, so the whole padded row, not just its
                        // text, is the touch target.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenDocument(type) }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weight lets the text column take all remaining width, which
                            // pushes the chevron to the trailing edge whatever the title's length.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(document.title, style = MaterialTheme.typography.bodyLarge, color = onSurface)
                                // The version and the effective date fill the format arguments of
                                // legal_version_effective in that order.
                                Text(
                                    text = stringResource(
                                        R.string.legal_version_effective,
                                        document.version,
                                        document.effectiveDate,
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = onSurfaceVariant,
                                )
                            }
                            // The chevron has no content description, so screen readers announce
                            // only the row's texts.
                            Icon(Icons.Default.ChevronRight, contentDescription = null, tint = outline)
                        }
                    }
                }
            }
        }
    }
}
