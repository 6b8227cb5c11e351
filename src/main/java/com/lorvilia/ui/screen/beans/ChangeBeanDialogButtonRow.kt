/*
 * Draws two side-by-side buttons that write to dialog state held by the caller. The filled button
 * sets showBarcodeScanner to true. The outlined button flips showBarcodeInput and takes its label
 * from that same flag. The class only writes these flags (and reads the input flag); the caller
 * decides what opening the scanner or input means.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R

// Row with the barcode scanner button and the toggle for manual barcode entry
internal class ChangeBeanDialogButtonRow(
    private val showBarcodeScanner: MutableState<Boolean>,
    private val showBarcodeInput: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The weights split the width left after the 12 dp gap as 1.4 to 1, so the scan button
        // gets about 58% (1.4 / 2.4) and the toggle about 42%.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A keyless remember keeps the first lambda at this call site across recompositions,
            // so Button gets the same onClick instance each time.
            val onOpenScanner: () -> Unit = remember {
                { showBarcodeScanner.value = true }
            }
            Button(
                onClick = onOpenScanner,
                modifier = Modifier.weight(1.4f).height(56.dp),
                content = ChangeBeanDialogSlots.scanButtonContent
            )
            // Reads the current value on each click, so repeated clicks alternate false, true,
            // false.
            val onToggleBarcodeInput: () -> Unit = remember {
                { showBarcodeInput.value = !showBarcodeInput.value }
            }
            OutlinedButton(
                onClick = onToggleBarcodeInput,
                modifier = Modifier.weight(1f).height(56.dp)
            ) {
                // Reading showBarcodeInput.value here makes the label recompose on every toggle:
                // false shows the enter-manually text, true shows the hide-input text.
                Text(
                    text = stringResource(
                        id = if (showBarcodeInput.value) R.string.beans_hide_input else R.string.beans_enter_manually
                    )
                )
            }
        }
    }
}
