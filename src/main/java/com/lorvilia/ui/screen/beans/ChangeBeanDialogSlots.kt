package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R

/**
 * Stateless labels, icons and titles shared by the change-bean dialog's bars, buttons and search
 * field.
 */
internal object ChangeBeanDialogSlots {
    /** Back arrow: leaves the barcode scanner (or the editor) for the search. */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
    }

    /** Close icon of the search bar: dismisses the dialog. */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_close))
    }

    /** Close icon of the scanner bar: dismisses the dialog. */
    val scannerCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_close))
    }

    /** Title of the search screen. */
    val changeBeanTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.beans_change_title))
    }

    /** Title of the barcode scanner. */
    val scanTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.beans_scan_title))
    }

    /** Content of the button that opens the barcode scanner. */
    val scanButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.beans_scan_title))
    }

    /** Content of the button that lists similar beans for the approximate roast. */
    val showSimilarButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.beans_show_similar))
    }

    /** Label of the catalog search field. */
    val searchFieldLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.search_bag_cd))
    }

    /** Placeholder of the catalog search field. */
    val searchFieldPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.beans_search_placeholder))
    }
}
