/*
 * Draws the editor for a picked catalog bean and saves it. The editor shows a summary card, an
 * editable display name, an optional roast date and note behind a toggle, the save button and the
 * save error. Every edit goes straight into the dialog's state holders. The save button passes
 * those same holders to saveBean, which reads them at tap time and writes isSaving and error back,
 * and this screen redraws from those two. invoke must run inside composition and receives the
 * scaffold's inner padding.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.theme.SurfaceContainerLow
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** Scrollable body of the change-bean dialog, placed inside the dialog's scaffold padding. */
internal class EditBeanContent(
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val device: Device,
    private val onSaved: (DeviceBeanDto) -> Unit,
    private val onActiveBeanConflict: () -> Unit,
    private val context: Context,
    private val bean: BeanCatalogDto,
    private val displayName: MutableState<String>,
    private val showOptionalInfo: MutableState<Boolean>,
    private val roastDate: MutableState<String>,
    private val note: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val selectedBean: MutableState<BeanCatalogDto?>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // verticalScroll comes before the padding, so the scaffold and margin padding sit inside
        // the scrolled content and scroll with it, instead of shrinking the viewport. fillMaxSize
        // goes first so the scroll viewport takes the whole dialog body.
        val modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(innerPadding)
            .padding(horizontal = 20.dp, vertical = 16.dp)
        // Every child gets a 16 dp gap, including the gap between the button and the error card.
        val arrangement = Arrangement.spacedBy(16.dp)
        // Start alignment keeps the toggle and the summary flush left. The fill-width children
        // span the column either way.
        Column(
            modifier = modifier,
            verticalArrangement = arrangement,
            horizontalAlignment = Alignment.Start
        ) {
            // The card shows the bean passed in when this instance was built, not selectedBean, so
            // it doesn't change while the name is edited.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = SurfaceContainerLow
            ) {
                SelectedBeanSummary(bean)
            }
            // Each keystroke is stored untrimmed, and saveBean trims the name when it builds the
            // request.
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.beans_display_name_label)) },
                singleLine = true
            )
            // The button's label follows the flag, so the same button both shows and hides the
            // optional fields.
            TextButton(
                onClick = {
                    showOptionalInfo.value = !showOptionalInfo.value
                },
                modifier = Modifier.align(Alignment.Start)
            ) {
                Text(
                    stringResource(
                        if (showOptionalInfo.value) R.string.beans_hide_optional_info
                        else R.string.beans_show_optional_info
                    )
                )
            }
            // Collapsing only hides these fields. roastDate and note keep their values in state,
            // and the save below still passes them, so hidden text is still saved.
            if (showOptionalInfo.value) {
                // The roast date is free text. The placeholder is the only hint at its format, and
                // nothing here checks it before saving.
                OutlinedTextField(
                    value = roastDate.value,
                    onValueChange = { roastDate.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.beans_roast_date_label)) },
                    placeholder = { Text(stringResource(R.string.beans_roast_date_placeholder)) },
                    singleLine = true
                )
                // minLines 2 gives the note room from the start. With no maximum set, the field
                // grows with its text.
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.beans_note_label)) },
                    minLines = 2
                )
            }
            // The enabled check and saveBean's own guard both block a save while one is running or
            // while the name is blank. A tap therefore sends at most one request.
            Button(
                onClick = {
                    saveBean(
                        scope,
                        selectedBean,
                        displayName,
                        appViewModel,
                        device,
                        onSaved,
                        isSaving,
                        note,
                        roastDate,
                        onActiveBeanConflict,
                        context,
                        error
                    )
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !isSaving.value && displayName.value.isNotBlank()
            ) {
                if (isSaving.value) {
                    // Replaces the label while saving, so the button keeps its 56 dp height and
                    // shows progress instead of text.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.beans_save))
                }
            }
            // Read into a local once because a MutableState property cannot be smart-cast to
            // non-null.
            val message = error.value
            if (message != null) {
                // Shown only while error holds a message. A null error removes the card.
                InlineNoticeCard(
                    stringResource(R.string.beans_save_failed_title),
                    message,
                    tone = InlineNoticeTone.ERROR
                )
            }
        }
    }
}
