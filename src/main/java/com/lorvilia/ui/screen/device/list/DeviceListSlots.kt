/*
 * Holds the content lambdas for the device list's add and reload buttons as shared values.
 */
package com.lorvilia.ui.screen.device.list

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.ui.theme.Primary as primary

/**
 * Each composable lambda is held in a val, so every caller receives the same instance instead of a
 * new lambda on each recomposition.
 */
internal object DeviceListSlots {
    /**
     * The icon has no content description because the text beside it already names the action.
     */
    val addTitleRowContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.device_add_title))
    }

    /**
     * Both add icons carry a description because no text sits beside them. addIconPrimaryContent
     * and addIconContent draw the same icon with the same description and tint.
     */
    val addIconPrimaryContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.device_add_description),
            tint = primary
        )
    }

    val addIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.device_add_description),
            tint = primary
        )
    }

    /**
     * The reload label is a RowScope lambda, the receiver that a Button's content slot expects.
     */
    val reloadTitleContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.device_reload)) }
}
