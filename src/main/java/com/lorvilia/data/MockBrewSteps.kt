/*
 * Maps each DrinkType to a fixed, ordered list of brew progress steps. Each step is a label with
 * an optional detail line. Related drink types share one branch, and every list ends with a
 * completion step.
 */
package com.lorvilia.data

import com.lorvilia.model.BrewStep
import com.lorvilia.model.DrinkType

object MockBrewSteps {
    /**
     * The when has no else, so adding a DrinkType constant without a branch here stops it
     * compiling. Each call builds a new list.
     */
    fun stepsFor(drinkType: DrinkType): List<BrewStep> = when (drinkType) {
        // Six steps: the shared espresso opening, then an extra water step before serving.
        DrinkType.AMERICANO -> listOf(
            BrewStep("研磨中", "Dark Roast"),
            BrewStep("压粉中", "9.2 bar pressure"),
            BrewStep("萃取中", "Currently flowing..."),
            BrewStep("加热水中"),
            BrewStep("出杯中", "Coming right up"),
            BrewStep("完成", "Enjoy!"),
        )
        // Seven steps, the longest list here, because two milk steps sit between extraction and
        // serving.
        DrinkType.LATTE -> listOf(
            BrewStep("研磨中", "Dark Roast"),
            BrewStep("压粉中", "9.2 bar pressure"),
            BrewStep("萃取中", "Currently flowing..."),
            BrewStep("加热牛奶中"),
            BrewStep("打奶泡中", "Microfoam texturing"),
            BrewStep("出杯中", "Coming right up"),
            BrewStep("完成", "Enjoy!"),
        )
        // These three types share one five-step list, so their progress display is identical.
        DrinkType.ESPRESSO, DrinkType.RISTRETTO, DrinkType.LUNGO -> listOf(
            BrewStep("研磨中", "Dark Roast"),
            BrewStep("压粉中", "9.2 bar pressure"),
            BrewStep("萃取中", "Currently flowing..."),
            BrewStep("出杯中", "Coming right up"),
            BrewStep("完成", "Enjoy!"),
        )
        // The cappuccino and macchiato lists are equal, both using the Heavy foam detail. Flat
        // white differs from them only in that detail.
        DrinkType.CAPPUCCINO -> listOf(
            BrewStep("研磨中", "Dark Roast"),
            BrewStep("压粉中", "9.2 bar pressure"),
            BrewStep("萃取中", "Currently flowing..."),
            BrewStep("打奶泡中", "Heavy foam"),
            BrewStep("出杯中", "Coming right up"),
            BrewStep("完成", "Enjoy!"),
        )
        DrinkType.FLAT_WHITE -> listOf(
            BrewStep("研磨中", "Dark Roast"),
            BrewStep("压粉中", "9.2 bar pressure"),
            BrewStep("萃取中", "Currently flowing..."),
            BrewStep("打奶泡中", "Microfoam texturing"),
            BrewStep("出杯中", "Coming right up"),
            BrewStep("完成", "Enjoy!"),
        )
        DrinkType.MACCHIATO -> listOf(
            BrewStep("研磨中", "Dark Roast"),
            BrewStep("压粉中", "9.2 bar pressure"),
            BrewStep("萃取中", "Currently flowing..."),
            BrewStep("打奶泡中", "Heavy foam"),
            BrewStep("出杯中", "Coming right up"),
            BrewStep("完成", "Enjoy!"),
        )
        // Cold brew and drip skip the tamping step shown for espresso drinks. Cold brew has four
        // steps.
        DrinkType.COLD_BREW -> listOf(
            BrewStep("研磨中"),
            BrewStep("冷萃制作中", "咖啡机不会启动加热"),
            BrewStep("排渣中"),
            BrewStep("完成", "Enjoy!"),
        )
        DrinkType.DRIP_COFFEE -> listOf(
            BrewStep("正在准备", "咖啡机会先加热"),
            BrewStep("研磨中"),
            BrewStep("滴滤制作中"),
            BrewStep("排渣中"),
            BrewStep("完成", "Enjoy!"),
        )
        // The shortest list, with three steps, and the only one whose final detail is Done!.
        DrinkType.HOT_WATER -> listOf(
            BrewStep("加热中"),
            BrewStep("出水中", "Coming right up"),
            BrewStep("完成", "Done!"),
        )
        // Cleaning is modelled as a DrinkType, so it shows progress through the same step list.
        DrinkType.CLEAN -> listOf(
            BrewStep("准备清洗"),
            BrewStep("冲洗咖啡管路"),
            BrewStep("冲洗奶路"),
            BrewStep("排水中"),
            BrewStep("完成", "Cleaned!"),
        )
    }
}
