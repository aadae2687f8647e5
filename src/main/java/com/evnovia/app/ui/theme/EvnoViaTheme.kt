/*
 * Wraps app content in Material 3 with one fixed light color scheme; roles not set below keep
 * lightColorScheme's defaults, and no dark scheme is chosen.
 */
package com.evnovia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val EvnoViaColors = lightColorScheme(
    primary = Color(0xFF1B5E4B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEBDD),
    onPrimaryContainer = Color(0xFF0B2A20),
    secondaryContainer = Color(0xFFE8EEF7),
    onSecondaryContainer = Color(0xFF1A2433),
    error = Color(0xFFB3261E),
)

@Composable
fun EvnoViaTheme(content: @Composable () -> Unit) {
    // Only the color scheme is overridden; typography and shapes stay Material defaults.
    MaterialTheme(colorScheme = EvnoViaColors, content = content)
}
