/*
 * Renders one row of a lazy list of GeoHits: a bold short address, the full label below it capped
 * at two lines with an ellipsis, and a divider. A tap on the row hands that hit to onPick. Content
 * is called once per index from a LazyItemScope.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tr.com.ixbetia.sofor.GeoHit

class PlaceHitItem(
    private val items: List<GeoHit>,
    private val onPick: (GeoHit) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // i must be a valid index into items, or this throws.
        val hit = items[i]
        // remember(onPick, hit): yalnız onPick / hit değişince yeniden tahsis et —
        // recomposition başına yeni lambda, clickable için gereksiz iş
        val pick = remember(onPick, hit) { PickHit(onPick, hit) }
        // clickable comes before padding, so the padded area is also tappable.
        Column(Modifier.fillMaxWidth().clickable(onClick = pick).padding(vertical = 12.dp)) {
            Text(shortAddress(hit.label), fontWeight = FontWeight.SemiBold)
            Text(hit.label, color = Muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        HorizontalDivider()
    }
}
