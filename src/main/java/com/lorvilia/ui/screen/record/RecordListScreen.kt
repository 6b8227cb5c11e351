/*
 * Shows a device's recent brew records as a Compose screen. It picks the current device (or the
 * first one), loads up to 30 recent brews through AppViewModel inside a LaunchedEffect, and keeps
 * records, loading and error in remembered local state. It then renders exactly one of five
 * states: no device, loading, error with retry, empty, or the list. Tapping a row passes the
 * device id and record id to the caller. Completion times are shown with a locale-aware short time
 * formatter, or "--:--" when a timestamp is missing or cannot be parsed.
 */
package com.lorvilia.ui.screen.record

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CoffeeMaker
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.model.Device
import com.lorvilia.model.toDisplayNumber
import com.lorvilia.network.RecentBrewDto
import com.lorvilia.network.userMessageOr
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.component.MainTabHeader
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Outline as outline
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.viewmodel.AppViewModel
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

@Composable
fun RecordListScreen(
    appViewModel: AppViewModel,
    onRecordClick: (deviceId: String, recordId: String) -> Unit,
) {
    val context = LocalContext.current
    val devices by appViewModel.devices.collectAsState()
    // Prefers the device flagged isCurrent and otherwise falls back to the first device; this is
    // null only when the device list is empty.
    val device = devices.firstOrNull { it.isCurrent } ?: devices.firstOrNull()
    var records by remember { mutableStateOf<List<RecentBrewDto>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Only a key of the LaunchedEffect below: incrementing it restarts the effect, which refetches
    // the records for the same device.
    var reloadToken by remember { mutableIntStateOf(0) }
    val appLocale = AppLocaleManager.currentLocale(context)
    val appLanguageTag = AppLocaleManager.currentRequestLanguageTag()
    // Keyed on the locale, so the formatter is rebuilt only when the app locale changes, not on
    // every recomposition.
    val timeFormatter = remember(appLocale) {
        DateFormat.getTimeInstance(DateFormat.SHORT, appLocale)
    }

    // The effect restarts, cancelling any load still running, whenever the device id, the reload
    // token or the request language tag changes, so switching language also refetches.
    LaunchedEffect(device?.id, reloadToken, appLanguageTag) {
        // Clears state when there is no device, so records from a previously selected device do
        // not remain after the device list empties.
        if (device == null) {
            records = emptyList()
            loadError = null
            isLoading = false
            return@LaunchedEffect
        }
        // Old records are not cleared here; the loading branch in the when below hides them until
        // the call finishes.
        isLoading = true
        appViewModel.listRecentBrews(device.id, limit = 30)
            .onSuccess {
                records = it
                loadError = null
            }
            .onFailure { loadError = it.userMessageOr(context.getString(R.string.record_recent_load_failed)) }
        // Runs after either outcome, so the spinner is replaced by the error card, the empty text
        // or the list.
        isLoading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .appScreenBackground(),
    ) {
        MainTabHeader(
            title = stringResource(R.string.records),
            subtitle = device?.name,
            icon = Icons.Default.History,
        )
        // Branch order sets precedence: missing device, then loading, then error, then empty. For
        // example, a failed reload with 12 cached records still shows the error card, not the
        // list.
        when {
            device == null -> NoDeviceRecordsState()
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            loadError != null -> Box(
                Modifier.fillMaxSize().padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                InlineNoticeCard(
                    title = stringResource(R.string.record_recent_load_failed_title),
                    message = loadError.orEmpty(),
                    tone = InlineNoticeTone.ERROR,
                    actionLabel = stringResource(R.string.record_reload),
                    onAction = { reloadToken += 1 },
                )
            }
            records.isEmpty() -> Box(
                Modifier.fillMaxSize().padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.record_empty),
                    color = onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> LazyColumn(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Text(
                        stringResource(R.string.record_recent_title),
                        color = primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Rows are keyed by record id so Compose keeps each row's identity across reloads.
                // LazyColumn requires keys to be unique, so repeated ids in one response would
                // fail at runtime.
                items(records, key = { it.id }) { record ->
                    RecordItem(
                        record = record,
                        timeFormatter = timeFormatter,
                        appLocale = appLocale,
                        onClick = { onRecordClick(device.id, record.id) },
                    )
                }
            }
        }
    }
}

/**
 * Placeholder shown when no device exists, with an icon, a title and an explanatory message.
 */
@Composable
private fun NoDeviceRecordsState() {
    Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Default.CoffeeMaker, null, tint = primary, modifier = Modifier.size(36.dp))
            Text(
                stringResource(R.string.record_no_machine),
                color = onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.record_no_machine_message),
                color = onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * One tappable card for a brew, showing the recipe name (or a generic coffee label), a summary
 * line and the completion time.
 */
@Composable
private fun RecordItem(
    record: RecentBrewDto,
    timeFormatter: DateFormat,
    appLocale: Locale,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.LocalCafe,
                contentDescription = null,
                tint = primary,
                modifier = Modifier.size(24.dp),
            )
            Column(Modifier.weight(1f)) {
                Text(
                    text = record.recipeName ?: stringResource(R.string.record_coffee),
                    color = onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Keeps only the parts that are present and joins them with " · ". If a record has
                // only feedback, the line is just the rated label. If the bean, volume and
                // feedback are all null, the joined string is empty and ifBlank substitutes the
                // record's status label.
                val subtitle = listOfNotNull(
                    record.bean?.displayName,
                    record.totalVolumeMl?.let { stringResource(R.string.common_volume_ml, it.toDisplayNumber(appLocale)) },
                    if (record.feedback != null) stringResource(R.string.record_rated) else null,
                ).joinToString(" · ").ifBlank { stringResource(record.status.recordStatusLabelRes()) }
                Text(
                    text = subtitle,
                    color = onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The minimum width keeps the time column a steady size, so the "--:--" placeholder
            // and real times line up across rows.
            Text(
                record.completedAt.toTimeLabel(timeFormatter),
                modifier = Modifier.widthIn(min = 54.dp),
                color = outline,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
    }
}

/**
 * Expects an ISO-8601 instant string, the format Instant.parse accepts. A null timestamp
 * short-circuits to the placeholder without attempting a parse.
 */
private fun String?.toTimeLabel(formatter: DateFormat): String {
    if (this == null) return "--:--"
    // runCatching turns any parse or format exception into the same "--:--" placeholder, so a
    // malformed timestamp never breaks the row.
    return runCatching {
        formatter.format(Date.from(Instant.parse(this)))
    }.getOrDefault("--:--")
}
