/*
 * Shows one brew record for a device. It asks AppViewModel for up to 50 recent brews and picks the
 * one whose id equals recordId. It then shows a spinner, an error card with a reload button, or a
 * scrolling card of details. The load runs again when the device, record, reload counter or
 * language tag changes. Helpers at the end format the start time and map a status string to a
 * label resource.
 */
package com.lorvilia.ui.screen.record

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.network.RecentBrewDto
import com.lorvilia.network.userMessageOr
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.viewmodel.AppViewModel
import java.text.DateFormat
import java.time.Instant
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordDetailScreen(
    deviceId: String,
    recordId: String,
    appViewModel: AppViewModel,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    // All four state values are keyed on deviceId and recordId, so opening a different record
    // starts again from empty state and a reload count of zero.
    var record by remember(deviceId, recordId) { mutableStateOf<RecentBrewDto?>(null) }
    var isLoading by remember(deviceId, recordId) { mutableStateOf(false) }
    var errorMessage by remember(deviceId, recordId) { mutableStateOf<String?>(null) }
    var reloadAttempt by remember(deviceId, recordId) { mutableIntStateOf(0) }
    val locale = AppLocaleManager.currentLocale(context)
    val languageTag = AppLocaleManager.currentRequestLanguageTag()
    // The formatter is rebuilt only when the locale changes, and it uses SHORT style for both the
    // date and the time parts.
    val formatter = remember(locale) {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)
    }

    // When any key changes, the running load is cancelled and this block starts again.
    // Incrementing reloadAttempt is how the reload button forces a fresh fetch, and languageTag is
    // a key so the texts are fetched again after a language switch.
    LaunchedEffect(deviceId, recordId, reloadAttempt, languageTag) {
        isLoading = true
        appViewModel.listRecentBrews(deviceId, limit = 50)
            .onSuccess { items ->
                record = items.firstOrNull { it.id == recordId }
                // This reads record after the assignment above, so a missing match turns into the
                // not-found message rather than an empty screen.
                errorMessage = if (record == null) context.getString(R.string.record_not_found) else null
            }
            .onFailure { throwable ->
                errorMessage = throwable.userMessageOr(context.getString(R.string.record_load_failed))
            }
        // This runs after either outcome, which lets the error or record branch show.
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(record?.recipeName ?: stringResource(R.string.record_coffee)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBright),
            )
        },
    ) { innerPadding ->
        when {
            // The branch order sets priority: loading, then error, then record. If none apply,
            // such as before the first effect runs, the content area is left blank.
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }

            errorMessage != null -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .appScreenBackground()
                        .padding(innerPadding)
                        .padding(20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    InlineNoticeCard(
                        title = stringResource(R.string.record_load_failed_title),
                        message = errorMessage.orEmpty(),
                        tone = InlineNoticeTone.ERROR,
                        actionLabel = stringResource(R.string.record_reload),
                        onAction = { reloadAttempt++ },
                    )
                }
            }

            record != null -> {
                /**
                 * record is a delegated var, so Kotlin cannot smart-cast it. Copying it into a
                 * local gives a non-null value for the rows below.
                 */
                val item = record ?: return@Scaffold
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .appScreenBackground()
                        .padding(innerPadding)
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        item.recipeName ?: stringResource(R.string.record_coffee),
                        style = MaterialTheme.typography.headlineMedium,
                        color = primary,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    DetailSurface {
                        // The id is shown as the value text, and DetailRow cuts long values to two
                        // lines.
                        DetailRow(stringResource(R.string.record_id), item.id)
                        DetailRow(
                            stringResource(R.string.record_result),
                            stringResource(item.status.recordStatusLabelRes()),
                        )
                        // A missing or unparsable start time shows "--" instead of failing the
                        // screen.
                        DetailRow(
                            stringResource(R.string.record_time),
                            item.startedAt.toDateLabel(formatter),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailSurface(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = surfaceContainerLowest,
        shadowElevation = 2.dp,
    ) {
        // content runs in this Column's scope, so callers' rows stack vertically inside the 16dp
        // padding.
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label may be at most 120dp wide. The value takes the remaining weight and is
        // right-aligned, ending with an ellipsis after two lines.
        Text(
            label,
            modifier = Modifier.widthIn(max = 120.dp),
            color = onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = onSurface,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * startedAt must be an ISO-8601 instant with a zone designator such as a trailing Z, because that
 * is what Instant.parse accepts. A null value, an offset-less value or a date-only value gives
 * "--", since the parse exception is caught by runCatching.
 */
private fun String?.toDateLabel(formatter: DateFormat): String {
    val value = this ?: return "--"
    return runCatching {
        formatter.format(Date.from(Instant.parse(value)))
    }.getOrDefault("--")
}

@StringRes
fun String?.recordStatusLabelRes(): Int {
    return when (this?.lowercase()) {
        "complete", "completed", "done", "success" -> R.string.record_result_completed
        "in_progress", "brewing", "running" -> R.string.record_result_brewing
        "cancelled", "canceled", "stopped" -> R.string.record_result_stopped
        "failed", "error" -> R.string.record_result_failed
        else -> R.string.record_result_unknown
    }
}
