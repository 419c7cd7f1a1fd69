package unnamed

import androidx.compose.ui.graphics.Color

// Colours of the LIVE and ME tabs.
val ColorPrimary = Color(0xFF0165FE)
val ColorCardBackground = Color.White
val ColorDivider = Color(0x4D0165FE)

val userNameTextColor = Color(0xFF222222)
val chipBackgroundColor = Color(0x33FFFFFF)
val dividerColor = Color(0x4DFFFFFF)
