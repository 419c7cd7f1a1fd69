// Temporary stand-in for accompanist-insets 0.28.0 (served by Maven Central, not yet in pom.xml): delete it once the pom lists it.
package com.google.accompanist.insets

import androidx.compose.ui.Modifier

// No ProvideWindowInsets is set up, so the library's insets are zero and it adds no padding either.
fun Modifier.systemBarsPadding(enabled: Boolean = true): Modifier = this
