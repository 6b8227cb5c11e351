/*
 * Renders HomeScreen and HomeScreenContent with Compose's test rule under Robolectric, backed by
 * an AppViewModel that signedInViewModel has signed in. The rule chain runs prepare() before the
 * compose rule starts, so the backend reset and the sign-in finish before anything is composed.
 * Every navigation callback is a no-op except the recipe one, which appends ids to opened. The
 * tests compare that list, in click order, with what they expect. One test feeds HomeScreenContent
 * hand-built state holders instead of the view model's loaded data.
 */
package com.lorvilia.ui.screen.home

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.lorvilia.TestBackend
import com.lorvilia.model.Device
import com.lorvilia.model.UserProfile
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.UnbindDeviceRequest
import com.lorvilia.ui.screen.signedInViewModel
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * This is not a rule on its own: it runs only through the chain below, inside the resource
     * that calls prepare().
     */
    val composeRule = createComposeRule()

    /** The app's state is prepared before the compose rule takes over the main thread's dispatching. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The outer rule's before() runs ahead of the compose rule, so the view model exists
        // before setContent is called.
        override fun before() = prepare()
    }).around(composeRule)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var viewModel: AppViewModel
    /**
     * Collects recipe ids from onBrewConfirm or onNavigateToRecipe in the order the clicks happen.
     */
    private val opened = mutableListOf<String>()

    private fun prepare() {
        // Runs before the sign-in so that every test signs in against a backend reset the same
        // way, unaffected by the unbinding another test does.
        TestBackend.reset()
        // Kitchen espresso (Santos beans) is current; Office drip is the second machine.
        viewModel = signedInViewModel(app, "alice", "246810", "135790")
    }

    /**
     * Compose's test rule allows only one setContent per test, so each test either calls this or
     * sets its own content, never both.
     */
    private fun showHome() = composeRule.setContent {
        HomeScreen(
            viewModel = viewModel,
            onWifiProvisioning = {},
            onDeviceAdd = {},
            onDeviceList = {},
            onDeviceDetail = {},
            onBeans = {},
            onNewBean = {},
            onBrewConfirm = { opened += it },
            onFavorites = {},
        )
    }

    @Test
    fun homeRecommendsTheCurrentBeansRecipeAndOpensIt() {
        showHome()
        composeRule.onNodeWithText("Recommended for Santos Natural").assertExists()
        // Each node is scrolled into view before the click, because the home column may hold it
        // below the visible area.
        composeRule.onNodeWithText("Brew this").performScrollTo().performClick()
        composeRule.onNodeWithText("Classic cappuccino").performScrollTo().performClick()
        // "Brew this" opened the top Santos recipe and the cappuccino entry opened its own id, in
        // that order.
        assertEquals(listOf("santos-latte", "santos-cappuccino"), opened)
    }

    @Test
    fun cardShowsTheTopPriorityRecipeOnceAndTheOthersBelow() {
        // Recipes out of order: the second has the best priority, the third none; the last has no
        // name and is dropped.
        val snapshot = JsonParser.parseString(
            """{"recommended_params":{"recipes":[
                {"id":"r-long","name":"Long black","priority":2},
                {"id":"r-flat","name":"Flat white","priority":1},
                {"id":"r-iced","name":"Iced latte"},
                {"id":"r-unnamed","priority":0}]}}""",
        ).asJsonObject
        // The bean's device id d-1 matches the Device below, so the card treats this bean as the
        // displayed machine's.
        val bean = DeviceBeanDto("db-1", "d-1", "bean-1", "House blend", snapshot, null, "active", null, null)
        val device = Device(id = "d-1", name = "Kitchen")
        // HomeScreenContent reads only these state holders, so the recipe list comes from the
        // snapshot above and not from anything the view model loads.
        composeRule.setContent {
            HomeScreenContent(
                displayDevice = device,
                hasDevices = true,
                showFirstDeviceChoices = mutableStateOf(false),
                appViewModel = viewModel,
                onProvisionWifi = {},
                onBindExistingDevice = {},
                deviceSyncError = mutableStateOf(null),
                deviceSelectionError = mutableStateOf(null),
                hasResolvedDevices = mutableStateOf(true),
                isLoadingDevices = mutableStateOf(false),
                onNavigateToRecipe = { opened += it },
                onNavigateToBeans = {},
                onNavigateToDevices = {},
                scope = rememberCoroutineScope(),
                currentBean = mutableStateOf(bean),
                devices = mutableStateOf(listOf(device)),
                onNavigateToDeviceDetail = {},
                onNavigateToNewBean = {},
                userProfile = mutableStateOf(UserProfile(nickname = "Alice")),
                isLoadingBean = mutableStateOf(false),
                hasResolvedBean = mutableStateOf(true),
                showDeviceSelector = mutableStateOf(false),
                showBeanDetails = mutableStateOf(false),
                showUsualDrinks = mutableStateOf(false),
                showNextBeans = mutableStateOf(false),
            )
        }
        composeRule.onNodeWithText("Brew this").performScrollTo().performClick()
        // The lowest priority number wins: r-flat (1) is the top recipe ahead of r-long (2), and
        // r-iced, which has no priority, is not chosen.
        assertEquals(listOf("r-flat"), opened)
        // The main recipe is not repeated among the others: only the context card names it again.
        composeRule.onAllNodesWithText("Flat white").assertCountEquals(2)
        // These ids follow r-flat in opened because they are clicked after it. The unnamed recipe
        // has no text node that could be clicked.
        composeRule.onNodeWithText("Iced latte").performScrollTo().performClick()
        composeRule.onNodeWithText("Long black").performScrollTo().performClick()
        assertEquals(listOf("r-flat", "r-iced", "r-long"), opened)
    }

    @Test
    fun failedMachineSwitchIsShown() {
        showHome()
        // The second machine is unbound elsewhere, so the server refuses to make it current.
        runBlocking { LorviLiaRepository(app).unbindDevice("lv-drip-02", UnbindDeviceRequest()) }
        composeRule.onNodeWithText("Switch").performScrollTo().performClick()
        composeRule.onNodeWithText("Office drip").performClick()
        // The switch request finishes asynchronously, so the test polls for up to five seconds
        // until the error text appears.
        composeRule.waitUntil(5_000) {
            composeRule.onAllNodesWithText("Couldn't switch machine").fetchSemanticsNodes().isNotEmpty()
        }
        // A failed switch leaves the espresso machine as the current device.
        assertEquals("lv-espresso-01", viewModel.currentDevice.value.id)
    }
}
