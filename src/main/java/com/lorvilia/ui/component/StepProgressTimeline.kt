package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.model.BrewStep
import com.lorvilia.ui.theme.OnSurface
import com.lorvilia.ui.theme.OnSurfaceVariant
import com.lorvilia.ui.theme.Primary

/**
 * activeStep is ignored in the header while hasReportedProgress is false.
 */
@Composable
private fun CompactBrewStepRailContent(
    hasReportedProgress: Boolean,
    activeStep: BrewStep,
    isEstimated: Boolean,
    steps: List<BrewStep>,
    activeIndex: Int
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // SpaceBetween pins the title to the start and the status to the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.brew_status_title),
                color = OnSurface,
                style = MaterialTheme.typography.titleSmall
            )
            // Until progress is reported, the waiting text replaces the step label. The Primary
            // color marks only a reported step that is not estimated; waiting or estimated states
            // use the muted color. One ellipsized line keeps a long step name from wrapping the
            // header.
            Text(
                text = if (hasReportedProgress) compactStepLabel(activeStep) else stringResource(R.string.brew_progress_waiting_start),
                modifier = Modifier.padding(start = 12.dp),
                color = if (hasReportedProgress && !isEstimated) Primary else OnSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            CompactBrewStepRailItems(steps = steps, activeIndex = activeIndex)
        }
    }
}
