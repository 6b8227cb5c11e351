/*
 * Holds the manage-devices row content in one shared object, so the sheet passes the same lambda
 * to its button on every recomposition. The label, gap and arrow always appear in that fixed
 * order.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R

/**
 * The object is public but its only member is internal, so code outside the module sees the object
 * and none of its content.
 */
object DeviceSelectorSheetSlots {
    /**
     * Row content for the manage-devices action: a label, a 4dp gap, then a forward arrow. The
     * auto-mirrored arrow flips in right-to-left layouts, and its null contentDescription leaves
     * the text as the only spoken label.
     */
    internal val manageDevicesContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.device_manage))
        Spacer(modifier = Modifier.width(4.dp))
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(16.dp))
    }
}
