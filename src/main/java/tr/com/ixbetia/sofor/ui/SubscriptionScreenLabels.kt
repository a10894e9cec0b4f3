/*
 * Holds fixed composable lambdas as object fields: a white back arrow, Turkish labels for two
 * copy buttons, an optional-note prompt and a PDF picker label.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Fixed content lambdas for the subscription screen's buttons and fields; nothing uses them yet
public object SubscriptionScreenLabels {
  internal val backArrow: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Geri",
      tint = Color.White,
    )
  }

  /**
   * This and the other RowScope receivers fit the content slot of Material3 buttons.
   */
  internal val copyIbanLabel: @Composable RowScope.() -> Unit = {
    Text(text = "IBAN'ı kopyala")
  }

  internal val copyNameLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Adı kopyala")
  }

  /**
   * Unlike its neighbours it has no receiver, which fits a text field's label or placeholder slot.
   */
  internal val noteLabel: @Composable () -> Unit = {
    Text(text = "Not (isteğe bağlı)")
  }

  internal val pickPdfLabel: @Composable RowScope.() -> Unit = {
    Text(text = "📄 PDF dekont seç")
  }
}
