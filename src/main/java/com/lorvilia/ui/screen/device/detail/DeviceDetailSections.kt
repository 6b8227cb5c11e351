/*
 * Provides the pieces of the device detail page: a status card, an info card, a capability card
 * and tappable action rows, all built on the shared DetailCard, SectionTitle and InfoRow helpers.
 * Each section turns model values into localised text. A field the machine did not report becomes
 * a dash in the info card or loses its row in the capability card, and a section with nothing to
 * show draws nothing.
 */
package com.lorvilia.ui.screen.device.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceCapabilities
import com.lorvilia.model.DeviceStatus
import com.lorvilia.model.WorkingState
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Outline as outline
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.StatusOffline as statusOffline
import com.lorvilia.ui.theme.StatusOnline as statusOnline
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import java.text.DateFormat
import java.util.Date

/**
 * Reachability, what the machine is doing and when it last reported. The working state is shown
 * only while the machine is online, since an offline machine's last state may be long gone.
 */
@Composable
internal fun StatusSection(status: DeviceStatus, lastTelemetryAt: Long?) {
    DetailCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A 10 dp dot coloured statusOnline or statusOffline, using the same flag as the label
            // beside it.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(if (status.online) statusOnline else statusOffline, CircleShape),
            )
            Text(
                text = stringResource(if (status.online) R.string.device_online else R.string.device_offline),
                style = MaterialTheme.typography.titleMedium,
                color = onSurface,
            )
        }
        if (status.online) {
            Text(
                text = when (status.working) {
                    WorkingState.IDLE -> stringResource(R.string.device_status_idle)
                    WorkingState.PREPARING -> stringResource(R.string.device_status_preparing)
                    // Brewing names the drink when the status carries one, and falls back to the
                    // plain brewing text when currentDrink is null.
                    WorkingState.BREWING -> status.currentDrink?.let {
                        stringResource(R.string.device_status_brewing_drink, it)
                    } ?: stringResource(R.string.device_status_brewing)
                    WorkingState.CLEANING -> stringResource(R.string.device_status_cleaning)
                    WorkingState.HEATING -> stringResource(R.string.device_status_heating)
                },
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant,
            )
            // The seconds count goes into the string as it is; nothing is shown when it is null.
            status.remainingSeconds?.let {
                Text(
                    text = stringResource(R.string.device_status_remaining, it),
                    style = MaterialTheme.typography.bodySmall,
                    color = onSurfaceVariant,
                )
            }
        }
        // Shown whether or not the machine is online, as long as a timestamp exists.
        lastTelemetryAt?.let { at ->
            val locale = AppLocaleManager.currentLocale(LocalContext.current)
            // Date reads the value as milliseconds since the epoch, and it is formatted as a short
            // date and short time in the locale AppLocaleManager returns.
            val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(Date(at))
            Text(
                text = stringResource(R.string.device_last_telemetry, time),
                style = MaterialTheme.typography.bodySmall,
                color = outline,
            )
        }
    }
}

/** The machine's code and versions; a version the machine never reported shows a dash. */
@Composable
internal fun DeviceInfoSection(device: Device) {
    SectionTitle(stringResource(R.string.device_info_title))
    DetailCard {
        // A blank deviceCode, whether empty or only spaces, falls back to the device id.
        InfoRow(stringResource(R.string.device_id_label), device.deviceCode.ifBlank { device.id })
        InfoRow(stringResource(R.string.device_firmware_version), device.firmwareVersion ?: "—")
        InfoRow(stringResource(R.string.device_hardware_version), device.hardwareVersion ?: "—")
    }
}

/**
 * One row per capability the machine reported; a capability it left out gets no row, and a machine
 * that reported none gets no section.
 */
@Composable
internal fun CapabilitySection(caps: DeviceCapabilities?) {
    if (caps == null) return
    val supported = stringResource(R.string.device_supported)
    val notSupported = stringResource(R.string.device_not_supported)
    // Maps a reported flag to text and an unreported one to null: true gives supported, false
    // gives not supported, and null gives no row.
    fun support(value: Boolean?): String? = value?.let { if (it) supported else notSupported }

    // Label and value pairs; the trailing filter removes any pair whose value is null, so an
    // unreported capability's label never shows.
    val rows = listOf(
        R.string.device_brewing_capability to caps.brewSupported?.let {
            if (it) stringResource(R.string.device_brewing_supported) else notSupported
        },
        R.string.device_grinder to when {
            caps.grinderSupported == false -> notSupported
            caps.grinderAutoAdjust == true -> stringResource(R.string.device_grinder_auto)
            caps.grinderSupported == true -> stringResource(R.string.device_grinder_manual)
            else -> null
        },
        R.string.device_heating_method to when (caps.thermalTechnology?.lowercase()) {
            null -> null
            "boiler" -> stringResource(R.string.device_heater_boiler)
            "thermoblock" -> stringResource(R.string.device_heater_thermoblock)
            "thick_film" -> stringResource(R.string.device_heater_thick_film)
            else -> caps.thermalTechnology
        },
        R.string.device_hot_water to caps.hotWaterSupported?.let {
            if (it) stringResource(R.string.device_hot_water_supported) else notSupported
        },
        R.string.device_milk_system to when {
            caps.milkSupported == false -> notSupported
            caps.milkSupplySource?.contains("steam", ignoreCase = true) == true ->
                stringResource(R.string.device_milk_steam_wand)
            caps.milkSupplySource?.contains("external", ignoreCase = true) == true ->
                stringResource(R.string.device_milk_external)
            else -> support(caps.milkSupported)
        },
        R.string.device_auto_rinse to support(caps.autoRinse),
        R.string.device_descaling to support(caps.descale),
    ).filter { it.second != null }
    if (rows.isEmpty()) return

    SectionTitle(stringResource(R.string.device_capabilities_title))
    DetailCard {
        // The filter has already removed nulls; orEmpty only makes the value a non-null String.
        rows.forEach { (label, value) -> InfoRow(stringResource(label), value.orEmpty()) }
    }
}

/**
 * A small label-style heading placed above a DetailCard.
 */
@Composable
internal fun SectionTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge,
        color = onSurfaceVariant,
    )
}

/** A full-width tappable row: icon, label and a chevron. */
@Composable
internal fun ActionButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    // The Surface's own onClick makes the whole row one tap target. Both icons have no content
    // description, so accessibility services read only the label.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(icon, contentDescription = null, tint = primary, modifier = Modifier.size(22.dp))
            // weight(1f) gives the label the spare width, which pushes the chevron to the end.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = onSurface,
            )
            Icon(Icons.Default.ChevronRight, contentDescription = null, tint = outline)
        }
    }
}

/**
 * Shared card with 18 dp rounded corners, the lowest container colour and a light shadow; its
 * children stack 8 dp apart in a padded column.
 */
@Composable
internal fun DetailCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/**
 * The label keeps its natural width, while the value takes the rest and aligns to the end, so a
 * long value wraps on the right side.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = onSurfaceVariant,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = onSurface,
            textAlign = TextAlign.End,
        )
    }
}
