/*
 * Shows only the first announcement of a list as a modal dialog and passes it to onSeen when the
 * user confirms it. Nothing is drawn for an empty list. The important flag sets the header text
 * and colour, the button label, and whether dismissing the dialog also counts as seen.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import tr.com.ixbetia.sofor.Announcement

// Listedeki ilk duyuru gösterilir; kapamak için buton var. Önemli duyuruda
// buton metni "Okudum" ve dışarı/geri tıklayınca da kapanmaz.

@Composable
fun AnnouncementDialog(list: List<Announcement>, onSeen: (Announcement) -> Unit) {
    val a = list.firstOrNull() ?: return
    AlertDialog(
        onDismissRequest = { if (!a.important) onSeen(a) },
        confirmButton = {
            TextButton(onClick = { onSeen(a) }) {
                Text(if (a.important) "Okudum" else "Tamam", fontWeight = FontWeight.Bold)
            }
        },
        title = {
            Column {
                Text(
                    if (a.important) "⚠️ Önemli duyuru" else "📢 Merkezden duyuru",
                    color = if (a.important) Err else Muted, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                Text(a.title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            }
        },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                Text(a.body, fontSize = 16.sp)
                if (list.size > 1) {
                    // Counts the announcements behind the one shown; a list of 3 prints 2.
                    Text("\n" + (list.size - 1) + " duyuru daha var", color = Muted, fontSize = 13.sp)
                }
                // The timestamp line is left out when fmtDateTime returns a blank string.
                fmtDateTime(a.createdAt).takeIf { it.isNotBlank() }?.let {
                    Text("\n" + it, color = Muted, fontSize = 12.sp)
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !a.important,
            dismissOnClickOutside = !a.important,
        ),
    )
}
