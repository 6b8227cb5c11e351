/*
 * Renders the beans tab as a header, a scrollable column holding a bean status card and the bean
 * content, and a snackbar host pinned to the bottom. All screen state comes in as State or
 * MutableState holders owned by the caller. Reading their values inside the composable makes the
 * content recompose when they change. Card callbacks only set the caller's flags (details,
 * new-bean dialog, recommendation bean id) or start a refresh, leaving any follow-up to whatever
 * reads those flags.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.network.RecentBrewDto
import com.lorvilia.ui.component.MainTabHeader
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the inputs for rendering; the callbacks below write into the MutableState fields, so the
 * caller has to keep the same holders across recompositions for those writes to be seen.
 */
internal class BeansScreenBoxContent(
    private val snackbarHostState: SnackbarHostState,
    private val currentBean: State<DeviceBeanDto?>,
    private val displayDevice: Device?,
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val context: Context,
    private val onNavigateToRecipe: (String) -> Unit,
    private val isLoadingBean: State<Boolean>,
    private val hasResolvedBean: State<Boolean>,
    private val beanLoadError: MutableState<String?>,
    private val showBeanDetails: MutableState<Boolean>,
    private val showNewBeanDialog: MutableState<Boolean>,
    private val beanBrews: MutableState<List<RecentBrewDto>>,
    private val selectedRecommendationBeanId: MutableState<String?>,
) {
    /**
     * Declared as a BoxScope extension operator, so a caller inside a Box scope renders it by
     * invoking the instance with no arguments.
     */
    @Composable
    operator fun BoxScope.invoke() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                MainTabHeader(
                    title = stringResource(R.string.beans_title),
                    icon = Icons.Default.Spa,
                    subtitle = currentBean.value?.displayName ?: stringResource(R.string.beans_none),
                )
                // weight(1f) gives this column the height left under the header, which gives the
                // vertical scroll a bounded viewport.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // A missing device is checked before loading, which lets the else branch read
                    // displayDevice.name without its own null check.
                    when {
                        displayDevice == null -> NoDeviceBeanCard()
                        // The loading card shows only until a bean has resolved once; for example,
                        // loading=true with resolved=true falls through to CurrentBeanCard, so
                        // later reloads keep the current card in place.
                        isLoadingBean.value && !hasResolvedBean.value -> LoadingBeanCard()
                        else -> CurrentBeanCard(
                            deviceName = displayDevice.name,
                            bean = currentBean.value,
                            errorMessage = beanLoadError.value,
                            onDetails = { showBeanDetails.value = true },
                            onNewBean = { showNewBeanDialog.value = true },
                            onRefresh = {
                                refreshCurrentBean(
                                    scope = scope,
                                    appViewModel = appViewModel,
                                    loadError = beanLoadError,
                                    context = context,
                                    displayDevice = displayDevice,
                                )
                            },
                        )
                    }
                    // Rendered in every state, even without a device; brew adjustment is offered
                    // only when both a bean and a device are present.
                    BeanContent(
                        currentBean = currentBean.value,
                        beanBrews = beanBrews.value,
                        canAdjustBrew = currentBean.value != null && displayDevice != null,
                        onNavigateToRecipe = onNavigateToRecipe,
                        onMoreRecipes = { beanId -> selectedRecommendationBeanId.value = beanId },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

            // Placed after the column in the same Box, so it draws over the content, aligned
            // bottom centre.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp),
            )
        }
    }
}
