package com.lorvilia.ui.component

import com.lorvilia.model.BrewFlavorProfile

/** Sample profiles for the flavor card's previews. */
internal object FlavorPreviews {
    /** Every field set: four flavor notes, one origin, one process and a roast. */
    val preparationProfile = BrewFlavorProfile(
        beanName = "Ethiopia Guji Natural",
        flavorKeys = listOf("jasmine", "blueberry", "peach", "honey"),
        originKeys = listOf("ethiopia"),
        processKeys = listOf("natural"),
        roastKey = "light_medium",
    )

    /** No flavor notes, so the card shows the profile title and static text only. */
    val profileWithoutNotes = BrewFlavorProfile(
        beanName = "Colombia Huila",
        flavorKeys = emptyList(),
        originKeys = listOf("colombia"),
        roastKey = "medium",
    )
}
