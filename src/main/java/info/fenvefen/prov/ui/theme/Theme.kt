/*
 * Defines a fixed brand palette, builds a dark Material 3 color scheme and a shape set from it,
 * and wraps content in MaterialTheme with both. Every composable inside that theme then reads the
 * same colors and corner radii.
 */
package info.fenvefen.prov.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Палитра: тёмные поверхности, оранжевые акценты,
// зелёный и красный.
val BrandBg = Color(0xFF101123)           // фон — почти чёрный с синевой
/**
 * BrandOrange is not mapped into Scheme, so orange accents appear only where a composable uses
 * this value directly.
 */
val BrandOrange = Color(0xFFF68D1E)       // оранжевый
val BrandOrangeDim = Color(0xFFC2410C)    // оранжевый приглушённый
val BrandText = Color(0xFFFFFFFF)         // основной текст
val BrandTextDim = Color(0xFFA6ADBB)      // приглушённый текст
val BrandSurface = Color(0xFF1D232A)      // поверхность
val BrandSurfaceHigh = Color(0xFF2A323C)  // поверхность выше
val BrandRed = Color(0xFFEF4444)          // ошибка
val BrandGreen = Color(0xFF22C55E)        // зелёный

/**
 * Только тёмная тема.
 */
private val Scheme =
    darkColorScheme(
        primary = BrandText,
        onPrimary = BrandBg,
        primaryContainer = BrandSurfaceHigh,
        onPrimaryContainer = BrandText,

        secondary = BrandText,
        onSecondary = BrandBg,

        background = BrandBg,
        onBackground = BrandText,

        surface = BrandSurface,
        onSurface = BrandText,
        surfaceVariant = BrandSurfaceHigh,
        onSurfaceVariant = BrandText.copy(alpha = 0.72f),

        error = BrandRed,
        onError = BrandText,

        outline = BrandSurfaceHigh,
    )

/**
 * Small and medium share one radius, and large and extra large share another, so components in
 * neighbouring size classes get identical corners.
 */
private val BrandShapes =
    Shapes(
        extraSmall = RoundedCornerShape(4.dp),
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(8.dp),
        large = RoundedCornerShape(16.dp),
        extraLarge = RoundedCornerShape(16.dp),
    )

@Composable
fun FenvefenTheme(content: @Composable () -> Unit) {
    // MaterialTheme exposes Scheme and BrandShapes to content through composition locals, so
    // nested components pick them up without being passed them.
    MaterialTheme(
        colorScheme = Scheme,
        shapes = BrandShapes,
        content = content,
    )
}
