package com.lorvilia.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3's default type scale; the theme sets no fonts of its own.
 */
val lorviLiaTypography = Typography()
