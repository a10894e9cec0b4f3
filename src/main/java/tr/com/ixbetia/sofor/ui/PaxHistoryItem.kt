/*
 * Renders one Ride as a white card. The header row holds the formatted creation time and a status
 * label. Below it come single-line pickup and drop-off addresses, then the price, which appears
 * only when the ride has one.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tr.com.ixbetia.sofor.Ride

@Composable
internal fun PaxHistoryItem(index: Int, ride: Ride) {
    Card(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row {
                // weight(1f) gives the timestamp all leftover width, which pushes the status label
                // to the right end of the row.
                Text(fmtDateTime(ride.createdAt), Modifier.weight(1f), color = Muted, fontSize = 13.sp)
                // Only the exact strings COMPLETED and CANCELLED get the completed or cancelled
                // label; any other status value falls through to the in-progress label in brand2.
                val (lbl, col) = when (ride.status) {
                    "COMPLETED" -> "Tamamlandı" to Ok
                    "CANCELLED" -> "İptal" to Err
                    else -> "Devam ediyor" to Brand2
                }
                Text(lbl, color = col, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // Pickup and drop-off are told apart by the ok and err colours, and each is clipped to
            // one line with an ellipsis.
            Text(
                "● ${ride.address}",
                color = Ok,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "● ${ride.dropAddress}",
                color = Err,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // When price is null the whole price line is left out, so such cards are shorter.
            ride.price?.let {
                Text(
                    fmtMoney(it),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}
