/*
 * Keeps one back-arrow icon lambda as an object field, so every caller reuses the same instance.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared back-arrow icon for the top bars in MoreScreens
public object MoreScreensIcons {
  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and the description labels it for
   * screen readers.
   */
  internal val backArrow: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Geri",
      tint = Color.White,
    )
  }
}
