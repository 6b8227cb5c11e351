/*
 * Builds a modal bottom sheet that describes one device's coffee bean from the loosely typed JSON
 * snapshot carried by a DeviceBeanDto. BeanDetailsSheet reads every field through the private
 * JsonObject extension helpers, which turn missing, wrongly typed or blank values into null or
 * empty lists. Each section is therefore drawn only when it has data. The package image falls back
 * to a placeholder, and each profile metric becomes a bar sized against a 1 to 5 scale. Two
 * internal helpers render the same flavor line and bars outside the sheet.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.lorvilia.R
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.ui.theme.CaramelGold as caramelGold
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryFixed as primaryFixed
import com.lorvilia.ui.theme.SurfaceContainerHigh as surfaceContainerHigh
import com.google.gson.JsonObject

/**
 * The edit button is shown only when onAction is non-null, and dismissing the sheet in any way
 * calls onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BeanDetailsSheet(
    bean: DeviceBeanDto,
    deviceName: String,
    onDismiss: () -> Unit,
    onAction: (() -> Unit)? = null
) {
    // The helpers accept a null receiver, so a null snapshot yields no brand, no image, empty
    // lists and no metrics, leaving only the header with deviceName.
    val snapshot = bean.beanSnapshot
    val brand = snapshot.stringValue("brand")
    val imageUrl = snapshot.stringValue("image_url")
    // Raw values are passed through the label functions only after blank and non-string entries
    // have been dropped by stringArray.
    val origins = snapshot.stringArray("origins").map { beanOriginLabel(it) }
    val processes = snapshot.stringArray("processes").map { beanProcessLabel(it) }
    val roastLabel = snapshot.stringValue("roast_level")?.let { beanRoastLabel(it) }
    val flavorNotes = snapshot.stringArray("flavor_notes").map { beanFlavorLabel(it) }
    val baselineProfile = snapshot.objectValue("baseline_profile")
    // listOfNotNull keeps only metrics that parsed and fall within 1 to 5, in this fixed order; a
    // missing baseline_profile gives an empty list.
    val metrics = listOfNotNull(
        baselineProfile.metric("acidity", stringResource(R.string.beans_metric_acidity)),
        baselineProfile.metric("bitterness", stringResource(R.string.beans_metric_bitterness)),
        baselineProfile.metric("sweetness", stringResource(R.string.beans_metric_sweetness)),
        baselineProfile.metric("body", stringResource(R.string.beans_metric_body)),
        baselineProfile.metric("aroma", stringResource(R.string.beans_metric_aroma)),
    )
    // Tag order is origins, then processes, then the roast label; for example, one origin and a
    // roast with no processes gives two tags joined by " · ".
    val tags = origins + processes + listOfNotNull(roastLabel)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The image description falls back to deviceName when the snapshot has no usable
                // brand.
                BeanPackageImage(imageUrl, brand ?: deviceName)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    brand?.let {
                        Text(it, style = MaterialTheme.typography.titleLarge, color = onSurface)
                    }
                    Text(deviceName, style = MaterialTheme.typography.bodyMedium, color = onSurfaceVariant)
                }
            }
            // Empty sections are skipped entirely, title included, so no heading appears without
            // content.
            if (tags.isNotEmpty()) {
                BeanDetailSection(stringResource(R.string.beans_section_tags)) {
                    Text(
                        tags.joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium,
                        color = onSurfaceVariant
                    )
                }
            }
            if (flavorNotes.isNotEmpty()) {
                BeanDetailSection(stringResource(R.string.beans_section_flavor_notes)) {
                    Text(
                        flavorNotes.joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium,
                        color = onSurfaceVariant
                    )
                }
            }
            if (metrics.isNotEmpty()) {
                BeanDetailSection(stringResource(R.string.beans_section_profile)) {
                    metrics.forEach { BeanFlavorMetric(it) }
                }
            }
            onAction?.let {
                // align is available here because this call sits in the Column scope; it pushes
                // the button to the trailing edge.
                TextButton(onClick = it, modifier = Modifier.align(Alignment.End)) {
                    Text(stringResource(R.string.beans_action_edit))
                }
            }
        }
    }
}

/**
 * Draws an 82 by 96 dp preview clipped to 16 dp corners, loading the image from imageUrl with
 * Coil.
 */
@Composable
internal fun BeanPackageImage(
    imageUrl: String?,
    brand: String
) {
    val shape = RoundedCornerShape(16.dp)
    val previewModifier = Modifier
        .size(width = 82.dp, height = 96.dp)
        .clip(shape)

    // With no URL, no request is started and the placeholder takes the same size and clip.
    if (imageUrl == null) {
        BeanPackagePlaceholder(previewModifier)
        return
    }

    // The loading and error slots fill the clipped box, so the preview keeps its size while the
    // image loads and when it fails.
    SubcomposeAsyncImage(
        model = imageUrl,
        contentDescription = stringResource(R.string.beans_package_image_description, brand),
        modifier = previewModifier,
        contentScale = ContentScale.Crop,
        loading = {
            BeanPackagePlaceholder(Modifier.fillMaxSize())
        },
        error = {
            BeanPackagePlaceholder(Modifier.fillMaxSize())
        }
    )
}

/**
 * The icon is decorative, so its contentDescription is null; the caller supplies size and clip.
 */
@Composable
private fun BeanPackagePlaceholder(modifier: Modifier) {
    Box(
        modifier = modifier.background(primaryFixed),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Spa,
            contentDescription = null,
            tint = primary,
            modifier = Modifier.size(32.dp)
        )
    }
}

/**
 * Stacks a section title above its content with 10 dp between them.
 */
@Composable
internal fun BeanDetailSection(
    title: String,
    content: @Composable () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = onSurface)
        content()
    }
}

/**
 * Returns null for a missing key, a JSON null, an object or array, or a blank string; a number
 * such as 3 comes back as "3".
 */
private fun JsonObject?.stringValue(key: String): String? {
    return this?.get(key)
        ?.takeIf { it.isJsonPrimitive }
        ?.let { runCatching { it.asString }.getOrNull() }
        ?.takeIf { it.isNotBlank() }
}

/**
 * A non-array value gives an empty list, and non-primitive or blank elements are dropped in order;
 * for example, ["x", 1, "", {}] becomes ["x", "1"].
 */
private fun JsonObject?.stringArray(key: String): List<String> {
    return this?.get(key)
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?.mapNotNull { item ->
            item.takeIf { it.isJsonPrimitive }
                ?.let { runCatching { it.asString }.getOrNull() }
                ?.takeIf { it.isNotBlank() }
        }
        .orEmpty()
}

private fun JsonObject?.objectValue(key: String): JsonObject? {
    return this?.get(key)
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
}

/**
 * A non-numeric string makes asFloat throw, which runCatching turns into null. A numeric string
 * such as "3" parses to 3.0.
 */
private fun JsonObject?.metric(key: String, label: String): BeanFlavorMetricValue? {
    val value = this?.get(key)
        ?.takeIf { it.isJsonPrimitive }
        ?.let { runCatching { it.asFloat }.getOrNull() }
        ?: return null

    // The range is inclusive, so 1 and 5 are kept, while 0.5 or 6 makes the metric disappear.
    return if (value in 1f..5f) BeanFlavorMetricValue(label = label, value = value) else null
}

@Composable
private fun BeanFlavorMetric(metric: BeanFlavorMetricValue) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            metric.label,
            modifier = Modifier.width(48.dp),
            style = MaterialTheme.typography.labelMedium,
            color = onSurfaceVariant
        )
        // The track fills the width left over after the label and value. The inner bar's fraction
        // is value / 5, so 3 fills 60% and 1 fills 20%.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(6.dp)
                .background(surfaceContainerHigh, RoundedCornerShape(99.dp))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction = metric.value / 5f)
                    .background(caramelGold, RoundedCornerShape(99.dp))
            )
        }
        // toInt truncates, so 3.7 shows as "3". The 1 to 5 range keeps this a single digit inside
        // the 12 dp slot.
        Text(
            text = metric.value.toInt().toString(),
            modifier = Modifier.width(12.dp),
            style = MaterialTheme.typography.labelMedium,
            color = onSurface
        )
    }
}

/** The bag's flavor notes on one line, as BeanDetailsSheet shows them. */
@Composable
internal fun PackageFlavorsContent(flavors: List<String>) {
    // An empty list still draws an empty Text rather than nothing.
    Text(
        flavors.joinToString(" · "),
        style = MaterialTheme.typography.bodyMedium,
        color = onSurfaceVariant
    )
}

/** One bar per metric, as BeanDetailsSheet shows its profile. */
@Composable
internal fun BaristaFlavorsContent(metrics: List<BeanFlavorMetricValue>) {
    // Each bar is sized as value / 5, exactly as in the sheet's profile section.
    metrics.forEach { BeanFlavorMetric(it) }
}
