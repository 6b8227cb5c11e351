/*
 * Renders a confirmation card for one drink order. It shows a heading, the drink's name, the bean
 * title and an optional baseline recipe. Below these come label-value rows for the amounts,
 * strength and estimated time. A tinted reminder to place a cup sits above the two actions.
 * Confirm calls onConfirm and cancel calls onCancelRequest. The card keeps no state of its own, so
 * every value comes from the arguments on each recomposition.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.DrinkOrder
import com.lorvilia.network.BeanBaselineRecipeDto
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.ui.theme.TertiaryFixed as tertiaryFixed

/**
 * The recipe about to be brewed, with the button that starts it. The button is enabled only while
 * isActionReady and always reads actionPendingLabelText, which the caller sets for each machine
 * state.
 */
@Composable
fun BrewConfirmCard(
    order: DrinkOrder,
    beanTitle: String,
    baselineRecipe: BeanBaselineRecipeDto? = null,
    onConfirm: () -> Unit,
    onCancelRequest: () -> Unit,
    modifier: Modifier = Modifier,
    isActionReady: Boolean = true,
    actionPendingLabelText: String = stringResource(R.string.brew_label_confirm),
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.brew_card_current_recipe),
                color = primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // drinkType.labelRes is a string resource id, resolved here in the current locale.
            Text(
                text = stringResource(order.drinkType.labelRes),
                color = onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(text = beanTitle, color = onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Without a baseline recipe, both its name and its reason are left out. A recipe
            // without a reason shows only its name.
            baselineRecipe?.let { recipe ->
                Text(text = recipe.name, color = onSurface, style = MaterialTheme.typography.titleSmall)
                recipe.reason?.let {
                    Text(text = it, color = onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Amounts the order leaves out (no water, no milk) get no row.
            RecipeRow(
                label = stringResource(R.string.brew_coffee_amount),
                value = stringResource(R.string.common_volume_ml, order.coffeeAmount.toString()),
            )
            // Each amount enters common_volume_ml as the text from toString, so 180 fills in "180"
            // with no locale number formatting.
            order.waterAmount?.let {
                RecipeRow(
                    label = stringResource(R.string.brew_water_amount),
                    value = stringResource(R.string.common_volume_ml, it.toString()),
                )
            }
            order.milkAmount?.let {
                RecipeRow(
                    label = stringResource(R.string.brew_milk_amount),
                    value = stringResource(R.string.common_volume_ml, it.toString()),
                )
            }
            // The strength comes from the concentration's labelRes, so its text follows the device
            // language like the drink name.
            RecipeRow(
                label = stringResource(R.string.brew_strength),
                value = stringResource(order.concentration.labelRes),
            )
            // estimatedSeconds is passed twice: once to pick the plural form and once as the
            // number shown. For example, 1 and 45 can take different forms, each showing its own
            // count.
            RecipeRow(
                label = stringResource(R.string.brew_estimated_time),
                value = pluralStringResource(R.plurals.brew_seconds, order.estimatedSeconds, order.estimatedSeconds),
            )

            // The tertiaryFixed colour sets the cup reminder apart from the recipe rows above it.
            Surface(shape = RoundedCornerShape(16.dp), color = tertiaryFixed) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = stringResource(R.string.brew_place_cup_title),
                        color = onSurface,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = stringResource(R.string.brew_place_cup_message),
                        color = onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // While isActionReady is false, the button stays visible but ignores taps, so
            // onConfirm cannot fire before the caller allows it.
            Button(
                onClick = onConfirm,
                enabled = isActionReady,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text(actionPendingLabelText, style = MaterialTheme.typography.labelMedium)
            }
            // Cancel is always enabled, even while confirm is off, and takes its content from the
            // shared BrewConfirmCardSlots lambda.
            OutlinedButton(
                onClick = onCancelRequest,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(16.dp),
                content = BrewConfirmCardSlots.cancelLabel,
            )
        }
    }
}

/**
 * One label-value line: SpaceBetween pins the label to the start and the value to the end of the
 * full width.
 */
@Composable
private fun RecipeRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(text = label, color = onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(text = value, color = onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}
