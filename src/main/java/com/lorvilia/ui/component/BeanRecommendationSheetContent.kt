/*
 * Draws the scrollable body of a bean recommendation sheet in one of two views, a ranked list or
 * the detail of one bean, chosen by whether the caller passes a bean. The list view writes a
 * tapped card's id into the caller-owned selectedId state. The detail view's back arrow either
 * clears that state or calls onDismiss, depending on initialBeanId. Private helpers draw the
 * header, the source label, the cards, the match pill, the icon badge and the comparison block.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.data.HomeNextBean
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryFixed as primaryFixed
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.ui.theme.TertiaryFixed as tertiaryFixed

/**
 * recommendations is read only in the list view and currentBeanName only in the detail view, so
 * each can be anything when the other view is shown. selectedId is written here but never read;
 * the view is chosen from bean alone.
 */
@Composable
fun ColumnScope.BeanRecommendationSheetContent(
    bean: HomeNextBean?,
    initialBeanId: String?,
    selectedId: MutableState<String?>,
    onDismiss: () -> Unit,
    recommendations: List<HomeNextBean>,
    currentBeanName: String?,
) {
    // verticalScroll comes before both paddings, so the 20dp sides and 32dp bottom sit inside the
    // scrolling content. The bottom gap scrolls into view with the last item rather than shrinking
    // the viewport.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 0.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The title switches on the same bean == null test as the body below, so header and
        // content always describe the same view.
        val title = stringResource(
            if (bean == null) R.string.beans_next_recommendation_title
            else R.string.beans_recommendation_detail_title,
        )
        // The back arrow is shown only in the detail view; the list view's header is the title
        // alone.
        RecommendationSheetHeader(
            title = title,
            showBack = bean != null,
            // Back returns to the list unless the sheet was opened for a specific bean
            onBack = { if (initialBeanId == null) selectedId.value = null else onDismiss() },
        )

        // A null bean means list view: source label, description, then one card per
        // recommendation.
        if (bean == null) {
            BeanRecommendationSourceLabel()

            Text(
                text = stringResource(R.string.beans_next_bag_description),
                color = onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Only index 0 is styled as the recommended one. With three items the first card gets
            // the tertiaryFixed background, the badge text and a highlighted icon, and the other
            // two use surfaceContainerLowest. An empty list leaves just the label and the
            // description.
            recommendations.forEachIndexed { index, item ->
                BeanRecommendationCard(
                    bean = item,
                    isRecommended = index == 0,
                    onClick = { selectedId.value = item.id },
                )
            }
        } else {
            // A 99dp corner radius is larger than half the pill's height, so both ends are fully
            // round.
            Surface(shape = RoundedCornerShape(99.dp), color = tertiaryFixed) {
                BeanMatchLabel(bean)
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The detail view always uses the highlighted badge background, matching the top
                // card in the list.
                BeanRecommendationIcon(isHighlighted = true)
                // weight(1f) gives the text column all the row width left after the icon, so long
                // names wrap instead of pushing the icon out.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = bean.name, color = onSurface, style = MaterialTheme.typography.titleLarge)
                    Text(text = bean.meta, color = onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Text(text = bean.flavors, color = primary, style = MaterialTheme.typography.bodySmall)
                }
            }

            Text(
                text = bean.reason,
                color = onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // The comparison block sits on the same surfaceContainerLowest colour as the
            // non-recommended cards.
            Surface(shape = RoundedCornerShape(18.dp), color = surfaceContainerLowest) {
                BeanComparisonContent(currentBeanName = currentBeanName, bean = bean)
            }

            // Both buttons take weight(1f), so they split the row width equally after the 10dp
            // gap, each 52dp tall.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = {},
                    enabled = false,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                ) { Text(stringResource(R.string.beans_recommendation_use)) }

                OutlinedButton(
                    onClick = {},
                    enabled = false,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                ) { Text(stringResource(R.string.beans_recommendation_later)) }
            }
        }
    }
}

/** The sheet's title, with a back arrow in front of it on the detail view. */
@Composable
private fun RecommendationSheetHeader(
    title: String,
    showBack: Boolean,
    onBack: () -> Unit,
) {
    // With showBack false, the title starts at the row's leading edge with no space held for the
    // arrow.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (showBack) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.common_back),
                    tint = onSurface,
                )
            }
        }
        Text(text = title, color = onSurface, style = MaterialTheme.typography.headlineSmall)
    }
}

/** Says where the recommendations come from. */
@Composable
private fun BeanRecommendationSourceLabel() {
    Text(
        text = stringResource(R.string.beans_recommendation_source),
        color = primary,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** One recommended bean in the list; the primary one is highlighted and badged. */
@Composable
private fun BeanRecommendationCard(
    bean: HomeNextBean,
    isRecommended: Boolean,
    onClick: () -> Unit,
) {
    // Passing onClick to Surface makes the whole card one tap target that sets the selection.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = if (isRecommended) tertiaryFixed else surfaceContainerLowest,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BeanRecommendationIcon(isHighlighted = isRecommended)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The badge line exists only on the recommended card, so that card is one text
                // line taller than the others.
                if (isRecommended) {
                    Text(
                        text = stringResource(R.string.beans_badge_recommended),
                        color = primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Text(text = bean.name, color = onSurface, style = MaterialTheme.typography.titleMedium)
                Text(text = bean.meta, color = onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The match text shows here in the list and again in the detail view's pill
                // through BeanMatchLabel.
                Text(text = bean.match, color = primary, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** The content of the detail view's pill: how well the bean matches. */
@Composable
private fun BeanMatchLabel(bean: HomeNextBean) {
    // The pill Surface adds no padding of its own, so this 12dp by 6dp padding sets the pill's
    // size around the text.
    Text(
        text = bean.match,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = onSurface,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** The bean badge; the two options differ only in their background. */
@Composable
private fun BeanRecommendationIcon(isHighlighted: Boolean) {
    // 12dp padding on each side of a 24dp icon makes a 48dp square badge. The null
    // contentDescription marks it as decorative for accessibility services.
    Surface(shape = RoundedCornerShape(14.dp), color = if (isHighlighted) primaryFixed else surfaceContainerLowest) {
        Icon(
            imageVector = Icons.Default.Spa,
            contentDescription = null,
            modifier = Modifier
                .padding(12.dp)
                .size(24.dp),
            tint = primary,
        )
    }
}

/** How the bean compares with the current one, and the drinks it suits. */
@Composable
private fun BeanComparisonContent(
    currentBeanName: String?,
    bean: HomeNextBean,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Without a current bean there is nothing to name in the heading.
        if (currentBeanName != null) {
            // The current bean's name is passed as the format argument of the heading string
            // resource.
            Text(
                text = stringResource(R.string.beans_compare_current, currentBeanName),
                color = onSurface,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // The comparison and suitable-drinks lines are drawn even when the heading above is left
        // out.
        Text(text = bean.comparison, color = onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(text = bean.suitableDrinks, color = primary, style = MaterialTheme.typography.bodySmall)
    }
}
