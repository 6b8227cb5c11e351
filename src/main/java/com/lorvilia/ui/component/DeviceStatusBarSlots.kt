/*
 * Holds a reusable RowScope slot lambda that shows the localized device switch label on one line,
 * for callers to pass as the content of a button or row.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R

object DeviceStatusBarSlots {
    /**
     * Label for the device switch action, kept to one line in the labelMedium text style.
     */
    internal val switchDeviceLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.device_switch), maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}
