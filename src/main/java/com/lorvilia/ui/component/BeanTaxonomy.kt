/*
 * Turns stored lowercase keys for a coffee bean's roast, process, origin and flavor notes into
 * localized display text read from Android string resources. Each function is a single exact,
 * case-sensitive `when` match, and because `stringResource` is composable, all four can only be
 * called during composition. Unmatched keys follow one of two policies: the roast lookup returns
 * null, while process, origin and flavor echo the key back unchanged.
 */
package com.lorvilia.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R

/**
 * Several spellings share one label: "light_medium" and "medium_light" give the same string, and
 * "dark_roast" gives the same text as "dark". Any other key returns null, including the empty
 * string or "Light" with a capital letter. A null result lets a caller tell an unrecognized roast
 * apart from a known one, which the other three lookups cannot do.
 */
@Composable
fun beanRoastLabel(key: String): String? = when (key) {
    "light" -> stringResource(R.string.home_roast_light)
    "light_medium", "medium_light" -> stringResource(R.string.home_roast_light_medium)
    "medium" -> stringResource(R.string.home_roast_medium)
    "medium_dark" -> stringResource(R.string.home_roast_medium_dark)
    "dark", "dark_roast" -> stringResource(R.string.home_roast_dark)
    else -> null
}

/**
 * "wash" and "washed" both resolve to the washed label. "unknown" is itself a recognized key with
 * its own resource, so it is not the same as the fallback branch. Any other input, for example
 * "semi_washed", is returned as "semi_washed" and shown raw instead of disappearing.
 */
@Composable
fun beanProcessLabel(key: String): String = when (key) {
    "wash", "washed" -> stringResource(R.string.beans_process_washed)
    "natural" -> stringResource(R.string.beans_process_natural)
    "honey" -> stringResource(R.string.beans_process_honey)
    "anaerobic" -> stringResource(R.string.beans_process_anaerobic)
    "wet_hulled" -> stringResource(R.string.beans_process_wet_hulled)
    "other" -> stringResource(R.string.beans_process_other)
    "unknown" -> stringResource(R.string.beans_process_unknown)
    else -> key
}

/**
 * There are no aliases here: each key maps to exactly one resource. Multi-word origins must use
 * the underscore form, so "el_salvador" matches but "El Salvador" falls through and is displayed
 * exactly as stored.
 */
@Composable
fun beanOriginLabel(key: String): String = when (key) {
    "colombia" -> stringResource(R.string.bean_origin_colombia)
    "ethiopia" -> stringResource(R.string.bean_origin_ethiopia)
    "panama" -> stringResource(R.string.bean_origin_panama)
    "jamaica" -> stringResource(R.string.bean_origin_jamaica)
    "hawaii_us" -> stringResource(R.string.bean_origin_hawaii_us)
    "ecuador" -> stringResource(R.string.bean_origin_ecuador)
    "yemen" -> stringResource(R.string.bean_origin_yemen)
    "brazil" -> stringResource(R.string.bean_origin_brazil)
    "kenya" -> stringResource(R.string.bean_origin_kenya)
    "guatemala" -> stringResource(R.string.bean_origin_guatemala)
    "india" -> stringResource(R.string.bean_origin_india)
    "peru" -> stringResource(R.string.bean_origin_peru)
    "indonesia" -> stringResource(R.string.bean_origin_indonesia)
    "rwanda" -> stringResource(R.string.bean_origin_rwanda)
    "bolivia" -> stringResource(R.string.bean_origin_bolivia)
    "honduras" -> stringResource(R.string.bean_origin_honduras)
    "el_salvador" -> stringResource(R.string.bean_origin_el_salvador)
    "nicaragua" -> stringResource(R.string.bean_origin_nicaragua)
    "mexico" -> stringResource(R.string.bean_origin_mexico)
    "vietnam" -> stringResource(R.string.bean_origin_vietnam)
    "costa_rica" -> stringResource(R.string.bean_origin_costa_rica)
    "tanzania" -> stringResource(R.string.bean_origin_tanzania)
    "burundi" -> stringResource(R.string.bean_origin_burundi)
    "papua_new_guinea" -> stringResource(R.string.bean_origin_papua_new_guinea)
    "uganda" -> stringResource(R.string.bean_origin_uganda)
    "dr_congo" -> stringResource(R.string.bean_origin_dr_congo)
    "dominican_republic" -> stringResource(R.string.bean_origin_dominican_republic)
    "yunnan_china" -> stringResource(R.string.bean_origin_yunnan_china)
    else -> key
}

/**
 * "honey" here reads the flavor resource, not the process one, so the same key can produce
 * different text depending on which lookup is called. Unlisted flavors, such as "lemon", come back
 * unchanged as "lemon".
 */
@Composable
fun beanFlavorLabel(key: String): String = when (key) {
    "apple" -> stringResource(R.string.bean_flavor_apple)
    "jasmine" -> stringResource(R.string.bean_flavor_jasmine)
    "citric_acid" -> stringResource(R.string.bean_flavor_citric_acid)
    "whiskey" -> stringResource(R.string.bean_flavor_whiskey)
    "alcoholic" -> stringResource(R.string.bean_flavor_alcoholic)
    "black_tea" -> stringResource(R.string.bean_flavor_black_tea)
    "pear" -> stringResource(R.string.bean_flavor_pear)
    "raisin" -> stringResource(R.string.bean_flavor_raisin)
    "chocolate" -> stringResource(R.string.bean_flavor_chocolate)
    "honey" -> stringResource(R.string.bean_flavor_honey)
    "strawberry" -> stringResource(R.string.bean_flavor_strawberry)
    "blueberry" -> stringResource(R.string.bean_flavor_blueberry)
    "cherry" -> stringResource(R.string.bean_flavor_cherry)
    "malt" -> stringResource(R.string.bean_flavor_malt)
    "chamomile" -> stringResource(R.string.bean_flavor_chamomile)
    "rose" -> stringResource(R.string.bean_flavor_rose)
    "dark_chocolate" -> stringResource(R.string.bean_flavor_dark_chocolate)
    "almond" -> stringResource(R.string.bean_flavor_almond)
    "grape" -> stringResource(R.string.bean_flavor_grape)
    "acetic_acid" -> stringResource(R.string.bean_flavor_acetic_acid)
    "orange" -> stringResource(R.string.bean_flavor_orange)
    "pineapple" -> stringResource(R.string.bean_flavor_pineapple)
    "raspberry" -> stringResource(R.string.bean_flavor_raspberry)
    "peanut" -> stringResource(R.string.bean_flavor_peanut)
    "pomegranate" -> stringResource(R.string.bean_flavor_pomegranate)
    "hazelnut" -> stringResource(R.string.bean_flavor_hazelnut)
    "syrup" -> stringResource(R.string.bean_flavor_syrup)
    "caramel" -> stringResource(R.string.bean_flavor_caramel)
    "vanilla" -> stringResource(R.string.bean_flavor_vanilla)
    "honey_sugar" -> stringResource(R.string.bean_flavor_honey_sugar)
    "acidic_aroma" -> stringResource(R.string.bean_flavor_acidic_aroma)
    "coconut" -> stringResource(R.string.bean_flavor_coconut)
    "apricot_kernel" -> stringResource(R.string.bean_flavor_apricot_kernel)
    "spice" -> stringResource(R.string.bean_flavor_spice)
    "blackberry" -> stringResource(R.string.bean_flavor_blackberry)
    "cereal" -> stringResource(R.string.bean_flavor_cereal)
    "peach" -> stringResource(R.string.bean_flavor_peach)
    "prune" -> stringResource(R.string.bean_flavor_prune)
    "pomelo" -> stringResource(R.string.bean_flavor_pomelo)
    else -> key
}
