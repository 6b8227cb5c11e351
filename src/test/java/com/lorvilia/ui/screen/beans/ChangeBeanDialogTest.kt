/*
 * Tests the bean-change flow on the beans screen and the catalog lookup behind it. Each test gets
 * a freshly reset TestBackend and a view model signed in as one user with one bound machine,
 * prepared by an outer rule before the compose rule starts. The lookup tests call
 * changeBeanDialogLoadCatalog directly, passing the dialog's state holders in as plain
 * MutableStates, so its effects on the searching, failure, last-query, result and error states can
 * be read after each call. The UI tests find nodes by their English labels and wait on the view
 * model or on rendered text for backend round trips.
 */
package com.lorvilia.ui.screen.beans

import android.app.Application
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvilia.TestBackend
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.stubs.backend.BackendStandIn
import com.lorvilia.ui.screen.signedInViewModel
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangeBeanDialogTest {
    /**
     * Not annotated as a rule itself; it runs only through the chain below, so it starts after
     * prepare.
     */
    val composeRule = createComposeRule()

    /** The app's state is prepared before the compose rule takes over the main thread's dispatching. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = prepare()
    }).around(composeRule)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStandIn
    private lateinit var viewModel: AppViewModel

    // The dialog's search states, as ChangeBeanDialog remembers them.
    private val isSearching = mutableStateOf(false)
    private val hasSearched = mutableStateOf(false)
    private val isShowingTemplates = mutableStateOf(false)
    private val catalogLookupFailed = mutableStateOf(false)
    private val lastCatalogQuery = mutableStateOf("")
    private val lastCatalogBarcode = mutableStateOf("")
    /**
     * Holds the items from the last lookup; the tests read their ids.
     */
    private val results = mutableStateOf<List<BeanCatalogDto>>(emptyList())
    /**
     * Null until a lookup fails, then it holds the message the notice shows.
     */
    private val error = mutableStateOf<String?>(null)

    private fun prepare() {
        // Keeps the backend handle that the failure case uses to revoke sessions and expire
        // tokens.
        backend = TestBackend.reset()
        // Kitchen espresso, with Santos beans in it.
        viewModel = signedInViewModel(app, "alice", "246810")
    }

    /**
     * runBlocking gives the call a scope and waits for it, so every state is settled before the
     * assertions. Query and barcode are passed in untrimmed, so the function's own trimming is
     * what gets tested.
     */
    private fun lookUp(query: String? = null, barcode: String? = null) = runBlocking {
        changeBeanDialogLoadCatalog(
            this, viewModel, isSearching, hasSearched, isShowingTemplates, catalogLookupFailed,
            lastCatalogQuery, lastCatalogBarcode, results, error, app, query = query, barcode = barcode,
        )
    }

    @Test
    fun changeTheBeanByTypedBarcodeAndSaveIt() {
        composeRule.setContent { BeansScreen(viewModel = viewModel, autoAddNew = true, onStartBrewing = {}) }
        composeRule.onNodeWithText("Enter barcode").performClick()
        composeRule.onNodeWithText("Barcode").performTextInput("6901234567915")
        composeRule.onNodeWithContentDescription("Search beans").performClick()
        // waitUntil polls the tree for up to five seconds, because the search result only appears
        // after the backend answers.
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("Huila Pink Bourbon").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Huila Pink Bourbon").performClick()

        // The picked result fills the form with its full name.
        composeRule.onNodeWithText("Andes Lab Huila Pink Bourbon").assertExists()
        composeRule.onNodeWithText("Save").performClick()
        // Two waits: first the saved catalog id reaching currentDeviceBean, then the confirmation
        // text being rendered.
        composeRule.waitUntil(5_000) { viewModel.currentDeviceBean.value?.beanCatalogId == "bean-huila" }
        composeRule.waitUntil(5_000) {
            composeRule.onAllNodesWithText("Beans changed to Andes Lab Huila Pink Bourbon").fetchSemanticsNodes().isNotEmpty()
        }
        // The naming prompt is absent, so the catalog pick supplied the name.
        composeRule.onNodeWithText("Name your beans").assertDoesNotExist()
    }

    @Test
    fun catalogLookupGoesByBarcodeAloneOrByText() {
        // A barcode wins over the text, and the lookup sent is what a retry repeats.
        lookUp(query = "yirga", barcode = " 6901234567908 ")
        // The barcode alone found Santos; "yirga" was dropped, and the recorded query is blank.
        assertEquals(listOf("bean-santos"), results.value.map { it.id })
        assertEquals("6901234567908" to "", lastCatalogBarcode.value to lastCatalogQuery.value)

        // The spaces around the query are trimmed, both for the search and for the recorded query.
        lookUp(query = " santos ")
        assertEquals(listOf("bean-santos"), results.value.map { it.id })
        assertEquals("" to "santos", lastCatalogBarcode.value to lastCatalogQuery.value)

        // A barcode typed as text is not looked up as a barcode.
        lookUp(query = "6901234567908")
        // An empty result still counts as a finished search, not as a failure.
        assertTrue(results.value.isEmpty())
        assertTrue(hasSearched.value && !catalogLookupFailed.value && !isSearching.value)

        // Signed out on the server: the lookup fails and says why.
        backend.revokeSessions()
        backend.expireAccessTokens()
        lookUp(barcode = "6901234567908")
        assertTrue(catalogLookupFailed.value)
        assertNotNull(error.value)
        assertTrue(results.value.isEmpty())
        // isSearching falls back to false on failure too, so the UI never stays in a searching
        // state.
        assertFalse(isSearching.value)
    }

    @Test
    fun similarBeansNoticeRetriesForTheApproximateRoast() {
        // The retry searches by this roast level; TestBackend's catalog answers it with Huila.
        val approximateRoastLevel = mutableStateOf<String?>("medium")
        // The notice starts from a failed template search: templates shown, failure flagged and an
        // error message set. In this state the notice shows the message and a retry button.
        isShowingTemplates.value = true
        catalogLookupFailed.value = true
        error.value = "Network is down"
        composeRule.setContent {
            val scope = rememberCoroutineScope()
            LazyColumn {
                item {
                    // SimilarBeansNotice returns a function that is applied to the item scope with
                    // (this), so it renders inside a lazy list as it would on the screen.
                    SimilarBeansNotice(
                        scope, viewModel, app, error, isSearching, hasSearched,
                        isShowingTemplates, catalogLookupFailed, approximateRoastLevel, results,
                    )(this)
                }
            }
        }
        composeRule.onNodeWithText("Network is down").assertExists()
        composeRule.onNodeWithText("Try again").assertIsEnabled().performClick()
        // The retry runs on the composition's coroutine scope, so the test waits for isSearching
        // to drop and hasSearched to be set.
        composeRule.waitUntil(5_000) { !isSearching.value && hasSearched.value }
        assertEquals(listOf("bean-huila"), results.value.map { it.id })
        assertFalse(catalogLookupFailed.value)
        // A successful retry clears the failure flag but keeps the templates shown.
        assertTrue(isShowingTemplates.value)
    }
}
