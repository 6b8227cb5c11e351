/*
 * Composes the beans tab. It reads the current device and its bean from the view model's state
 * flows, keeps local UI state for sheets, dialogs and brew history, and hands most of that state
 * to BeansScreenBoxContent for the main layout. After the main box it draws the overlays in a
 * fixed order: bean details, the recipe chooser sheet, then the change-bean dialog. The
 * change-bean dialog holds its own search and form state, and it reports back through onSaved or
 * onActiveBeanConflict, which both close it and show a snackbar.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.network.RecentBrewDto
import com.lorvilia.network.baselineRecipes
import com.lorvilia.ui.component.BeanDetailsSheet
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/** How many recent brews of the machine are searched for the ones made with the current bean. */
private const val BEAN_HISTORY_LIMIT = 30

/**
 * The beans tab: the current machine's bean, its recipes and history, and the change-bean dialog
 * ([autoAddNew] opens it at once). Starting a brew hands the recipe id to [onStartBrewing].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BeansScreen(
    viewModel: AppViewModel,
    autoAddNew: Boolean,
    onStartBrewing: (String) -> Unit,
) {
    // collectAsState turns each flow into Compose state, so reading .value makes the screen
    // recompose whenever the view model emits.
    val currentDevice = viewModel.currentDevice.collectAsState()
    val currentBean = viewModel.currentDeviceBean.collectAsState()
    val isLoadingBean = viewModel.isLoadingCurrentDeviceBean.collectAsState()
    val hasResolvedBean = viewModel.hasResolvedCurrentDeviceBean.collectAsState()
    // The placeholder device (blank id) means no machine is chosen.
    val displayDevice = currentDevice.value.takeIf { it.id.isNotEmpty() }
    // The snackbar host and the scope belong to the screen, not the dialog, so a snackbar launched
    // as the dialog closes still runs.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val beanLoadError = remember { mutableStateOf<String?>(null) }
    val showBeanDetails = remember { mutableStateOf(false) }
    // autoAddNew seeds the flag only on the first composition. Later changes to autoAddNew do not
    // reopen the dialog.
    val showNewBeanDialog = remember { mutableStateOf(autoAddNew) }
    val beanBrews = remember { mutableStateOf<List<RecentBrewDto>>(emptyList()) }
    // Holds the id of the bean whose recipe sheet is open, or null when the sheet is closed.
    val selectedRecommendationBeanId = remember { mutableStateOf<String?>(null) }

    // The history shows the machine's recent brews made with the bean now in it.
    val beanId = currentBean.value?.id
    // The effect is keyed on the device id and the bean id, so changing either cancels a running
    // lookup and starts a new one. The result is assigned only at the end, so a cancelled lookup
    // writes nothing.
    LaunchedEffect(displayDevice?.id, beanId) {
        beanBrews.value = if (displayDevice == null || beanId == null) {
            emptyList()
        } else {
            // Fetches up to 30 recent brews for the whole machine and keeps only those of the
            // current bean. A bean used in 4 of the last 30 brews therefore shows 4 entries, even
            // if it has older ones. A failed request gives an empty list and no error is shown.
            viewModel.listRecentBrews(displayDevice.id, BEAN_HISTORY_LIMIT)
                .getOrNull()
                ?.filter { it.deviceBeanId == beanId }
                .orEmpty()
        }
    }

    // A new BeansScreenBoxContent is built from the current state holders on each recomposition,
    // and its invoke draws the tab body inside this full-size box.
    Box(modifier = Modifier.fillMaxSize()) {
        with(
            BeansScreenBoxContent(
                snackbarHostState = snackbarHostState,
                currentBean = currentBean,
                displayDevice = displayDevice,
                scope = scope,
                appViewModel = viewModel,
                context = context,
                onNavigateToRecipe = onStartBrewing,
                isLoadingBean = isLoadingBean,
                hasResolvedBean = hasResolvedBean,
                beanLoadError = beanLoadError,
                showBeanDetails = showBeanDetails,
                showNewBeanDialog = showNewBeanDialog,
                beanBrews = beanBrews,
                selectedRecommendationBeanId = selectedRecommendationBeanId,
            ),
        ) { invoke() }
    }

    // The bean is read once, so the null checks below smart-cast the same value that is passed to
    // the sheets.
    val bean = currentBean.value
    // The details sheet needs both a bean and a device. Its action closes the sheet and opens the
    // change-bean dialog in the same step.
    if (showBeanDetails.value && bean != null && displayDevice != null) {
        BeanDetailsSheet(
            bean = bean,
            deviceName = displayDevice.name,
            onDismiss = { showBeanDetails.value = false },
            onAction = {
                showBeanDetails.value = false
                showNewBeanDialog.value = true
            },
        )
    }

    // The recipes of the bean whose "more recipes" was tapped; gone once another bean is current.
    if (bean != null && selectedRecommendationBeanId.value == bean.id) {
        // Dismissing the sheet sets the id to null, which removes the sheet on the next
        // recomposition.
        ModalBottomSheet(onDismissRequest = { selectedRecommendationBeanId.value = null }) {
            // onSelect closes the sheet first, then passes the recipe id to onStartBrewing.
            BeanRecipesSheetContent(
                bean = bean,
                onSelect = { recipeId ->
                    selectedRecommendationBeanId.value = null
                    onStartBrewing(recipeId)
                },
            )
        }
    }

    // The dialog needs a device, so it stays closed when none is chosen, even if showNewBeanDialog
    // is true. The flag keeps its value, so choosing a device later opens the dialog.
    if (showNewBeanDialog.value && displayDevice != null) {
        // On a conflict the dialog closes and two separate coroutines start: one shows a snackbar
        // and the other runs refreshBeanContext. The reload therefore does not wait for the
        // snackbar to be dismissed.
        ChangeBeanDialog(
            appViewModel = viewModel,
            device = displayDevice,
            context = context,
            onDismiss = { showNewBeanDialog.value = false },
            onSaved = { saved ->
                showNewBeanDialog.value = false
                scope.launch { showBeansChangedToSnackbar(snackbarHostState, context, saved) }
            },
            onActiveBeanConflict = {
                showNewBeanDialog.value = false
                scope.launch { showBeansChangedRefreshSnackbar(snackbarHostState, context) }
                scope.launch { refreshBeanContext(viewModel) }
            },
        )
    }
}

/**
 * Full-screen dialog around ChangeBeanDialogBody. Its states live here, so each opening starts on
 * an empty search.
 */
@Composable
private fun ChangeBeanDialog(
    appViewModel: AppViewModel,
    device: Device,
    context: Context,
    onDismiss: () -> Unit,
    onSaved: (DeviceBeanDto) -> Unit,
    onActiveBeanConflict: () -> Unit,
) {
    // This scope belongs to the dialog, so coroutines launched through it are cancelled when the
    // dialog leaves the composition.
    val scope = rememberCoroutineScope()
    val showBarcodeScanner = remember { mutableStateOf(false) }
    val barcode = remember { mutableStateOf("") }
    val isSearching = remember { mutableStateOf(false) }
    val hasSearched = remember { mutableStateOf(false) }
    val isShowingTemplates = remember { mutableStateOf(false) }
    val catalogLookupFailed = remember { mutableStateOf(false) }
    val lastCatalogQuery = remember { mutableStateOf("") }
    val lastCatalogBarcode = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<BeanCatalogDto>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val selectedBean = remember { mutableStateOf<BeanCatalogDto?>(null) }
    val showBarcodeInput = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val approximateRoastLevel = remember { mutableStateOf<String?>(null) }
    val displayName = remember { mutableStateOf("") }
    // isSaving also controls dismissal below: while it is true, back presses and outside taps do
    // not close the dialog.
    val isSaving = remember { mutableStateOf(false) }
    val showOptionalInfo = remember { mutableStateOf(false) }
    val roastDate = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }

    // usePlatformDefaultWidth set to false lets the Surface fill the whole window instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = { if (!isSaving.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Every state holder is passed by reference, so the body and the handlers it builds,
            // such as the one in AddManualBagButton, write directly into this dialog's state.
            ChangeBeanDialogBody(
                showBarcodeScanner = showBarcodeScanner,
                onDismiss = onDismiss,
                scope = scope,
                appViewModel = appViewModel,
                context = context,
                barcode = barcode,
                isSearching = isSearching,
                hasSearched = hasSearched,
                isShowingTemplates = isShowingTemplates,
                catalogLookupFailed = catalogLookupFailed,
                lastCatalogQuery = lastCatalogQuery,
                lastCatalogBarcode = lastCatalogBarcode,
                results = results,
                error = error,
                selectedBean = selectedBean,
                showBarcodeInput = showBarcodeInput,
                query = query,
                approximateRoastLevel = approximateRoastLevel,
                displayName = displayName,
                isSaving = isSaving,
                device = device,
                onSaved = onSaved,
                onActiveBeanConflict = onActiveBeanConflict,
                showOptionalInfo = showOptionalInfo,
                roastDate = roastDate,
                note = note,
            ).Content()
        }
    }
}

/** Every recipe of the bean, best first; picking one starts its brew confirmation. */
@Composable
private fun BeanRecipesSheetContent(
    bean: DeviceBeanDto,
    onSelect: (String) -> Unit,
) {
    // 20dp of horizontal padding and 32dp at the bottom, with 12dp between the title and each
    // recipe card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.home_more_recipes),
            style = MaterialTheme.typography.headlineSmall,
            color = onSurface,
        )
        // The recipes come from baselineRecipes again, in the same order, so the recommended
        // recipe is listed first here too and can be picked from the sheet.
        bean.baselineRecipes().forEach { recipe ->
            Surface(
                onClick = { onSelect(recipe.id) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = surfaceContainerLowest,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(text = recipe.name, style = MaterialTheme.typography.titleMedium, color = onSurface)
                    recipe.reason?.takeIf { it.isNotBlank() }?.let {
                        Text(text = it, style = MaterialTheme.typography.bodySmall, color = onSurfaceVariant)
                    }
                }
            }
        }
    }
}
