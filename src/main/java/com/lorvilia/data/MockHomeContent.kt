/*
 * Supplies home-screen sample content: three usual drinks and three next-bean suggestions. Every
 * text field is looked up through the Resources passed in, and each call builds a fresh list in
 * fixed order, so results follow the current locale's strings. The string ids are fixed keys,
 * independent of the displayed text.
 */
package com.lorvilia.data

import android.content.res.Resources
import com.lorvilia.R
import com.lorvilia.model.DrinkType

object MockHomeContent {
    /**
     * Each card carries a DrinkType, and every DrinkType has a branch in MockDrinks.defaultOrder,
     * so each of these three maps to a preset order. The order is americano, latte, cold_brew.
     */
    fun usualDrinks(resources: Resources) = listOf(
        HomeUsualDrink(
            id = "americano",
            name = resources.getString(R.string.home_usual_americano_name),
            summary = resources.getString(R.string.home_usual_americano_summary),
            drinkType = DrinkType.AMERICANO,
        ),
        HomeUsualDrink(
            id = "latte",
            name = resources.getString(R.string.home_usual_latte_name),
            summary = resources.getString(R.string.home_usual_latte_summary),
            drinkType = DrinkType.LATTE,
        ),
        HomeUsualDrink(
            id = "cold_brew",
            name = resources.getString(R.string.home_usual_cold_brew_name),
            summary = resources.getString(R.string.home_usual_cold_brew_summary),
            drinkType = DrinkType.COLD_BREW,
        ),
    )

    /**
     * Each bean reads seven strings that share a per-origin prefix, so adding a bean means adding
     * all seven resources; a missing one makes getString throw Resources.NotFoundException. Ids
     * here are hyphenated, unlike the underscore ids of usualDrinks.
     */
    fun nextBeans(resources: Resources) = listOf(
        HomeNextBean(
            id = "brazil-caramel",
            name = resources.getString(R.string.home_next_brazil_name),
            meta = resources.getString(R.string.home_next_brazil_meta),
            flavors = resources.getString(R.string.home_next_brazil_flavors),
            match = resources.getString(R.string.home_next_brazil_match),
            reason = resources.getString(R.string.home_next_brazil_reason),
            comparison = resources.getString(R.string.home_next_brazil_comparison),
            suitableDrinks = resources.getString(R.string.home_next_brazil_drinks),
        ),
        HomeNextBean(
            id = "yunnan-brown-sugar",
            name = resources.getString(R.string.home_next_yunnan_name),
            meta = resources.getString(R.string.home_next_yunnan_meta),
            flavors = resources.getString(R.string.home_next_yunnan_flavors),
            match = resources.getString(R.string.home_next_yunnan_match),
            reason = resources.getString(R.string.home_next_yunnan_reason),
            comparison = resources.getString(R.string.home_next_yunnan_comparison),
            suitableDrinks = resources.getString(R.string.home_next_yunnan_drinks),
        ),
        HomeNextBean(
            id = "colombia-honey",
            name = resources.getString(R.string.home_next_colombia_name),
            meta = resources.getString(R.string.home_next_colombia_meta),
            flavors = resources.getString(R.string.home_next_colombia_flavors),
            match = resources.getString(R.string.home_next_colombia_match),
            reason = resources.getString(R.string.home_next_colombia_reason),
            comparison = resources.getString(R.string.home_next_colombia_comparison),
            suitableDrinks = resources.getString(R.string.home_next_colombia_drinks),
        ),
    )
}
