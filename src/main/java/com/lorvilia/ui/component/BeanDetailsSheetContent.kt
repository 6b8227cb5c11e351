/*
 * Builds the body of a bean details sheet from values the caller has already computed. It shows a
 * title, then a header row with the package image, an optional brand, the display name, the joined
 * identity details and the device name. Below that come the package and barista flavor sections,
 * an empty-state message or a manage button. The function keeps no state of its own beyond the
 * scroll position; each part is shown or hidden only by whether its list is empty or its value is
 * null.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary

@Composable
internal fun ColumnScope.BeanDetailsSheetContent(
    bean: DeviceBeanDto,
    brand: String?,
    imageUrl: String?,
    deviceName: String,
    identityDetails: List<String>,
    flavors: List<String>,
    metrics: List<BeanFlavorMetricValue>,
    onManageBean: (() -> Unit)?
) {
    // verticalScroll comes before the paddings, so the 20dp sides and 32dp bottom lie inside the
    // scrolled content and scroll with it rather than framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.beans_detail_title),
            color = onSurface,
            style = MaterialTheme.typography.headlineSmall
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            BeanPackageImage(imageUrl = imageUrl, brand = bean.displayName)
            // weight(1f) gives this text column whatever width the image leaves, so long names
            // wrap here instead of pushing the image aside.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The brand is hidden when the display name already contains it
                val shownBrand = brand?.takeUnless { bean.displayName.contains(it, ignoreCase = true) }
                // For example, brand "Acme" with display name "ACME House Blend" hides the brand,
                // since the match ignores case, while display name "House Blend" shows it. A null
                // brand is never shown.
                if (shownBrand != null) {
                    Text(
                        text = shownBrand,
                        color = onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Text(
                    text = bean.displayName,
                    color = onSurface,
                    style = MaterialTheme.typography.titleLarge
                )
                // Details are joined into one line, so ["Arabica", "Medium roast"] renders as
                // "Arabica · Medium roast".
                if (identityDetails.isNotEmpty()) {
                    Text(
                        text = identityDetails.joinToString(" · "),
                        color = onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The device name is inserted as the format argument of the string resource.
                Text(
                    text = stringResource(R.string.beans_used_in, deviceName),
                    color = onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // Each flavor section is added only for a non-empty list, so its title never appears above
        // empty content.
        if (flavors.isNotEmpty()) {
            BeanDetailSection(title = stringResource(R.string.beans_package_flavors)) {
                PackageFlavorsContent(flavors)
            }
        }
        if (metrics.isNotEmpty()) {
            BeanDetailSection(title = stringResource(R.string.beans_barista_flavors)) {
                BaristaFlavorsContent(metrics)
            }
        }
        // The empty message counts identity details as content even though they sit in the header.
        // So a bean with only identity details shows no message, and the brand and image are not
        // considered.
        if (identityDetails.isEmpty() && flavors.isEmpty() && metrics.isEmpty()) {
            Text(
                text = stringResource(R.string.beans_details_empty),
                color = onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // A null callback removes the button rather than showing it disabled.
        if (onManageBean != null) {
            Button(
                onClick = onManageBean,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary)
            ) {
                Text(stringResource(R.string.beans_manage))
            }
        }
    }
}
