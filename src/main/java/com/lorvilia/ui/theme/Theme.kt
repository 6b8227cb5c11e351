/*
 * Maps the palette into a light Material 3 color scheme and installs it around composable content,
 * along with the shared shapes and typography. A separate modifier paints a layered screen
 * backdrop behind an element's own content: a diagonal base gradient first, then two translucent
 * radial glows.
 */
package com.lorvilia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Roles not passed here, such as the fixed and surface-container colors, keep the defaults that
 * lightColorScheme supplies.
 */
private val LorviLiaLightColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    primaryContainer = PrimaryContainer,
    onPrimaryContainer = OnPrimaryContainer,
    inversePrimary = InversePrimary,

    secondary = Secondary,
    onSecondary = OnSecondary,
    secondaryContainer = SecondaryContainer,
    onSecondaryContainer = OnSecondaryContainer,

    tertiary = Tertiary,
    onTertiary = OnTertiary,
    tertiaryContainer = TertiaryContainer,
    onTertiaryContainer = OnTertiaryContainer,

    background = Background,
    onBackground = OnBackground,
    surface = Surface,
    onSurface = OnSurface,
    surfaceVariant = SurfaceVariant,
    onSurfaceVariant = OnSurfaceVariant,
    surfaceTint = SurfaceTint,
    inverseSurface = InverseSurface,
    inverseOnSurface = InverseOnSurface,

    error = Error,
    onError = OnError,
    errorContainer = ErrorContainer,
    onErrorContainer = OnErrorContainer,

    outline = Outline,
    outlineVariant = OutlineVariant,
)

@Composable
fun LorviLiaTheme(content: @Composable () -> Unit) {
    // Only the light scheme is supplied, so the theme does not follow the system dark setting.
    MaterialTheme(
        colorScheme = LorviLiaLightColorScheme,
        shapes = LorviLiaShapes,
        typography = lorviLiaTypography,
        content = content
    )
}

fun Modifier.appScreenBackground(): Modifier = this.drawBehind {
    // The base layer runs from the top-left corner to the bottom-right and reaches MilkWhite 46
    // percent of the way along.
    drawRect(
        brush = Brush.linearGradient(
            0.00f to CreamPaper,
            0.46f to MilkWhite,
            1.00f to BlueSoft,
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        )
    )
    // Later drawRect calls paint over earlier ones, and the outer stops are transparent, so each
    // glow tints the base instead of hiding it. The radius scales with width only: on a 1000 px
    // wide screen it is 800 px, so this glow fades out 0.30 × 800 = 240 px from its center.
    drawRect(
        brush = Brush.radialGradient(
            0f to CaramelGold.copy(alpha = 0.28f),
            0.30f to Color.Transparent,
            1f to Color.Transparent,
            center = Offset(size.width * 0.12f, size.height * 0.16f),
            radius = size.width * 0.8f,
        )
    )
    // The center alpha of 0.42 is higher than the caramel glow's 0.28, so this tint shows more
    // strongly over the light base.
    drawRect(
        brush = Brush.radialGradient(
            0f to PowderBlue.copy(alpha = 0.42f),
            0.32f to Color.Transparent,
            1f to Color.Transparent,
            center = Offset(size.width * 0.82f, size.height * 0.22f),
            radius = size.width * 0.8f,
        )
    )
}
