/*
 * Hosts the app's navigation graph and the shell around it: login redirects, device polling, a
 * bottom bar with a hold-to-talk microphone, and a listening overlay drawn above everything. Login
 * state and the current route key several effects that redirect, poll device data on a 10-second
 * loop, and reset any recording when the route changes. A mic press checks readiness and
 * permission, starts CloudVoiceRecorder, records the press time and shows the overlay. On release,
 * finishVoiceRecording either cancels or stops the recorder and passes the audio to
 * submitVoiceAudio, which queues it and opens chat. The press handler, the auto-stop timer and
 * finishVoiceRecording all share the mic state variables.
 */
package com.lorvilia.navigation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lorvilia.R
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.network.ChatAudioPayload
import com.lorvilia.ui.screen.brew.BrewViewModel
import com.lorvilia.ui.theme.BlueSoft as blueSoft
import com.lorvilia.ui.theme.CaramelGold as caramelGold
import com.lorvilia.ui.theme.DeepGreen as deepGreen
import com.lorvilia.ui.theme.MilkWhite as milkWhite
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryContainer as primaryContainer
import com.lorvilia.ui.theme.SurfaceContainerLow as surfaceContainerLow
import com.lorvilia.viewmodel.AppViewModel
import com.lorvilia.voice.CloudVoiceRecorder
import com.lorvilia.voice.VoiceRecordingError
import com.lorvilia.voice.VoiceRecordingException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shortest hold whose audio is sent. finishVoiceRecording discards a press released before this
 * many milliseconds. The auto-stop delay is also computed from this value.
 */
private const val MIC_MIN_HOLD_MS = 400L

/**
 * Longest hold before the recording is sent automatically. The auto-stop effect waits 58,000 - 400
 * = 57,600 ms after the overlay turns Listening, so a press held that long is sent with an elapsed
 * time of about 57.6 s, well above the minimum.
 */
private const val MIC_MAX_HOLD_MS = 58_000L

/**
 * Root composable. The opt-in is for WindowInsets.isImeVisible, which hides the bottom bar while
 * the keyboard is open. The NavController, the shared BrewViewModel and the voice recorder are all
 * created here, so they outlive individual destinations.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppNavHost(appViewModel: AppViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val navController = rememberNavController()
    val brewViewModel: BrewViewModel = viewModel()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // destination.route holds the route pattern, not the filled-in path, so a detail screen
    // reports "device_detail/{deviceId}" rather than a concrete id.
    val currentRoute = backStackEntry?.destination?.route
    // Drops any query part, so "beans?newBean={newBean}" becomes "beans". Tab matching and device
    // polling compare against this base form.
    val currentBaseRoute = currentRoute?.substringBefore("?")
    val isLoggedIn by appViewModel.isLoggedIn.collectAsState()
    // Kept as a State: the language settings screen reads it at its own composition.
    val speechRecognitionLanguage = appViewModel.speechRecognitionLanguage.collectAsState()
    val configuration = LocalConfiguration.current
    // Used only as an effect key, so a change of system locales reruns the content-language effect
    // below even when the request tag is unchanged.
    val systemLocaleTag = configuration.locales.toLanguageTags()
    // Read again on every recomposition and not collected from a flow, so a change here is only
    // noticed when something else recomposes this function.
    val contentLanguageTag = AppLocaleManager.currentRequestLanguageTag()
    val devices by appViewModel.devices.collectAsState()
    val hasResolvedDeviceList by appViewModel.hasResolvedDevices.collectAsState()
    // Derived from the collected list. Flipping between empty and non-empty restarts the polling
    // effect, because this value is one of its keys.
    val hasDevices = devices.isNotEmpty()
    // Starts true and is then driven by the lifecycle observer. Polling stops while it is false.
    var isAppInForeground by remember { mutableStateOf(true) }
    // Bumped on every ON_START. As a polling key it restarts the loop, and once it is above zero
    // the first pass uses a forced refresh. An observer added to an already started lifecycle is
    // sent a catch-up ON_START, so the token usually reaches 1 soon after first composition.
    var deviceRefreshToken by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Null means no hold is in progress and no overlay is shown. A non-null value tints the mic
    // button and draws VoiceListeningOverlay.
    var micOverlayState by remember { mutableStateOf<MicOverlayState?>(null) }
    // Zero is the "no active press" marker. finishVoiceRecording returns at once when it sees
    // zero, so a second call for the same press does nothing.
    var micPressStartedAt by remember { mutableLongStateOf(0L) }
    // Increases once per finished press. An asynchronous send captures its value and clears the
    // overlay only if no later press has finished since.
    var micReleaseSerial by remember { mutableIntStateOf(0) }
    var isMicCancelGesture by remember { mutableStateOf(false) }
    // Remembered per Context, so a new context gets a new recorder. The disposal effect below
    // cancels the old recorder when that happens.
    val voiceRecorder = remember(context) { CloudVoiceRecorder(context) }

    // Only a denial does anything here. A grant does not start recording, so the user must press
    // the button again.
    val recordAudioPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            Toast.makeText(
                context,
                context.getString(R.string.microphone_permission_required),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // Cancels any recording when this composable leaves composition or when the recorder instance
    // is replaced.
    DisposableEffect(voiceRecorder) {
        onDispose {
            voiceRecorder.cancel()
        }
    }

    // Reruns when login state, system locales or the request language tag change. The view model
    // is told the language only while the user is logged in.
    LaunchedEffect(isLoggedIn, systemLocaleTag, contentLanguageTag) {
        if (isLoggedIn) {
            appViewModel.onCloudContentLanguageChanged(contentLanguageTag)
        }
    }

    DisposableEffect(lifecycleOwner) {
        // Maps ON_START and ON_STOP onto the foreground flag and tells the brew view model about
        // each switch. Other lifecycle events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    isAppInForeground = true
                    deviceRefreshToken += 1
                    brewViewModel.onAppForegroundChanged(true, appViewModel)
                }
                Lifecycle.Event.ON_STOP -> {
                    isAppInForeground = false
                    brewViewModel.onAppForegroundChanged(false, appViewModel)
                }
                else -> Unit
            }
        }
        // Removed again in onDispose, so a new lifecycle owner never leaves a stale observer
        // attached to the old one.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    LaunchedEffect(isLoggedIn, currentRoute) {
        // A null route means no destination is set yet, so no redirect happens. Splash, login and
        // the legal documents that login links to are the only routes allowed while logged out.
        if (
            !isLoggedIn && currentRoute != null && currentRoute != "splash" && currentRoute != "login" &&
            currentRoute != NavRoutes.LEGAL_DOCUMENT
        ) {
            // Any other route while logged out sends the user to login and pops the back stack, so
            // going back does not reopen a protected screen.
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
        // A user who becomes logged in while on login goes to home, and login is removed from the
        // stack so going back does not return to it.
        if (isLoggedIn && currentRoute == "login") {
            navController.navigate("home") {
                popUpTo("login") { inclusive = true }
            }
        }
    }

    // Keyed only on the route, so every navigation, including the first destination, drops the
    // overlay, clears the press time and cancels the recorder. submitVoiceAudio navigates to chat
    // only after stopAndGetAudio has returned, so the cancel this triggers comes after the audio
    // has been taken.
    LaunchedEffect(currentRoute) {
        micOverlayState = null
        micPressStartedAt = 0L
        isMicCancelGesture = false
        voiceRecorder.cancel()
    }

    // Tab routes come from bottomNavItems. They decide whether the bottom bar shows and are also
    // part of the polling set.
    val bottomNavPrimaryRoutes = bottomNavItems.map { it.route }
    val isBottomNavTabRoute = currentBaseRoute in bottomNavPrimaryRoutes
    // Polling runs on tab screens and on the device screens. The detail screen is matched by its
    // pattern because currentBaseRoute holds patterns.
    val isDevicePollingRoute = currentBaseRoute in (
        bottomNavPrimaryRoutes +
            listOf(
                "device_list",
                "devices",
                "device_detail/{deviceId}",
            )
        )

    // Polls device state while a device-related screen is visible and the app is in the foreground.
    LaunchedEffect(
        isLoggedIn,
        isAppInForeground,
        currentBaseRoute,
        deviceRefreshToken,
        hasDevices,
        hasResolvedDeviceList,
    ) {
        // Bean status is included only on home and beans. Other polling routes refresh device
        // context alone.
        val shouldRefreshBeanStatus = currentBaseRoute == "home" || currentBaseRoute == "beans"
        // When any key turns this condition false, the effect returns at once and the earlier loop
        // has already been cancelled by the restart.
        if (isLoggedIn && isAppInForeground && isDevicePollingRoute) {
            // With no devices there is nothing to refresh yet. If the list has already been
            // resolved as empty, polling stops until a key changes. Otherwise the list is fetched
            // now and then every 10 s. hasDevices becoming true restarts the effect and cancels
            // this loop.
            if (!hasDevices) {
                if (hasResolvedDeviceList) {
                    return@LaunchedEffect
                }
                appViewModel.refreshDevices()
                while (isActive) {
                    delay(10_000L)
                    appViewModel.refreshDevices()
                }
                return@LaunchedEffect
            }
            // After a return to the foreground (token above zero) the first pass forces a full
            // refresh. Otherwise a refresh is skipped when data is younger than 2,000 ms.
            if (deviceRefreshToken > 0) {
                appViewModel.forceRefreshDeviceContext(refreshBeanStatus = shouldRefreshBeanStatus)
            } else {
                appViewModel.refreshVisibleDeviceContext(refreshBeanStatus = shouldRefreshBeanStatus, minAgeMs = 2_000L)
            }
        } else {
            return@LaunchedEffect
        }
        // Counts 10-second cycles so bean status is checked about every 30 s: cycle 3 at 30 s,
        // cycle 6 at 60 s, and so on. Each check still skips beans fetched within the last 30,000
        // ms.
        var cycleCount = 0
        while (isActive) {
            delay(10_000L)
            appViewModel.refreshVisibleDeviceContext(refreshBeanStatus = false, minAgeMs = 2_000L)
            cycleCount += 1
            // Bean status is refreshed on every third cycle only.
            if (shouldRefreshBeanStatus && cycleCount % 3 == 0) {
                appViewModel.refreshCurrentDeviceBeanIfStale(minAgeMs = 30_000L)
            }
        }
    }

    val imeVisible = WindowInsets.isImeVisible
    // The bar shows only on a tab route with the keyboard closed. This does not affect the
    // auto-stop effect, which is composed whether or not the bar shows.
    val showBottomBar = isBottomNavTabRoute && !imeVisible

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                fun finishVoiceRecording(sendOnRelease: Boolean) {
                    // Returns at once when no press is active, so auto-stop followed by the
                    // release's finally block sends only once.
                    if (micPressStartedAt == 0L) return
                    val elapsed = System.currentTimeMillis() - micPressStartedAt
                    // Example: a release after 300 ms gives 300 < 400, so nothing is sent. A
                    // release after 2,000 ms with no cancel gesture is sent.
                    val shouldSend = sendOnRelease && elapsed >= MIC_MIN_HOLD_MS && !isMicCancelGesture
                    // The serial is bumped and captured before the state resets, so the coroutine
                    // below can later tell whether another press has finished in the meantime.
                    micReleaseSerial += 1
                    val releaseSerial = micReleaseSerial
                    // Reset synchronously, before any asynchronous work, so a new press or a
                    // repeated call sees an idle state right away.
                    micPressStartedAt = 0L
                    isMicCancelGesture = false

                    // The recording is discarded and the overlay closed at once. No audio is read
                    // from the recorder.
                    if (!shouldSend) {
                        voiceRecorder.cancel()
                        micOverlayState = null
                        if (!sendOnRelease && elapsed < MIC_MIN_HOLD_MS) {
                            Toast.makeText(context, context.getString(R.string.voice_success_hint), Toast.LENGTH_SHORT).show()
                        }
                        return
                    }

                    // Stopping and submitting runs in a coroutine because stopAndGetAudio
                    // suspends. The overlay stays up until that work completes or fails.
                    scope.launch {
                        runCatching {
                            // Any failure from stopping or submitting falls through to onFailure
                            // and is shown as a localized toast.
                            val payload = voiceRecorder.stopAndGetAudio()
                            submitVoiceAudio(appViewModel, navController, payload)
                        }.onFailure { error ->
                            Toast.makeText(
                                context,
                                error.localizedRecordingMessage(context, R.string.recording_error),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }.also {
                            // A newer press may already own the overlay.
                            if (releaseSerial == micReleaseSerial) {
                                // Cleared whether the send succeeded or failed.
                                micOverlayState = null
                            }
                        }
                    }
                }

                LaunchedEffect(micOverlayState) {
                    // Keyed on the overlay state, so leaving Listening restarts this effect and
                    // cancels the pending delay. The second check covers a state change at the
                    // moment the delay ends.
                    if (micOverlayState == MicOverlayState.Listening) {
                        delay(MIC_MAX_HOLD_MS - MIC_MIN_HOLD_MS)
                        if (micOverlayState == MicOverlayState.Listening) {
                            // Sends the hold early. The later release still calls
                            // finishVoiceRecording, which then returns because micPressStartedAt
                            // is already zero.
                            finishVoiceRecording(sendOnRelease = true)
                        }
                    }
                }

                val micContentDescription = stringResource(R.string.chat_record)

                if (showBottomBar) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // Shown only for tab routes. The mic button is passed in as the bar's
                        // center slot.
                        BottomNavBar(
                            currentRoute = currentBaseRoute,
                            onNavigate = { route ->
                                navController.navigate(route) {
                                    // Standard tab switching: entries above the start destination
                                    // are popped with their state saved, and restoreState brings
                                    // back a tab's earlier stack. launchSingleTop keeps a repeated
                                    // tap from stacking a duplicate.
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            centerContent = {
                                Box(
                                    modifier = Modifier
                                        .size(TALK_FAB_SIZE)
                                        .clip(CircleShape)
                                        .background(
                                            if (micOverlayState != null) {
                                                // The lighter container color signals an active hold
                                                // or a send still in progress.
                                                primaryContainer
                                            } else {
                                                primary
                                            },
                                        )
                                        .pointerInput(Unit) {
                                            // onPress fires for every touch and onTap only for a
                                            // short tap, so a quick tap starts a recording that is
                                            // discarded as too short and also shows the
                                            // press-to-speak hint.
                                            detectTapGestures(
                                                onPress = {
                                                    if (!appViewModel.ensureVoiceInteractionReady(includeDeviceDelivery = true)) {
                                                        // When the view model reports it is not ready, the
                                                        // press is ignored and no recording starts.
                                                        return@detectTapGestures
                                                    }
                                                    val granted = ContextCompat.checkSelfPermission(
                                                        context,
                                                        Manifest.permission.RECORD_AUDIO,
                                                    ) == PackageManager.PERMISSION_GRANTED
                                                    if (!granted) {
                                                        // Asks for the microphone permission and ends this
                                                        // press without recording.
                                                        recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                                        return@detectTapGestures
                                                    }
                                                    scope.launch {
                                                        runCatching {
                                                            // A recorder that is already running is reused
                                                            // rather than restarted.
                                                            if (!voiceRecorder.isRecording) {
                                                                voiceRecorder.start().getOrThrow()
                                                            }
                                                        }.onFailure { error ->
                                                            Toast.makeText(
                                                                context,
                                                                error.localizedRecordingMessage(
                                                                    context,
                                                                    R.string.recording_start_failed,
                                                                ),
                                                                Toast.LENGTH_SHORT,
                                                            ).show()
                                                            // On a start failure, no timestamp or overlay is
                                                            // set, so finishVoiceRecording treats the release as
                                                            // a press that never started.
                                                            return@launch
                                                        }
                                                        // Stamped only after the recorder started, so
                                                        // elapsed time measures actual recording and not the
                                                        // permission or readiness checks.
                                                        micPressStartedAt = System.currentTimeMillis()
                                                        micOverlayState = MicOverlayState.Listening
                                                        // finally runs whether awaitRelease returns normally
                                                        // or throws, so every started recording reaches
                                                        // finishVoiceRecording.
                                                        try {
                                                            awaitRelease()
                                                        } finally {
                                                            finishVoiceRecording(sendOnRelease = true)
                                                        }
                                                    }
                                                },
                                                onTap = {
                                                    Toast.makeText(
                                                        context,
                                                        context.getString(R.string.voice_press_to_speak),
                                                        Toast.LENGTH_SHORT,
                                                    ).show()
                                                },
                                            )
                                        }
                                        .semantics {
                                            // The Box carries the accessible label. The Icon
                                            // inside passes null, so only one description is
                                            // announced.
                                            contentDescription = micContentDescription
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Mic,
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = milkWhite,
                                    )
                                }
                            },
                        )
                    }
                }
            },
            contentWindowInsets = WindowInsets.systemBars.union(WindowInsets.ime),
        ) { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = "splash",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            ) {
                // Inside composable, this is the AnimatedContentScope and it is the
                // NavBackStackEntry. Both are passed to the destination object's invoke.
                composable("splash") { SplashRoute(appViewModel, navController)(this, it) }
                composable("login") { LoginDestination(navController, appViewModel)(this, it) }
                composable("home") { HomeDestination(appViewModel, navController)(this, it) }
                composable("favorites") { FavoritesDestination(it, navController) }
                // drinkId is read as a Long from the path segment.
                composable(
                    "drink_detail/{drinkId}",
                    arguments = listOf(navArgument("drinkId") { type = NavType.LongType }),
                ) { DrinkDetailDestination(it, navController) }
                composable(
                    "drink_edit/{drinkId}",
                    arguments = listOf(navArgument("drinkId") { type = NavType.LongType }),
                ) { DrinkEditDestination(it, navController) }
                composable("chat") { ChatDestination(it, appViewModel) }
                // newBean is optional and defaults to false, so navigating to plain "beans" opens
                // the list in its normal mode.
                composable(
                    route = "beans?newBean={newBean}",
                    arguments = listOf(
                        navArgument("newBean") {
                            type = NavType.BoolType
                            defaultValue = false
                        },
                    ),
                ) { BeansRoute(appViewModel, navController)(this, it) }
                // Both device list routes show the same screen through one wiring.
                composable("device_list") { DeviceListRoute(appViewModel, navController)(this, it) }
                composable("devices") { DeviceListRoute(appViewModel, navController)(this, it) }
                composable(
                    "device_detail/{deviceId}",
                    arguments = listOf(navArgument("deviceId") { type = NavType.StringType }),
                ) { DeviceDetailRoute(appViewModel, navController)(this, it) }
                composable("device_add") { AddDeviceRoute(appViewModel, navController)(this, it) }
                // Unlike newBean, newDevice defaults to true when the query is omitted.
                composable(
                    "wifi_provisioning?newDevice={newDevice}",
                    arguments = listOf(
                        navArgument("newDevice") {
                            type = NavType.BoolType
                            defaultValue = true
                        },
                    ),
                ) { WifiProvisioningDestination(navController)(this, it) }
                composable(
                    "bind_success/{deviceCode}",
                    arguments = listOf(navArgument("deviceCode") { type = NavType.StringType }),
                ) { BindSuccessDestination(appViewModel, navController)(this, it) }
                composable(
                    "device_rename/{deviceId}",
                    arguments = listOf(navArgument("deviceId") { type = NavType.StringType }),
                ) { RenameDeviceDestination(appViewModel, navController)(this, it) }
                // Both record list routes show the same screen through one wiring.
                composable("record_list") { RecordListDestination(appViewModel, navController)(this, it) }
                composable("records") { RecordListDestination(appViewModel, navController)(this, it) }
                composable(
                    "record_detail/{deviceId}/{recordId}",
                    arguments = listOf(
                        navArgument("deviceId") { type = NavType.StringType },
                        navArgument("recordId") { type = NavType.StringType },
                    ),
                ) { RecordDetailDestination(appViewModel, navController)(this, it) }
                composable("profile") { ProfileDestination(appViewModel, navController)(this, it) }
                composable("speech_settings") { SpeechSettingsDestination(navController)(this, it) }
                // Receives the State object rather than its value, so the settings screen reads
                // the language during its own composition.
                composable("language_settings") {
                    LanguageSettingsDestination(
                        viewModel = appViewModel,
                        navController = navController,
                        speechRecognitionLanguage = speechRecognitionLanguage,
                    )(this, it)
                }
                composable("privacy_center") { with(PrivacyCenterDestination(navController)) { invoke(it) } }
                composable(
                    "legal/{documentId}",
                    arguments = listOf(navArgument("documentId") { type = NavType.StringType }),
                ) { with(LegalDocumentDestination(navController)) { invoke(it) } }
                // All brew routes share brewViewModel, which was created at this level and not per
                // back stack entry. Confirm, progress and complete screens therefore see the same
                // brew state.
                composable(
                    "brew_confirm/{drinkType}",
                    arguments = listOf(navArgument("drinkType") { type = NavType.StringType }),
                ) { with(BrewConfirmDestination(brewViewModel, navController, appViewModel)) { invoke(it) } }
                composable(
                    "brew_confirm_baseline/{recipeId}",
                    arguments = listOf(navArgument("recipeId") { type = NavType.StringType }),
                ) { with(BaselineBrewConfirmDestination(appViewModel, navController, brewViewModel)) { invoke(it) } }
                composable("brew_progress") {
                    with(BrewProgressDestination(appViewModel, navController, brewViewModel)) { invoke(it) }
                }
                composable("brew_complete") { BrewCompleteDestination(it, appViewModel, navController, brewViewModel) }
            }
        }
        // Drawn in the outer Box above the Scaffold, 104 dp up from the bottom, and only while a
        // state is set.
        micOverlayState?.let { state ->
            VoiceListeningOverlay(
                state = state,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 104.dp),
            )
        }
    }
}

/**
 * Animated card shown during a hold. Seven bars pulse at slightly different speeds above a mic
 * icon and a release hint. In the Canceling state, every bar and the icon switch to the muted
 * onSurfaceVariant color and the hint changes to release-to-cancel.
 */
@Composable
private fun VoiceListeningOverlay(
    state: MicOverlayState,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "voice_wave")
    // Each bar scales between its own start value and 1. Bar 0 starts at 0.45 and bar 6 at 0.69.
    // Periods run from 420 ms to 420 + 6·55 = 750 ms, so the bars drift out of step.
    val wave = List(7) { index ->
        transition.animateFloat(
            initialValue = 0.45f + index * 0.04f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 420 + (index * 55)),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "voice_bar_$index",
        )
    }
    // Full heights for the seven bars. The wave, heights and color lists all have seven entries,
    // so one index addresses the same bar in each. Example: bar 3 starts at 38 dp × 0.57 ≈ 21.7 dp
    // and grows to 38 dp.
    val waveHeights = listOf(20, 32, 24, 38, 26, 30, 18).map { it.dp }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(30.dp),
        color = milkWhite.copy(alpha = 0.95f),
        shadowElevation = 18.dp,
    ) {
        Column(
            modifier = Modifier
                .widthIn(min = 280.dp)
                .padding(horizontal = 18.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val accentColor = if (state == MicOverlayState.Canceling) {
                onSurfaceVariant
            } else {
                primary
            }
            // When not canceling, a fixed seven-color palette gives each bar its own tint.
            val waveColors = if (state == MicOverlayState.Canceling) {
                List(waveHeights.size) { onSurfaceVariant }
            } else {
                listOf(
                    primary,
                    primaryContainer,
                    caramelGold,
                    primary,
                    deepGreen,
                    primaryContainer,
                    caramelGold,
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(112.dp)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                surfaceContainerLow,
                                blueSoft.copy(alpha = 0.78f),
                            ),
                        ),
                        RoundedCornerShape(24.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier.height(74.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // scale.value is read during composition, so the row recomposes on every
                    // animation frame.
                    wave.forEachIndexed { index, scale ->
                        Box(
                            modifier = Modifier
                                .width(7.dp)
                                .height(waveHeights[index] * scale.value)
                                .clip(RoundedCornerShape(99.dp))
                                .background(waveColors[index].copy(alpha = 0.86f)),
                        )
                    }
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = accentColor,
                )
                // The hint text follows the same Canceling check as the colors.
                Text(
                    text = stringResource(
                        if (state == MicOverlayState.Canceling) {
                            R.string.voice_release_to_cancel
                        } else {
                            R.string.voice_release_to_send
                        },
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Queues the recorded audio on the view model, then opens chat with the same tab-style navigation
 * as the bottom bar. The voice turn is therefore already waiting when chat appears.
 */
internal fun submitVoiceAudio(
    viewModel: AppViewModel,
    navController: NavHostController,
    payload: ChatAudioPayload,
) {
    viewModel.queueVoiceTurn(payload)
    navController.navigate("chat") {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Turns a recording failure into user-facing text. Only VoiceRecordingException carries a reason.
 * Any other throwable, or a null reason, gets fallbackRes. The when lists every
 * VoiceRecordingError plus null, so a new error constant will not compile until it is mapped here.
 */
internal fun Throwable.localizedRecordingMessage(context: Context, fallbackRes: Int): String {
    val error = (this as? VoiceRecordingException)?.reason
    return when (error) {
        VoiceRecordingError.UNSUPPORTED -> context.getString(R.string.recording_unsupported)
        VoiceRecordingError.INITIALIZATION_FAILED -> context.getString(R.string.recording_start_failed)
        VoiceRecordingError.NO_ACTIVE_RECORDING -> context.getString(R.string.recording_not_active)
        VoiceRecordingError.TOO_SHORT -> context.getString(R.string.recording_too_short)
        VoiceRecordingError.TOO_LONG -> context.getString(R.string.recording_too_long)
        null -> context.getString(fallbackRes)
    }
}
