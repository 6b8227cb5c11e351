package com.lorvilia.ui.theme

import androidx.compose.ui.graphics.Color

// Cozy Paper palette (warm off-white works)
val CreamPaper = Color(0xFFF3E2C9)  // primary background
val MilkWhite = Color(0xFFFAF4EA)   // card/surface white
val CardCream = Color(0xFFFFFAF2)   // slightly warmer than white
val CardSoft = Color(0xFFF0DFC8)    // light cream

// Earthy text/divider (no cool gray)
val CoffeeInk = Color(0xFF3B241B)
val MutedTaupe = Color(0xFF8E7661)
val RoastLine = Color(0xFFDDC3A3)

val DeepGreen = Color(0xFF173728)
val GreenSoft = Color(0xFFDBE8D9)

val MutedBlue = Color(0xFF4F8190)
val BlueSoft = Color(0xFFD8EEF1)

val CaramelGold = Color(0xFFC99135)
val LatteBeige = Color(0xFFD7B88E)
val PowderBlue = Color(0xFF8FCAD3)
val BrownSecond = Color(0xFF6A3E2B)
val Primary = Color(0xFF4B2A1F)
val OnPrimary = Color(0xFFFFFFFF)
/**
 * Equal to Primary, so primary containers match primary fills.
 */
val PrimaryContainer = Primary
val OnPrimaryContainer = Color(0xFFFFFFFF)

/**
 * The fixed, dim and container roles below reuse earlier values, so editing CardSoft also shifts
 * PrimaryFixed, SurfaceDim, SurfaceContainer and SurfaceVariant.
 */
val PrimaryFixed = CardSoft
val PrimaryFixedDim = LatteBeige
val OnPrimaryFixed = CoffeeInk
val OnPrimaryFixedVariant = Color(0xFF7D614C)

val Secondary = DeepGreen
val OnSecondary = Color(0xFFFFFFFF)
val SecondaryContainer = GreenSoft
val OnSecondaryContainer = Secondary
val SecondaryFixed = SecondaryContainer
val SecondaryFixedDim = Color(0xFFBFD2BD)
val OnSecondaryFixed = OnSecondaryContainer
val OnSecondaryFixedVariant = OnSecondaryFixed

val Tertiary = CaramelGold
val OnTertiary = Color(0xFFFFFFFF)
/**
 * Same value as Tertiary, so filled and container tertiary elements look identical.
 */
val TertiaryContainer = Tertiary
val OnTertiaryContainer = Color(0xFF2C2100)
val TertiaryFixed = Color(0xFFFFF1CC)
val TertiaryFixedDim = Color(0xFFE6C69A)
val OnTertiaryFixed = Color(0xFF2C2100)
val OnTertiaryFixedVariant = Color(0xFF715600)


/**
 * Text on surface and background resolves to CoffeeInk through OnPrimaryFixed.
 */
val OnSurface = OnPrimaryFixed
val OnSurfaceVariant = MutedTaupe
// Outline는 살짝 더 어둡고, Variant는 더 밝아야 대비가 생깁니다.
val Outline = OnSurfaceVariant
/**
 * RoastLine is shared with SurfaceContainerHighest below.
 */
val OutlineVariant = RoastLine

val InverseSurface = Color(0xFF2B160F)
val InverseOnSurface = Color(0xFFF4E7D3)
val InversePrimary = PrimaryFixedDim
val SurfaceTint = Primary

// 배경은 오프 화이트를 유지하되, 요소들과의 농도 차이를 만듭니다.
val Background = CreamPaper
val OnBackground = OnSurface

// 카드와 다이얼로그는 가장 밝은 순백에 가깝게 설정하여 살아있게 만듭니다.
val Surface = MilkWhite
val SurfaceBright = Surface
val SurfaceDim = PrimaryFixed

val SurfaceContainerLowest = CardCream
val SurfaceContainerLow = Color(0xFFFFF3DF)
val SurfaceContainer = SurfaceDim
val SurfaceContainerHigh = Color(0xFFEAD9C2)
val SurfaceContainerHighest = OutlineVariant
val SurfaceVariant = SurfaceContainer
val StatusOnline = Color(0xFF4CAF50)
val StatusOffline = Color(0xFF8E8E8E)

// 에러 컨테이너도 파스텔 톤으로 부드럽게
val Error = Color(0xFFA33A2F)
val OnError = Color(0xFFFFFFFF)
val ErrorContainer = Color(0xFFF0D3C9)
val OnErrorContainer = Error

/**
 * Shadows follow SurfaceTint, which is Primary, at 10% alpha here and 20% in ShadowHeavy.
 */
val ShadowColor = SurfaceTint.copy(alpha = 0.1f)

val ShadowHeavy = SurfaceTint.copy(alpha = 0.2f)
