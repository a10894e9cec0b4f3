/*
 * Renders a chat screen for messages exchanged with the center and sends the driver's replies,
 * either from a row of canned phrases or from a free-text field. Both input paths go through the
 * local send function, which trims the text, calls Api.sendMessage with the current job's id and
 * appends the returned message to AppState.chat unless a message with that id is already there.
 * AppState.chat is shared state: the screen renders it, scrolls on its size and writes to it after
 * each send. A local sending flag disables both input paths while a request is in flight, and
 * Bubble draws each message.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import tr.com.ixbetia.sofor.Api
import tr.com.ixbetia.sofor.ApiException
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.CallManager

// Tek dokunuşla gönderilen hazır mesajlar.
private val QUICK = listOf(
    "Yoldayım",
    "5 dk'ya oradayım",
    "Adrese vardım",
    "Müşteri gelmedi",
    "Trafik var",
    "Tamam 👍"
)

// Hazır mesajlarla ya da serbest metinle merkeze mesaj atılan sohbet ekranı.
// Aktif iş varsa mesaja işin kimliği eklenir (yoksa null).
@Composable
fun ChatScreen(onBack: () -> Unit) {
    // A null msgs means history has not arrived yet and shows a spinner; an empty list shows a
    // hint text instead.
    val ctx = LocalContext.current
    val msgs by AppState.chat.collectAsStateWithLifecycle()
    val job by AppState.job.collectAsStateWithLifecycle()
    val phone by AppState.supportPhone.collectAsStateWithLifecycle()
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Ekran açıkken sohbet açık olarak işaretlenir.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition; the flag stays true
        // exactly as long as the screen is composed.
        AppState.chatOpen = true
        AppState.markChatRead()   // sohbete girince okundu işaretle
        onDispose { AppState.chatOpen = false }
    }

    // Açılışta sohbet geçmişini yükle.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition; until it fills AppState.chat, msgs stays as it
        // was, which is null on a first visit.
        AppState.loadChat()
    }

    // Yeni mesaj geldikçe en alta kaydır.
    LaunchedEffect(msgs?.size) {
        // Keyed on the list size, so a same-size replacement does not scroll; with 8 messages it
        // animates to index 7, and with null or empty it does nothing.
        val n = msgs?.size ?: 0
        if (n > 0) listState.animateScrollToItem(n - 1)
    }

    // Call actions in the header are passed through withMic rather than run directly.
    val withMic = rememberWithMic()
    // Shared by the canned-phrase chips and the send button, so both obey the same empty and
    // in-flight checks.
    fun send(raw: String) {
        val t = raw.trim()
        // Whitespace-only input such as "   " trims to empty and is dropped; a second tap while a
        // request is running is ignored.
        if (t.isEmpty() || sending) return
        sending = true
        scope.launch {
            try {
                // The job id is read at send time, so the message is tied to whatever job is
                // current then, or null when there is none.
                val m = Api.sendMessage(t, job?.id)
                val cur = AppState.chat.value ?: emptyList()
                // The id check keeps a message that is already in the list from appearing twice.
                if (cur.none { it.id == m.id }) AppState.chat.value = cur + m
                // Clears the field only if it still holds the sent text; sending the chip "Trafik
                // var" while a draft is typed leaves the draft untouched, as does editing the
                // field during the request.
                if (raw == text) text = ""
            } catch (e: ApiException) {
                // On failure the field keeps its text, so the user can retry.
                AppState.say(e.message ?: "Gönderilemedi")
            } finally {
                // Runs on success and failure alike, so the input paths always re-enable.
                sending = false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Bg).imePadding()) {
        // Başlık
        Row(
            Modifier.fillMaxWidth().background(Brand).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, null, tint = Color.White) }
            Box(
                Modifier.size(38.dp).background(Accent, CircleShape),
                contentAlignment = Alignment.Center
            ) { Text("M", color = Brand, fontWeight = FontWeight.ExtraBold) }
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text("Merkez", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("ACME", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            }
            // The call action is wrapped in withMic instead of calling CallManager directly.
            IconButton(onClick = { withMic { CallManager.startOutgoing() } }) {
                Icon(Icons.Rounded.Call, contentDescription = "Ara", tint = Color.White)
            }
        }

        // Mesajlar
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val cur = msgs
            when {
                cur == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                cur.isEmpty() -> Text(
                    "Merkeze buradan yazabilirsin.\nAşağıdaki hazır mesajlara dokunmak yeter.",
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    color = Muted, fontSize = 15.sp
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // "Okundu" yalnızca en son okunmuş giden mesajda görünsün: onun indeksi (yoksa -1).
                    val lastReadIdx = cur.indexOfLast { !it.fromAdmin && it.readAt != null }
                    // Keying by message id keeps item identity stable when messages are appended
                    // or the list is replaced.
                    itemsIndexed(cur, key = { _, message -> message.id }) { i, message ->
                        val mine = !message.fromAdmin
                        // Only one outgoing bubble gets the read mark. Example: outgoing messages
                        // at indices 2 and 5 are read and 7 is not, so lastReadIdx is 5; bubble 5
                        // shows the double tick, while 2 and 7 show a single tick.
                        Bubble(mine, message.text, fmtTime(message.createdAt), mine && message.readAt != null && i == lastReadIdx)
                    }
                }
            }
        }

        // Hazır mesajlar (tek dokunuşla)
        Row(
            Modifier.fillMaxWidth()
                .background(Color.White)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip sends its phrase as is, through send, so a tap during a request is both
            // disabled here and rejected inside send.
            QUICK.forEach { q ->
                Text(
                    q,
                    modifier = Modifier.border(1.dp, Color(0xFFCFD6DF), RoundedCornerShape(18.dp))
                        .clickable(enabled = !sending) { send(q) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    fontSize = 14.sp
                )
            }
        }

        // Giriş satırı
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(start = 10.dp, end = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onValueChange rejects any edit whose result exceeds 1000 characters as a whole, so a
            // paste that would make 1005 characters is dropped entirely rather than truncated.
            OutlinedTextField(
                value = text,
                onValueChange = { if (it.length <= 1000) text = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Mesaj yaz…") },
                maxLines = 4,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Bg
                ),
                shape = RoundedCornerShape(22.dp)
            )
            Spacer(Modifier.size(6.dp))
            // Enabled needs non-blank text and no request in flight, but the background color
            // checks only non-blank text, so during sending the button keeps the brand color while
            // disabled.
            IconButton(
                onClick = { send(text) },
                enabled = text.isNotBlank() && !sending,
                modifier = Modifier.size(52.dp).background(
                    if (text.isNotBlank()) Brand else Color(0xFFCFD6DF), CircleShape
                )
            ) { Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = "Gönder", tint = Color.White) }
        }
    }
}

/**
 * Draws one message. Outgoing bubbles sit at the right edge with a small bottom-end corner, and
 * incoming ones sit at the left with a small bottom-start corner. The text and width are capped at
 * 290 dp. The time and, for outgoing messages only, a tick mark are right-aligned beneath the
 * text. A double tick is shown only when read is true.
 */
@Composable
private fun Bubble(mine: Boolean, text: String, time: String, read: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start
    ) {
        Column(
            Modifier.widthIn(max = 290.dp)
                .background(
                    if (mine) Brand else Color.White,
                    RoundedCornerShape(
                        topStart = 16.dp, topEnd = 16.dp,
                        bottomEnd = if (mine) 4.dp else 16.dp,
                        bottomStart = if (mine) 16.dp else 4.dp
                    )
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(text, color = if (mine) Color.White else Color(0xFF17212B), fontSize = 15.sp)
            Row(Modifier.align(Alignment.End)) {
                Text(time, color = if (mine) Color.White.copy(alpha = 0.7f) else Muted, fontSize = 11.sp)
                if (mine) {
                    // Okunduysa çift ✓, değilse tek ✓.
                    Text(
                        if (read) " ✓✓" else " ✓",
                        color = if (read) Color.White else Color.White.copy(alpha = 0.6f),
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
