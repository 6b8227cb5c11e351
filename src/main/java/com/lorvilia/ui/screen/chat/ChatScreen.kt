/*
 * Renders the chat tab by collecting the view model's chat, device, profile and voice-turn flows
 * as state and drawing a header, a message list and an input bar inside a pull-to-refresh wrapper,
 * with failures shown in one shared snackbar host. Chat history is force-reloaded whenever the
 * request language tag changes and on each lifecycle resume. The language-keyed effect then stays
 * suspended, collecting pending voice turns and uploading each one. Text sending clears the field
 * at once and puts the text back on failure. The list scrolls to the last item whenever the
 * message count changes.
 */
package com.lorvilia.ui.screen.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

import com.lorvilia.R
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.model.ChatMessage
import com.lorvilia.network.userMessageOr
import com.lorvilia.ui.component.BrewConfirmCard
import com.lorvilia.ui.component.ChatBubble
import com.lorvilia.ui.component.ChatInputBar
import com.lorvilia.ui.component.ConversationDivider
import com.lorvilia.ui.component.MainTabHeader
import com.lorvilia.ui.component.RefreshableScreen
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.StatusOffline as statusOffline
import com.lorvilia.ui.theme.StatusOnline as statusOnline
import com.lorvilia.viewmodel.AppViewModel


@Composable
fun ChatScreen(appViewModel: AppViewModel) {
    // Held with remember, so the draft survives recomposition but not a configuration change.
    val inputText = remember { mutableStateOf("") }
    val messages by appViewModel.chatMessages.collectAsState()
    val isSending by appViewModel.isChatSending.collectAsState()
    val currentDevice by appViewModel.currentDevice.collectAsState()
    val isRefreshing by appViewModel.isUserRefreshingDeviceContext.collectAsState()
    val deviceSyncErrorText by appViewModel.deviceSyncError.collectAsState()
    val userProfile by appViewModel.userProfile.collectAsState()
    val pendingVoiceTurn by appViewModel.pendingVoiceTurn.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // These strings are resolved during composition because stringResource can't be called from
    // the coroutines that later show the snackbars.
    val chatSendFailedText = stringResource(R.string.chat_send_failed)
    val chatHistoryLoadFailedText = stringResource(R.string.chat_history_load_failed)
    val chatVoiceSendFailedText = stringResource(R.string.chat_voice_send_failed)
    val chatHistoryRefreshFailedText = stringResource(R.string.chat_history_refresh_failed)
    val deviceSyncDelayedText = stringResource(R.string.device_sync_delayed)

    // 语言切换时重新加载聊天记录，并持续处理待发送的语音
    val langTag = AppLocaleManager.currentRequestLanguageTag()
    // Restore and collect share one coroutine, so voice turns are not processed until the restore
    // returns. A new langTag cancels both and starts them again.
    LaunchedEffect(langTag) {
        appViewModel.restoreLatestChatHistoryIfNeeded(force = true)
            .onFailure { e -> snackbarHostState.showSnackbar(e.userMessageOr(chatHistoryLoadFailedText)) }
        // snapshotFlow emits the current value when collection starts, so a turn that is already
        // pending is handled at once. Turns are processed one at a time because collect does not
        // resume until sendChatAudio returns.
        snapshotFlow { pendingVoiceTurn }.filterNotNull().collect { turn ->
            appViewModel.consumeVoiceTurn(turn.id)
            appViewModel.sendChatAudio(turn.audio)
                .onFailure { e -> snackbarHostState.showSnackbar(e.userMessageOr(chatVoiceSendFailedText)) }
        }
    }

    val listState = rememberLazyListState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer and the old one is removed in
    // onDispose. addObserver replays events up to the current state, so on first composition a
    // resumed owner also triggers a forced restore alongside the language effect.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Launched in the composition's scope, so an in-flight reload is cancelled if the
                // screen leaves composition.
                coroutineScope.launch {
                    appViewModel.restoreLatestChatHistoryIfNeeded(force = true)
                        .onFailure { e ->
                            snackbarHostState.showSnackbar(e.userMessageOr(chatHistoryRefreshFailedText))
                        }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // 消息数量变化时滚动到最新一条
    LaunchedEffect(messages.size) {
        // Keyed on the count only, so a change that keeps the size (an edit or a replacement) does
        // not scroll. Going from 5 to 6 messages scrolls to index 5.
        scrollToLatestNow(listState, messages)
    }

    // Shows a fixed delay message, not the error text. A repeated identical error does not show it
    // again, but a change to null and back does.
    LaunchedEffect(deviceSyncErrorText) {
        if (deviceSyncErrorText != null) {
            snackbarHostState.showSnackbar(deviceSyncDelayedText)
        }
    }

    RefreshableScreen(
        isRefreshing = isRefreshing,
        onRefresh = {
            coroutineScope.launch {
                // The refresh indicator follows isUserRefreshingDeviceContext, not the lifetime of
                // this coroutine.
                appViewModel.refreshDeviceContextFromUser(false)
            }
        },
        modifier = Modifier.fillMaxSize()
    ) {
        Box(modifier = Modifier.fillMaxSize().appScreenBackground()) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                MainTabHeader(
                    title = stringResource(R.string.chat),
                    icon = Icons.Filled.ChatBubble,
                    subtitle = currentDevice.name,
                    showStatusDot = true,
                    statusDotColor =
                        if (currentDevice.online) {
                            statusOnline
                        } else {
                            statusOffline
                        }
                )

                // weight(1f) gives the list all the height left between the header and the input
                // bar.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Keying by id keeps each row's state tied to its message when messages are
                    // inserted. Ids must be unique, because LazyColumn throws on duplicate keys.
                    items(messages, key = { it.id }) { msg ->
                        when (msg) {
                            is ChatMessage.ConversationDivider -> ConversationDivider(data = msg)
                            is ChatMessage.Text -> ChatBubble(
                                message = msg,
                                avatarUrl = userProfile.avatarUrl
                            )
                            is ChatMessage.ConfirmCard -> BrewConfirmCard(
                                order = msg.order,
                                beanTitle = msg.deviceName,
                                onConfirm = {},
                                onCancelRequest = {}
                            )
                            // Nothing in the app produces these cards, so they draw nothing.
                            is ChatMessage.RecommendationCard,
                            is ChatMessage.ProgressCard,
                            is ChatMessage.CompleteCard,
                            is ChatMessage.ErrorCard,
                            is ChatMessage.MaintenanceCard -> Unit
                        }
                    }
                }

                ChatInputBar(
                    text = inputText.value,
                    onTextChange = { inputText.value = it },
                    onSend = {
                        if (inputText.value.isNotBlank() && !isSending) {
                            val text = inputText.value.trim()
                            // 点击即清空，发送失败后若输入框仍为空则恢复原文本
                            inputText.value = ""
                            coroutineScope.launch {
                                appViewModel.sendChatText(text).onFailure { e ->
                                    if (inputText.value.isBlank()) {
                                        inputText.value = text
                                    }
                                    snackbarHostState.showSnackbar(e.userMessageOr(chatSendFailedText))
                                }
                            }
                        }
                    },
                    isSending = isSending
                )
            }
            // Placed after the Column in the Box, so it draws over the list and input bar at the
            // bottom edge.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
            )
        }
    }
}

/**
 * Does nothing for an empty list, where lastIndex would be -1.
 */
private suspend fun scrollToLatestNow(listState: LazyListState, messages: List<ChatMessage>) {
    if (messages.isNotEmpty()) {
        listState.animateScrollToItem(messages.lastIndex)
    }
}
