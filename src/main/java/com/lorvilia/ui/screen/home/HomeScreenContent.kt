/*
 * Draws the home tab from state holders passed in by the caller, and writes only MutableState
 * flags and callbacks in return. A header shows the displayed device's name and online dot,
 * followed by optional notices for a delayed device sync or a failed device switch. With no
 * devices it shows an empty state whose title and action depend on whether the device list has
 * resolved, is still loading or failed. With devices it shows a scrolling stack: greeting,
 * bean-based recommendation, brew context and common actions. Device refreshes go through
 * appViewModel, either through refreshDevicesAsync or through refreshDevices launched in the given
 * scope.
 */
package com.lorvilia.ui.screen.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CoffeeMaker
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.model.UserProfile
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.network.baselineRecipes
import com.lorvilia.ui.component.AddDeviceOptionsSheet
import com.lorvilia.ui.component.EmptyState
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.component.MainTabHeader
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.StatusOffline as statusOffline
import com.lorvilia.ui.theme.StatusOnline as statusOnline
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Of the show flags, only showFirstDeviceChoices is read here; showDeviceSelector,
 * showBeanDetails, showUsualDrinks and showNextBeans are only set to true, and nothing here sets
 * them back to false.
 */
@Composable
internal fun HomeScreenContent(
    displayDevice: Device,
    hasDevices: Boolean,
    showFirstDeviceChoices: MutableState<Boolean>,
    appViewModel: AppViewModel,
    onProvisionWifi: () -> Unit,
    onBindExistingDevice: () -> Unit,
    deviceSyncError: State<String?>,
    deviceSelectionError: MutableState<String?>,
    hasResolvedDevices: State<Boolean>,
    isLoadingDevices: State<Boolean>,
    onNavigateToRecipe: (String) -> Unit,
    onNavigateToBeans: () -> Unit,
    onNavigateToDevices: () -> Unit,
    scope: CoroutineScope,
    currentBean: State<DeviceBeanDto?>,
    devices: State<List<Device>>,
    onNavigateToDeviceDetail: (String) -> Unit,
    onNavigateToNewBean: () -> Unit,
    userProfile: State<UserProfile>,
    isLoadingBean: State<Boolean>,
    hasResolvedBean: State<Boolean>,
    showDeviceSelector: MutableState<Boolean>,
    showBeanDetails: MutableState<Boolean>,
    showUsualDrinks: MutableState<Boolean>,
    showNextBeans: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .appScreenBackground(),
    ) {
        // The subtitle and dot appear only when hasDevices is true, so displayDevice's name and
        // online value are not shown when hasDevices is false.
        MainTabHeader(
            title = stringResource(R.string.app_name),
            subtitle = if (hasDevices) displayDevice.name else null,
            showStatusDot = hasDevices,
            statusDotColor = if (displayDevice.online) statusOnline else statusOffline,
        )
        // This line shows whenever deviceSyncError holds a message, in both branches below, but
        // only as fixed resource text; the error string itself is not displayed.
        if (deviceSyncError.value != null) {
            Text(
                text = stringResource(R.string.home_device_sync_delayed),
                style = MaterialTheme.typography.bodySmall,
                color = onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
        }
        // Unlike the sync error, the selection error's own message is shown. Nothing here clears
        // deviceSelectionError, so the card stays until the holder is reset elsewhere.
        deviceSelectionError.value?.let {
            InlineNoticeCard(
                title = stringResource(R.string.home_device_switch_failed_title),
                message = it,
                tone = InlineNoticeTone.ERROR,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
        }

        if (!hasDevices) {
            EmptyState(
                icon = Icons.Default.CoffeeMaker,
                title = when {
                    // Resolution wins over error. If hasResolvedDevices is true and
                    // deviceSyncError is set, the title is still "no device". The load-failed
                    // title needs an unresolved list plus an error.
                    hasResolvedDevices.value -> stringResource(R.string.home_no_device_title)
                    deviceSyncError.value != null -> stringResource(R.string.home_devices_load_failed_title)
                    else -> stringResource(R.string.home_devices_syncing_title)
                },
                description = if (hasResolvedDevices.value) {
                    // The description has only two cases and does not separate "loading" from
                    // "failed".
                    stringResource(R.string.home_no_device_description)
                } else {
                    stringResource(R.string.home_devices_unknown_description)
                },
                actionLabel = when {
                    // The action has the same order as the title. A resolved empty list offers
                    // adding a machine, a load in progress offers no button, and any other
                    // unresolved state offers a reload.
                    hasResolvedDevices.value -> stringResource(R.string.home_add_machine)
                    isLoadingDevices.value -> null
                    else -> stringResource(R.string.home_reload)
                },
                onAction = when {
                    // onAction repeats actionLabel's conditions, so the label and the handler are
                    // null in the same cases.
                    hasResolvedDevices.value -> ({ showFirstDeviceChoices.value = true })
                    isLoadingDevices.value -> null
                    else -> ({ appViewModel.refreshDevicesAsync() })
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 20.dp),
            )
            if (showFirstDeviceChoices.value) {
                // Each choice clears showFirstDeviceChoices before calling its callback, so the
                // sheet leaves composition on the next recomposition whichever path was taken.
                AddDeviceOptionsSheet(
                    onDismiss = { showFirstDeviceChoices.value = false },
                    onProvisionWifi = {
                        showFirstDeviceChoices.value = false
                        onProvisionWifi()
                    },
                    onBindExistingDevice = {
                        showFirstDeviceChoices.value = false
                        onBindExistingDevice()
                    },
                )
            }
        } else {
            // weight(1f) gives this column the height left below the header and notices, and the
            // scroll lets its cards grow past that height.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                HomeGreeting(nickname = userProfile.value.nickname)

                val activeBean = currentBean.value
                // The current recommendation is the first baseline recipe. The whole list,
                // including that first entry, goes in as otherRecommendations. With no bean, these
                // are null and an empty list.
                val currentRecommendation = activeBean?.baselineRecipes()?.firstOrNull()
                val otherRecommendations = activeBean?.baselineRecipes() ?: emptyList()
                // isLoadingBean is shown as true only while loading before the first resolve, so a
                // reload after the bean has resolved does not bring back the loading state.
                RecommendationCard(
                    device = displayDevice,
                    bean = currentBean.value,
                    currentRecommendation = currentRecommendation,
                    otherRecommendations = otherRecommendations,
                    isLoadingBean = isLoadingBean.value && !hasResolvedBean.value,
                    onOpenRecommendedRecipe = onNavigateToRecipe,
                    onOpenCurrentBean = onNavigateToBeans,
                    // True when any known device differs from the one shown
                    hasMultipleDevices = devices.value.any { it.id != displayDevice.id },
                    onSwitchDevice = { showDeviceSelector.value = true },
                    onOpenDevices = onNavigateToDevices,
                    onSyncDevice = {
                        scope.launch { appViewModel.refreshDevices() }
                    },
                )
                BrewContextCards(
                    device = displayDevice,
                    bean = currentBean.value,
                    recommendation = currentBean.value?.baselineRecipes()?.firstOrNull(),
                    onOpenCurrentBean = {
                        if (currentBean.value == null) {
                            onNavigateToBeans()
                        } else {
                            showBeanDetails.value = true
                        }
                    },
                )
                SectionHeader(
                    title = stringResource(R.string.home_common_title),
                    subtitle = stringResource(R.string.home_common_subtitle),
                )
                CommonActions(
                    onConfigureUsualDrinks = { showUsualDrinks.value = true },
                    switchMachineLabel = if (devices.value.size > 1) stringResource(R.string.home_switch_machine) else stringResource(R.string.home_machine_details),
                    currentMachineLabel = if (devices.value.size > 1) {
                        stringResource(R.string.home_current_machine, displayDevice.name)
                    } else {
                        displayDevice.name
                    },
                    onSwitchMachine = {
                        if (devices.value.size > 1) {
                            showDeviceSelector.value = true
                        } else {
                            onNavigateToDeviceDetail(displayDevice.id)
                        }
                    },
                    onNextBeans = { showNextBeans.value = true },
                    onChangeBean = onNavigateToNewBean,
                )
                // This spacer adds to the column's 16dp spacing, leaving 24dp of space below
                // CommonActions before the 16dp bottom padding.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}
