/*
 * Defines the app's Material 3 look: brand colors, light and dark color schemes, a Sora font
 * family with typography, and helpers for top app bars and logo titles. CadigitTheme chooses the
 * dark or light scheme and passes it, with CadigitTypography, to MaterialTheme, so composables
 * inside read colors and text styles from MaterialTheme. The brand constants are public, so
 * screens can use them directly. The login gradient and the navy app bar therefore look the same
 * in both modes.
 */
package mu.controlautomation.cadigit.mobile.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import mu.controlautomation.cadigit.mobile.R

val CadigitNavy = Color(0xFF0F2A43)
val CadigitNavyLight = Color(0xFF163A5C) // Midtone for gradient
val CadigitGreen = Color(0xFF2F8F6B)
val CadigitGreenDark = Color(0xFF26765A)
val CadigitMint = Color(0xFF7FD3AE)
/**
 * Neither start nor end is given, so the gradient runs diagonally from the top-left to the
 * bottom-right of the area it fills.
 */
val CadigitLoginBackground = Brush.linearGradient(
    0.0f to CadigitNavy,
    0.55f to CadigitNavyLight,
    1.3f to CadigitGreen,
)

/**
 * Only the primary, secondary and tertiary roles are set. Background, surface and the other roles
 * keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = CadigitGreenDark,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3F0E2),
    onPrimaryContainer = Color(0xFF0B3D2C),
    secondary = CadigitNavy,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD7E3EF),
    onSecondaryContainer = CadigitNavy,
    tertiary = CadigitGreen,
    onTertiary = Color.White,
)

/**
 * Unlike the light scheme, the surface, background and outline roles are also overridden with navy
 * tones, so dark-mode containers carry the brand tint instead of Material's default grays.
 */
private val DarkColors = darkColorScheme(
    primary = CadigitMint,
    onPrimary = CadigitNavy,
    primaryContainer = Color(0xFF1E5A45),
    onPrimaryContainer = Color(0xFFC8F0DD),
    secondary = Color(0xFFA9C4DE),
    onSecondary = CadigitNavy,
    secondaryContainer = CadigitNavyLight,
    onSecondaryContainer = Color(0xFFD7E3EF),
    tertiary = CadigitMint,
    onTertiary = CadigitNavy,
    background = Color(0xFF0A1E30),
    onBackground = Color(0xFFE3EAF1),
    surface = Color(0xFF0A1E30),
    onSurface = Color(0xFFE3EAF1),
    surfaceVariant = Color(0xFF1C3A55),
    onSurfaceVariant = Color(0xFFA9B8C6),
    outline = Color(0xFF5E7387),
    outlineVariant = Color(0xFF2A4560),
    surfaceContainer = CadigitNavy,
    surfaceContainerHigh = CadigitNavyLight,
    surfaceContainerHighest = Color(0xFF1C4569),
    surfaceContainerLow = Color(0xFF0D2438),
    surfaceContainerLowest = Color(0xFF071726),
)

// One variable font file; the weight axis is set to the requested weight.
private fun sora(weight: FontWeight): Font = Font(
    resId = R.font.sora,
    weight = weight,
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
)

/**
 * All three entries point at the same font resource. Compose picks the entry whose weight matches
 * the request, and any other weight resolves to one of these three through font matching.
 */
val Sora = FontFamily(
    sora(FontWeight.Normal),
    sora(FontWeight.SemiBold),
    sora(FontWeight.Bold),
)

// Default Material typography with displays and headlines in bold Sora, titleLarge and labelLarge in semibold Sora.
private val CadigitTypography = Typography().run {
    // This local extension on TextStyle is separate from the top-level sora(FontWeight). It
    // changes only weight and family, so each style keeps its default size, line height and
    // spacing.
    fun TextStyle.sora(weight: FontWeight): TextStyle = copy(
        fontWeight = weight,
        fontFamily = Sora,
    )
    // Styles not listed here, such as body, titleMedium and labelSmall, keep Material's default
    // font and weights.
    copy(
        displayLarge = displayLarge.sora(FontWeight.Bold),
        displayMedium = displayMedium.sora(FontWeight.Bold),
        displaySmall = displaySmall.sora(FontWeight.Bold),
        headlineLarge = headlineLarge.sora(FontWeight.Bold),
        headlineMedium = headlineMedium.sora(FontWeight.Bold),
        headlineSmall = headlineSmall.sora(FontWeight.Bold),
        titleLarge = titleLarge.sora(FontWeight.SemiBold),
        labelLarge = labelLarge.sora(FontWeight.SemiBold),
    )
}

/**
 * Uses the fixed navy container in both light and dark themes. Any color not given here, such as
 * the scrolled container color, keeps the TopAppBarDefaults value.
 */
@Composable
fun cadigitTopAppBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = CadigitNavy,
    titleContentColor = Color.White,
    navigationIconContentColor = Color.White,
    actionIconContentColor = Color.White,
)

@Composable
fun CadigitTitle(content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The null contentDescription marks the logo as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(R.drawable.logo_cadigit_mark),
            contentDescription = null,
            modifier = Modifier.height(20.dp),
        )
        // Keeps a 12 dp gap between the logo and the caller's content.
        Spacer(Modifier.width(12.dp))
        content()
    }
}

/**
 * The default reads the system setting during composition, so the theme follows changes to that
 * setting unless a caller passes darkTheme explicitly.
 */
@Composable
fun CadigitTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = CadigitTypography,
        content = content
    )
}
