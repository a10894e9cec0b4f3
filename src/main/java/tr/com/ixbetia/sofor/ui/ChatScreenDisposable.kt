/*
 * Shows a chat conversation screen with a header, an optional delete menu, and the message list
 * read from AppState. Entering the screen clears the unread count, marks the chat open and loads
 * chats and the thread. Leaving the screen marks the chat closed again. Until the first load
 * finishes, placeholder bars stand in for messages. After that, the list shows date separators,
 * bubbles and a seen marker.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tr.com.ixbetia.sofor.AppState

@Composable
private fun ChatScreen(onBack: () -> Unit) {
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        AppState.chatUnread = 0
        AppState.chatOpen = true
        AppState.loadChats()
        AppState.loadChatThread()
    }
    // Ekrandan çıkınca sohbet kapalı sayılır
    DisposableEffect(Unit) {
        // Paired with the chatOpen = true above, chatOpen stays true only while this screen is in
        // composition.
        onDispose { AppState.chatOpen = false }
    }
    // The peer's name is used only when the role can message and chatPeerName is non-null.
    // Otherwise it falls back to "Yönetim", for example when chatPeerName is null or the role
    // lacks messaging.
    val headline = (if (AppState.role.canMessageChat()) AppState.chatPeerName else null) ?: "Yönetim"
    Column(Modifier.fillMaxSize().background(bg)) {
        // Remembered, so the menu's open state survives recomposition but resets when the screen
        // leaves composition.
        var menu by remember { mutableStateOf(false) }
        Header(headline, "Mesajlar", onBack = onBack) {
            if (AppState.role.canMessageChat())
                Box {
                    HeaderIcon(onClick = { menu = true }) { Ic.Settings(Color.White) }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Closes the menu first, then deletes the thread for chatUserId, then
                        // navigates away.
                        DropdownMenuItem(
                            text = { Text("Sohbeti sil") },
                            leadingIcon = { Icon(Icons.Default.Delete, null, tint = Err) },
                            onClick = {
                                menu = false
                                AppState.deleteChatThread(AppState.chatUserId)
                                onBack()
                            },
                        )
                    }
                }
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
        ) {
            // While the initial load is pending, four fixed skeleton blocks fill the list instead
            // of messages.
            if (!AppState.initialLoaded) {
                items(4) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SkeletonBar(modifier = Modifier.width(200.dp), height = 12.dp)
                        SkeletonBar(modifier = Modifier.width(160.dp), height = 12.dp)
                        SkeletonBar(modifier = Modifier.width(120.dp), height = 10.dp)
                    }
                }
            } else {
                val list = AppState.chatMessages
                // Index of the latest non-admin message, but only when the peer has read. The
                // value -1 matches no row, so no "Görüldü" label appears. For example, with
                // [admin, mine, mine, admin] the index is 2.
                val lastMineSeen = if (AppState.chatPeerRead) list.indexOfLast { !it.fromAdmin } else -1
                // Rows without an id get a key from createdAt plus the row index, keeping keys
                // distinct even when timestamps repeat.
                itemsIndexed(
                    items = list,
                    key = { i, m -> m.id ?: "${m.createdAt}-$i" },
                ) { i, msg ->
                    Column(Modifier.fillMaxWidth()) {
                        // Tarih ayracı (günün ilk mesajında, tarih boş değilse)
                        if ((i == 0 || dayOf(list[i - 1].createdAt) != dayOf(msg.createdAt)) && msg.createdAt.isNotBlank()) {
                            // Today's messages get "Bugün". Other days show the formatted
                            // date-time with everything after its last space removed.
                            Text(
                                if (dayOf(msg.createdAt) == today()) "Bugün"
                                else fmtDateTime(msg.createdAt).substringBeforeLast(' '),
                                Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp),
                                color = muted, fontSize = 12.sp,
                            )
                        }
                        // The first argument is true for non-admin messages, and the last is true
                        // once readAt is set.
                        Bubble(!msg.fromAdmin, msg.text, fmtTime(msg.createdAt), msg.readAt != null)
                        if (i == lastMineSeen) Text(
                            "Görüldü", Modifier.align(Alignment.End).padding(end = 6.dp),
                            color = muted, fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}
