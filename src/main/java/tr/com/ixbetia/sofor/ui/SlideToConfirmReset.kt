/*
 * Springs a dragged slider back to its start position over 200 ms.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

internal suspend fun slideToConfirmReset(
    anim: Animatable<Float, AnimationVector1D>,
    offset: MutableFloatState,
) {
    // Starting the animation at the current drag position keeps the thumb from jumping before it
    // eases back to zero.
    anim.snapTo(offset.floatValue)
    offset.floatValue = 0f
    anim.animateTo(0f, tween(200))
}
