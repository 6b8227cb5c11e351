/*
 * Both helpers take the same maxWidth from the BoxWithConstraints scope and the same step count,
 * so node size and the scroll decision always match. A row that fits is centred, and user
 * scrolling is turned off.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.lorvilia.model.BrewStep

// Lays out the compact step row; when the steps don't fit, the row scrolls to keep the active step in view.
@Composable
internal fun BoxWithConstraintsScope.CompactBrewStepRailItems(
    steps: List<BrewStep>,
    activeIndex: Int
) {
    val nodeWidth = compactStepNodeWidth(maxWidth, steps.size)
    val needsScrolling = compactStepsNeedScrolling(maxWidth, steps.size)
    // The scroll position is remembered across recompositions, so only the effect below moves it.
    val listState = rememberLazyListState()

    // Re-runs when the active step, the step count or the fit changes, so the row also follows
    // width changes.
    LaunchedEffect(activeIndex, steps.size, needsScrolling) {
        if (needsScrolling) {
            // Puts the item two before the active step first in view, so earlier steps stay
            // visible; activeIndex 5 shows from item 3, and indexes 0 to 2 clamp to item 0.
            listState.scrollToItem((activeIndex - 2).coerceAtLeast(0))
        }
    }

    // userScrollEnabled follows needsScrolling, so a row that fits cannot be dragged out of its
    // centred place.
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        state = listState,
        horizontalArrangement = if (needsScrolling) Arrangement.Start else Arrangement.Center,
        userScrollEnabled = needsScrolling
    ) {
        // Nodes are keyed by position, not by step.
        itemsIndexed(steps, key = { index, _ -> index }) { index, step ->
            CompactStepNode(
                step = step,
                index = index,
                steps = steps,
                modifier = Modifier.width(nodeWidth)
            )
        }
    }
}
