/*
 * Draws the bottom navigation bar. The first overload lays out the tabs and inserts a slot before
 * the middle tab. The second overload fills that slot with a round mic button and forwards the tab
 * arguments unchanged. The button's pointer handler turns a press-and-hold into callbacks, and
 * every reported start is followed by exactly one end or one cancel.
 */
package com.lorvilia.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.ui.theme.MilkWhite as milkWhite
import com.lorvilia.ui.theme.Primary as primary

/** Diameter of the hold-to-talk button in the middle of the bottom bar. */
val TALK_FAB_SIZE: Dp = 56.dp

/**
 * The bottom tabs of [bottomNavItems], split in two halves around [centerContent] (the
 * hold-to-talk button). [currentRoute] is the route without its query, as the tabs hold it.
 */
@Composable
fun BottomNavBar(
    currentRoute: String?,
    onNavigate: (String) -> Unit,
    centerContent: @Composable () -> Unit,
) {
    // Integer division: four items give 2, so the slot sits between the second and third tab. Five
    // items would also give 2, which leaves three tabs on the right.
    val centerIndex = bottomNavItems.size / 2
    NavigationBar {
        bottomNavItems.forEachIndexed { index, item ->
            if (index == centerIndex) {
                // weight(1f) gives the slot a share of the row's width alongside the tabs instead
                // of its natural width.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    centerContent()
                }
            }
            // Exact string equality, so a route that still carries arguments or a query selects no
            // tab.
            val selected = currentRoute == item.route
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(item.route) },
                icon = {
                    Icon(
                        imageVector = if (selected) item.selectedIcon else item.unselectedIcon,
                        contentDescription = null,
                    )
                },
                label = { Text(stringResource(item.labelRes)) },
            )
        }
    }
}

/**
 * The same bar with a plain mic button in the middle that reports the hold: press, sliding above
 * the button (cancel) and back, release, and a gesture ended by the system.
 */
@Composable
fun BottomNavBar(
    currentRoute: String?,
    onNavigate: (String) -> Unit,
    onMicPressStart: () -> Unit,
    onMicCancelChange: (Boolean) -> Unit,
    onMicPressEnd: () -> Unit,
    onMicPressCancel: () -> Unit,
) {
    // Read here in composition because stringResource is composable and cannot be called inside
    // the semantics lambda.
    val micContentDescription = stringResource(R.string.chat_record)
    BottomNavBar(
        currentRoute = currentRoute,
        onNavigate = onNavigate,
        centerContent = {
            Box(
                modifier = Modifier
                    .size(TALK_FAB_SIZE)
                    .clip(CircleShape)
                    .background(primary)
                    .pointerInput(Unit) {
                        // awaitEachGesture runs this block again for every new gesture, so each
                        // press starts with fresh canceling and released flags.
                        awaitEachGesture {
                            awaitFirstDown()
                            onMicPressStart()
                            var canceling = false
                            var released = false
                            try {
                                while (true) {
                                    // An empty change list leaves the loop with released still
                                    // false, so finally reports a cancel.
                                    val change = awaitPointerEvent().changes.firstOrNull() ?: break
                                    // Lifting the finger is the only path that sets released, and
                                    // that is the only case where finally reports an end.
                                    if (!change.pressed) {
                                        released = true
                                        break
                                    }
                                    // Above the button by more than its own height counts as cancel.
                                    val nowCanceling = change.position.y < -size.height
                                    // Only crossings are reported, so onMicCancelChange fires once
                                    // per crossing rather than on every move.
                                    if (nowCanceling != canceling) {
                                        canceling = nowCanceling
                                        onMicCancelChange(canceling)
                                    }
                                }
                            } finally {
                                // finally also runs when the coroutine is cancelled, for example
                                // when the button leaves composition, so such a hold reports a
                                // cancel.
                                if (released) onMicPressEnd() else onMicPressCancel()
                            }
                        }
                    }
                    .semantics { contentDescription = micContentDescription },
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
