/*
 * Shows a brew confirmation screen: it loads the bean set on the current device, picks a baseline
 * recipe from it and passes both to BrewViewModel before showing a confirmation card. A
 * LaunchedEffect runs the load and keeps its progress and error in local state. It reruns when the
 * device, drink type, recipe id or request language changes, or when the user asks for a reload.
 * Once showConfirm accepts the recipe, availability monitoring starts, and it is stopped when the
 * screen leaves composition. The body shows one view, checked in this order: a loading spinner, a
 * load error, sending progress, or the confirm card with any availability and submission notices.
 */
package com.lorvilia.ui.screen.brew

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.localization.asString
import com.lorvilia.localization.resolve
import com.lorvilia.model.BrewState
import com.lorvilia.model.DrinkType
import com.lorvilia.network.BeanBaselineRecipeDto
import com.lorvilia.network.baselineRecipes
import com.lorvilia.ui.component.BrewConfirmCard
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.viewmodel.AppViewModel

/**
 * A null baselineRecipeId makes the recipe choice fall back to drinkType. onCancel serves both the
 * top-bar back arrow and the card's cancel request. onStart is not called here directly; it is
 * handed to startBrewing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrewConfirmScreen(
    appViewModel: AppViewModel,
    drinkType: DrinkType?,
    baselineRecipeId: String? = null,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    viewModel: BrewViewModel
) {
    val context = LocalContext.current
    val uiState by viewModel.brewState.collectAsState()
    val errorState by viewModel.submissionError.collectAsState()
    val availabilityState by viewModel.availabilityState.collectAsState()
    val currentDevice by appViewModel.currentDevice.collectAsState()
    // Because this tag is one of the effect keys below, a change of request language reruns the
    // recipe load.
    val requestLanguageTag = AppLocaleManager.currentRequestLanguageTag()

    // All three are remembered per baselineRecipeId, so a new recipe id resets loading, error and
    // reload count together.
    var isLoadingRecipe by remember(baselineRecipeId) { mutableStateOf(false) }
    var recipeError by remember(baselineRecipeId) { mutableStateOf<String?>(null) }
    // The value of this counter is never read for meaning; bumping it only changes an effect key
    // and so restarts the load.
    var recipeReloadAttempt by remember(baselineRecipeId) { mutableIntStateOf(0) }

    // While a submission is in progress, both the system back gesture and the top-bar back arrow
    // are disabled.
    val isSubmitting = uiState is BrewState.Submitting

    // Swallow back presses while the recipe is being sent
    BackHandler(
        enabled = isSubmitting
    ) {
    }

    // When any key changes, Compose cancels the running block and starts a new one. A cancelled
    // run may skip the reset at the end, but the next run sets loading to true again anyway.
    LaunchedEffect(
        currentDevice.id,
        drinkType,
        baselineRecipeId,
        recipeReloadAttempt,
        requestLanguageTag
    ) {
        // Clearing the old error keeps a message from an earlier attempt from showing up after
        // this attempt succeeds.
        isLoadingRecipe = true
        recipeError = null
        // Each mapCatching turns the IllegalStateException thrown by error() into a failed Result.
        // A null bean and a missing recipe therefore both reach onFailure, each carrying its
        // localized message.
        appViewModel.getDeviceBean(currentDevice.id)
            .mapCatching { deviceBean ->
                deviceBean ?: error(context.getString(R.string.brew_set_beans_first))
            }
            .mapCatching { deviceBean ->
                val recipe = deviceBean.baselineRecipes().selectRecipe(
                    recipeId = baselineRecipeId,
                    requestedDrinkType = drinkType
                ) ?: error(context.getString(R.string.brew_no_recipe))
                // Pairing the bean with the recipe lets onSuccess destructure both of them.
                deviceBean to recipe
            }
            .onSuccess { (deviceBean, recipe) ->
                if (viewModel.showConfirm(currentDevice, recipe, deviceBean)) {
                    // Monitoring starts only after showConfirm has accepted the recipe, so
                    // availability is tracked only for a confirmation that is actually pending.
                    viewModel.startConfirmAvailabilityMonitoring(appViewModel)
                } else {
                    // If showConfirm rejects the recipe, it becomes a load error, and availability
                    // monitoring is not started.
                    recipeError = context.getString(R.string.brew_unknown_drink_recipe)
                }
            }
            .onFailure { err ->
                viewModel.clearPendingConfirmation()
                // Clearing the pending confirmation first means no stale Confirm order from an
                // earlier load remains behind the error card.
                recipeError = err.toBrewPreparationMessage().resolve(context)
            }
        // This runs after either branch, so the spinner goes away on success and on failure alike.
        isLoadingRecipe = false
    }

    // The effect is keyed on the view model, so monitoring is also stopped if a different view
    // model instance is supplied.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.stopConfirmAvailabilityMonitoring()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ConfirmTopBarTitle(text = stringResource(R.string.brew_label_confirm)) },
                navigationIcon = {
                    IconButton(
                        onClick = onCancel,
                        enabled = !isSubmitting
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surfaceBright
                )
            )
        }
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(innerPadding)
        ) {
            // 48dp equals the 24dp top spacer plus the 24dp bottom spacer, so a card shown alone
            // fills the viewport exactly. For example, a 700dp maxHeight gives a 652dp minimum.
            // The coerce call keeps the result from going negative on very short layouts.
            val cardMinHeight = (maxHeight - 48.dp).coerceAtLeast(0.dp)

            // Scrolling lets the notices plus the card grow taller than the screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(24.dp))

                // Order matters here: loading wins over an error, and both win over the view-model
                // state. Any other BrewState shows only the top spacer.
                when {
                    isLoadingRecipe -> {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                    // recipeError is a delegated var, so Kotlin cannot smart-cast it; orEmpty
                    // supplies the non-null String that the card needs.
                    recipeError != null -> {
                        // The reload action only bumps recipeReloadAttempt, which restarts the
                        // LaunchedEffect above.
                        InlineNoticeCard(
                            title = stringResource(R.string.brew_prepare_failed_title),
                            message = recipeError.orEmpty(),
                            modifier = Modifier.padding(horizontal = 20.dp),
                            tone = InlineNoticeTone.ERROR,
                            actionLabel = stringResource(R.string.brew_reload),
                            onAction = { recipeReloadAttempt += 1 }
                        )
                    }
                    uiState is BrewState.Submitting -> {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator()
                                Spacer(modifier = Modifier.height(16.dp))
                                Text(stringResource(R.string.brew_sending_recipe), style = MaterialTheme.typography.titleMedium)
                            }
                        }
                    }
                    uiState is BrewState.Confirm -> {
                        // Copying the state into a local val allows the smart cast needed to read
                        // Blocked's fields.
                        when (val availability = availabilityState) {
                            BrewAvailabilityState.Checking -> {
                                InlineNoticeCard(
                                    title = stringResource(R.string.brew_checking_machine_title),
                                    message = stringResource(R.string.brew_checking_machine_message),
                                    modifier = Modifier.padding(horizontal = 20.dp),
                                    tone = InlineNoticeTone.WARM
                                )
                            }
                            is BrewAvailabilityState.Blocked -> {
                                InlineNoticeCard(
                                    title = availability.title.asString(),
                                    message = availability.message.asString(),
                                    modifier = Modifier.padding(horizontal = 20.dp),
                                    tone = InlineNoticeTone.WARM
                                )
                            }
                            // A Ready machine needs no notice; readiness shows through the card's
                            // enabled action.
                            BrewAvailabilityState.Ready -> Unit
                        }

                        // The gap is added only when a Checking or Blocked notice was drawn just
                        // above.
                        if (availabilityState !is BrewAvailabilityState.Ready) {
                            Spacer(modifier = Modifier.height(12.dp))
                        }

                        // A submission error from an earlier start attempt is shown above the
                        // card, so the user can retry from the same screen.
                        errorState?.let { error ->
                            InlineNoticeCard(
                                title = error.title.asString(),
                                message = error.message.asString(),
                                modifier = Modifier.padding(horizontal = 20.dp),
                                tone = InlineNoticeTone.ERROR
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                        }

                        // uiState is delegated and cannot be smart-cast, so each field read casts
                        // again. The branch condition already ensures the state is Confirm.
                        BrewConfirmCard(
                            order = (uiState as BrewState.Confirm).order,
                            beanTitle = (uiState as BrewState.Confirm).deviceName,
                            baselineRecipe = (uiState as BrewState.Confirm).baselineRecipe,
                            onConfirm = { viewModel.startBrewing(appViewModel, onStart) },
                            onCancelRequest = onCancel,
                            modifier = Modifier.let { cardModifier ->
                                if (
                                    availabilityState !is BrewAvailabilityState.Ready ||
                                    errorState != null
                                ) {
                                    // When a notice sits above the card, the card keeps its
                                    // natural height so that the notice and the card share the
                                    // scrollable space.
                                    cardModifier
                                } else {
                                    // Only a card shown alone gets stretched to fill the viewport.
                                    cardModifier.heightIn(min = cardMinHeight)
                                }
                            },
                            isActionReady = availabilityState is BrewAvailabilityState.Ready,
                            actionPendingLabelText = when (val availability = availabilityState) {
                                // The action label always matches availability: Checking and
                                // Blocked give a pending label, while Ready gives a retry label
                                // after a failed submission and a start label otherwise.
                                BrewAvailabilityState.Checking -> stringResource(R.string.brew_checking_status)
                                is BrewAvailabilityState.Blocked -> availability.disabledActionLabel.asString()
                                BrewAvailabilityState.Ready -> {
                                    if (errorState != null) {
                                        stringResource(R.string.brew_retry_with_cup)
                                    } else {
                                        stringResource(R.string.brew_start_with_cup)
                                    }
                                }
                            }
                        )

                        Spacer(modifier = Modifier.height(24.dp))
                    }
                }
            }
        }
    }
}

/**
 * The confirm screen's top bar title.
 */
@Composable
private fun ConfirmTopBarTitle(text: String) {
    Text(
        text = text,
        color = onSurface,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Picks a recipe by id first, then by drink type, then takes the first entry. A given id that is
 * not found returns null and does not fall back to drink type. Drink types are compared against
 * the enum name ignoring case, so a requested ESPRESSO type matches a recipe whose drinkType is
 * "espresso". When both arguments are null, the first recipe is returned, or null if the list is
 * empty.
 */
fun List<BeanBaselineRecipeDto>.selectRecipe(
    recipeId: String?,
    requestedDrinkType: DrinkType?
): BeanBaselineRecipeDto? {
    recipeId?.let { selectedId ->
        return firstOrNull { it.id == selectedId }
    }
    requestedDrinkType?.let { type ->
        return firstOrNull { it.drinkType.equals(type.name, ignoreCase = true) }
    }
    return firstOrNull()
}
