/*
 * Wires the home tab to AppViewModel. It collects the device, bean and profile state flows and
 * keeps in local state which sheet is open, passing both down to HomeScreenContent, whose actions
 * set those flags. The sheets are composed here, after the content; each is shown only while its
 * flag is true and is closed by clearing that flag. Picking a machine in the selector calls the
 * view model and reports a failure through deviceSelectionError, which HomeScreenContent also
 * receives. The usual-drinks and next-beans sheets are filled from MockHomeContent, not from the
 * view model.
 */
package com.lorvilia.ui.screen.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.data.HomeUsualDrink
import com.lorvilia.data.MockHomeContent
import com.lorvilia.network.userMessageOr
import com.lorvilia.ui.component.BeanDetailsSheet
import com.lorvilia.ui.component.BeanRecommendationSheetContent
import com.lorvilia.ui.component.DeviceSelectorSheet
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.viewmodel.AppViewModel

/**
 * The home tab. Collects what HomeScreenContent shows from [viewModel] and hosts the sheets its
 * actions open: the machine selector, the current bean's details, the usual drinks and the next
 * beans.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: AppViewModel,
    onWifiProvisioning: () -> Unit,
    onDeviceAdd: () -> Unit,
    onDeviceList: () -> Unit,
    onDeviceDetail: (String) -> Unit,
    onBeans: () -> Unit,
    onNewBean: () -> Unit,
    onBrewConfirm: (String) -> Unit,
    onFavorites: () -> Unit,
) {
    // Most flows are passed down as State objects rather than values, so their reads happen inside
    // HomeScreenContent.
    val devices = viewModel.devices.collectAsState()
    // Never null: before a machine is chosen it is a placeholder with a blank id.
    val currentDevice = viewModel.currentDevice.collectAsState()
    val hasResolvedDevices = viewModel.hasResolvedDevices.collectAsState()
    val isLoadingDevices = viewModel.isLoadingDevices.collectAsState()
    val deviceSyncError = viewModel.deviceSyncError.collectAsState()
    val currentBean = viewModel.currentDeviceBean.collectAsState()
    val isLoadingBean = viewModel.isLoadingCurrentDeviceBean.collectAsState()
    val hasResolvedBean = viewModel.hasResolvedCurrentDeviceBean.collectAsState()
    val userProfile = viewModel.userProfile.collectAsState()

    // The sheet flags use remember, not rememberSaveable, so they are not kept in saved instance
    // state.
    val showFirstDeviceChoices = remember { mutableStateOf(false) }
    // Holds the message of the last failed machine switch, with null meaning no error. It is
    // cleared when a new machine is picked and set only in the setCurrentDevice callback.
    val deviceSelectionError = remember { mutableStateOf<String?>(null) }
    val showDeviceSelector = remember { mutableStateOf(false) }
    val showBeanDetails = remember { mutableStateOf(false) }
    val showUsualDrinks = remember { mutableStateOf(false) }
    val showNextBeans = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read once per composition and reused below, both for the selector's current id and for the
    // bean sheet's device name.
    val displayDevice = currentDevice.value

    HomeScreenContent(
        displayDevice = displayDevice,
        hasDevices = devices.value.isNotEmpty(),
        showFirstDeviceChoices = showFirstDeviceChoices,
        appViewModel = viewModel,
        onProvisionWifi = onWifiProvisioning,
        onBindExistingDevice = onDeviceAdd,
        deviceSyncError = deviceSyncError,
        deviceSelectionError = deviceSelectionError,
        hasResolvedDevices = hasResolvedDevices,
        isLoadingDevices = isLoadingDevices,
        onNavigateToRecipe = onBrewConfirm,
        onNavigateToBeans = onBeans,
        onNavigateToDevices = onDeviceList,
        scope = scope,
        currentBean = currentBean,
        devices = devices,
        onNavigateToDeviceDetail = onDeviceDetail,
        onNavigateToNewBean = onNewBean,
        userProfile = userProfile,
        isLoadingBean = isLoadingBean,
        hasResolvedBean = hasResolvedBean,
        showDeviceSelector = showDeviceSelector,
        showBeanDetails = showBeanDetails,
        showUsualDrinks = showUsualDrinks,
        showNextBeans = showNextBeans,
    )

    if (showDeviceSelector.value) {
        ModalBottomSheet(onDismissRequest = { showDeviceSelector.value = false }) {
            // Selecting a machine closes the sheet at once, before the switch result arrives, so
            // the sheet never waits on the server.
            DeviceSelectorSheet(
                devices = devices.value,
                currentDeviceId = displayDevice.id,
                onSelect = { deviceId ->
                    showDeviceSelector.value = false
                    deviceSelectionError.value = null
                    // The switch is made on the server; a failure stays on screen until the next
                    // attempt.
                    viewModel.setCurrentDevice(deviceId) { result ->
                        result.onFailure {
                            // The localized device_switch_failed text is passed to userMessageOr
                            // as its fallback. The context captured from the composition resolves
                            // that text inside the callback.
                            deviceSelectionError.value = it.userMessageOr(context.getString(R.string.device_switch_failed))
                        }
                    }
                },
                onManage = {
                    showDeviceSelector.value = false
                    onDeviceList()
                },
            )
        }
    }

    val bean = currentBean.value
    // The details sheet is drawn only while there is a current bean. If the flag is set without
    // one, nothing is shown.
    if (showBeanDetails.value && bean != null) {
        // Its action closes the sheet first and then moves on to the new-bean screen.
        BeanDetailsSheet(
            bean = bean,
            deviceName = displayDevice.name,
            onDismiss = { showBeanDetails.value = false },
            onAction = {
                showBeanDetails.value = false
                onNewBean()
            },
        )
    }

    if (showUsualDrinks.value) {
        ModalBottomSheet(onDismissRequest = { showUsualDrinks.value = false }) {
            // The drinks come from MockHomeContent, built from the app resources whenever this
            // block composes. Edit closes the sheet before opening the favourites.
            UsualDrinksSheetContent(drinks = MockHomeContent.usualDrinks(context.resources)) {
                showUsualDrinks.value = false
                onFavorites()
            }
        }
    }

    if (showNextBeans.value) {
        // Keyed on context, so the list is rebuilt only when the context changes, not on every
        // recomposition while the sheet is open.
        val recommendations = remember(context) { MockHomeContent.nextBeans(context.resources) }
        // The sheet opens on the list; picking a bean shows its details in the same sheet.
        val selectedId = remember { mutableStateOf<String?>(null) }
        // Closing clears selectedId as well as the flag. selectedId is remembered inside this if,
        // so it is also dropped once the sheet leaves composition, and the next opening starts on
        // the list.
        val closeNextBeans = {
            showNextBeans.value = false
            selectedId.value = null
        }
        ModalBottomSheet(onDismissRequest = closeNextBeans) {
            // bean is the recommendation whose id equals selectedId. While selectedId is null no
            // id matches, so null is passed.
            BeanRecommendationSheetContent(
                bean = recommendations.firstOrNull { it.id == selectedId.value },
                initialBeanId = null,
                selectedId = selectedId,
                onDismiss = closeNextBeans,
                recommendations = recommendations,
                currentBeanName = bean?.displayName,
            )
        }
    }
}

/** The usual drinks, each with when and how it is usually made; Edit opens the favourites. */
@Composable
private fun UsualDrinksSheetContent(drinks: List<HomeUsualDrink>, onEdit: () -> Unit) {
    // The 32 dp bottom padding comes after the horizontal padding and adds to it, leaving space
    // below the last card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) on the title pushes the Edit button to the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.home_action_usual_drinks),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                color = onSurface,
            )
            TextButton(onClick = onEdit) { Text(stringResource(R.string.favorite_edit)) }
        }
        // Each drink becomes a card with no click handling, showing its name and summary. An empty
        // list leaves only the header row.
        drinks.forEach { drink ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = surfaceContainerLowest,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(text = drink.name, style = MaterialTheme.typography.titleMedium, color = onSurface)
                    Text(text = drink.summary, style = MaterialTheme.typography.bodySmall, color = onSurfaceVariant)
                }
            }
        }
    }
}
