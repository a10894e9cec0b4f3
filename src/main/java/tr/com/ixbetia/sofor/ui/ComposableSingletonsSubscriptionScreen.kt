/*
 * Holds fixed composable lambdas as object fields, so SubscriptionScreen reuses one instance of
 * each: a white back arrow, Turkish labels for two copy buttons, an optional-note prompt and a PDF
 * picker label.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Static content lambdas used by SubscriptionScreen
public object `ComposableSingletons$SubscriptionScreenKt` {
  internal val `lambda$_141990740`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Geri",
      tint = Color.White,
    )
  }

  /**
   * This and the other RowScope receivers fit the content slot of Material3 buttons.
   */
  internal val `lambda$_77714908`: @Composable RowScope.() -> Unit = {
    Text(text = "IBAN'ı kopyala")
  }

  internal val `lambda$712239899`: @Composable RowScope.() -> Unit = {
    Text(text = "Adı kopyala")
  }

  /**
   * Unlike its neighbours it has no receiver, which fits a text field's label or placeholder slot.
   */
  internal val `lambda$_1799104517`: @Composable () -> Unit = {
    Text(text = "Not (isteğe bağlı)")
  }

  internal val `lambda$1230597971`: @Composable RowScope.() -> Unit = {
    Text(text = "📄 PDF dekont seç")
  }
}
