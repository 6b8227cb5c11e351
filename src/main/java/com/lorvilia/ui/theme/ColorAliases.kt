package com.lorvilia.ui.theme

/**
 * The lowercase names the components and screens import: each is the capitalised colour of
 * Color.kt. They live in their own file because a getter named getPrimary cannot be declared twice
 * in one file class.
 */
val blueSoft = BlueSoft
val caramelGold = CaramelGold
val deepGreen = DeepGreen
val milkWhite = MilkWhite
val primary = Primary
val onPrimary = OnPrimary
val primaryContainer = PrimaryContainer
val onPrimaryContainer = OnPrimaryContainer
val primaryFixed = PrimaryFixed
val secondary = Secondary
val secondaryContainer = SecondaryContainer
val onSecondaryContainer = OnSecondaryContainer
val onTertiary = OnTertiary
val tertiaryContainer = TertiaryContainer
val tertiaryFixed = TertiaryFixed
val tertiaryFixedDim = TertiaryFixedDim
val onSurface = OnSurface
val onSurfaceVariant = OnSurfaceVariant
val outline = Outline
val outlineVariant = OutlineVariant
val surface = Surface
val surfaceBright = SurfaceBright
val surfaceContainerLowest = SurfaceContainerLowest
val surfaceContainerLow = SurfaceContainerLow
val surfaceContainerHigh = SurfaceContainerHigh
val surfaceContainerHighest = SurfaceContainerHighest
val surfaceVariant = SurfaceVariant
val statusOnline = StatusOnline
val statusOffline = StatusOffline
val error = Error
val onError = OnError
val errorContainer = ErrorContainer
val onErrorContainer = OnErrorContainer
