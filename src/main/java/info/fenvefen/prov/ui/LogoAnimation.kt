/*
 * Hosts a classic ImageView inside Compose through AndroidView and plays an animated vector
 * drawable in it. The view, its drawable and any callback are set up once in the factory, so a
 * later change to animate does not add or remove the looping.
 */
package info.fenvefen.prov.ui

import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import info.fenvefen.prov.R

/**
 * Renders the animated brand logo `ic_fenvefen_logo_avd` in an [ImageView].
 * The animation plays once; with [animate] it restarts each time it ends, so it loops.
 */
@Composable
fun FenvefenLogoAnimation(modifier: Modifier = Modifier, animate: Boolean = false) {
    AndroidView(
        factory = { ctx ->
            ImageView(ctx).apply {
                // If the resource does not load as an AnimatedVectorDrawable, the safe cast below
                // yields null and the logo stays a still image.
                val d = ContextCompat.getDrawable(ctx, R.drawable.ic_fenvefen_logo_avd)
                setImageDrawable(d)
                val avd = d as? AnimatedVectorDrawable
                if (animate && avd != null) {
                    // The callback is registered before start, so the end of the first run is
                    // already seen.
                    avd.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                        override fun onAnimationEnd(drawable: Drawable) {
                            // Posting defers the restart to the view's message queue instead of
                            // calling start inside the end callback itself.
                            post { avd.start() }
                        }
                    })
                }
                // This runs whatever animate is, so the animation always plays at least once.
                avd?.start()
            }
        },
        modifier = modifier,
    )
}
