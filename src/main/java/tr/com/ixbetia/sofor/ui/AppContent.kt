/*
 * Holds the app's root Compose content and the fixed text lambdas it reuses for dialog buttons and
 * titles. The root lambda shows a splash screen for 1.8 seconds, then starts an hourly update
 * check and picks the passenger UI, role choice, login or the logged-in driver shell from AppState
 * and PaxState flows. Inside the shell, a saveable screen string switches between the home screen
 * and six sub-screens, and each sub-screen returns home on back. Requests to open chat or
 * subscription arrive as boolean flags that the root consumes and resets.
 */
package tr.com.ixbetia.sofor.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.RowScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.CallManager
import tr.com.ixbetia.sofor.MainActivity
import tr.com.ixbetia.sofor.PaxState
import tr.com.ixbetia.sofor.Updater

object AppContent {
  /**
   * Confirm label for the logout dialog, drawn in the err colour.
   */
  val logoutConfirmLabel: @Composable RowScope.() -> Unit = {
  Text("Çıkış yap", color = Err)
}
  val logoutDismissLabel: @Composable RowScope.() -> Unit = {
  Text("Vazgeç")
}
  /**
   * Title and body of the logout confirmation dialog.
   */
  val logoutTitle = @Composable {
  Text("Çıkış yapılsın mı?")
}
  val logoutText = @Composable {
  Text("Çevrimdışı olursun ve iş gelmez.")
}
  val root: @Composable () -> Unit = rootContent@{
  val loggedIn by AppState.loggedIn.collectAsStateWithLifecycle()
  var screen by rememberSaveable { mutableStateOf("home") }
  val snackbarHost = remember { SnackbarHostState() }
  // Keyed on Unit, so one collector lives for the whole composition. Because showSnackbar
  // suspends, each message waits until the previous snackbar is gone.
  LaunchedEffect(Unit) {
  AppState.messages.collect {
  snackbarHost.showSnackbar(it)
  }
}
  val openChat by MainActivity.openChatRequest.collectAsStateWithLifecycle()
  // Resetting the flag to false after switching screens means a later request sets it true again
  // and restarts this effect.
  LaunchedEffect(openChat) {
    if (openChat) {
      screen = "chat"
      MainActivity.openChatRequest.value = false
    }
  }
  // rememberSaveable keeps splash false across configuration changes, so the splash is not shown
  // again after a rotation.
  var splash by rememberSaveable { mutableStateOf(true) }
  LaunchedEffect(Unit) {
    delay(1800L)
    splash = false
  }
  // The early return keeps everything below out of composition, so the update loop and every later
  // effect start only after the splash ends.
  if (splash) {
    SplashScreen()
    return@rootContent
  }
  LaunchedEffect(Unit) {
    Updater.check()
    // Checks once on entry, then every 60 * 60_000 ms, which is one hour, until this effect leaves
    // composition.
    while (true) {
      delay(60 * 60_000L)
      Updater.check()
    }
  }
  UpdatePrompt()
  val mode by PaxState.mode.collectAsStateWithLifecycle()
  if (mode == "passenger") { Box(
    Modifier
      .fillMaxSize()
      .systemBarsPadding(),
    contentAlignment = Alignment.TopStart,
  ) {
  PassengerRoot()
} 
    return@rootContent
  }
  // Rol seçilmemiş + oturum yok → rol seçimi.
  if (mode == null && !loggedIn) {
    RoleChoiceScreen()
    return@rootContent
  }
  val drawer = rememberDrawerState(DrawerValue.Closed)
  // The drawer gets its content at login; its state would otherwise settle open on the new anchors.
  LaunchedEffect(loggedIn) { drawer.snapTo(DrawerValue.Closed) }
  val scope = rememberCoroutineScope()
  val openSub by AppState.openSubscription.collectAsStateWithLifecycle()
  var showLogout by remember { mutableStateOf(false) }
  val withMic = rememberWithMic()
  LaunchedEffect(openSub) {
    if (openSub) {
      screen = "subscription"
      AppState.openSubscription.value = false
    }
  }
  // Drawer-driven navigation; close suspends, so it runs in the remembered scope after the screen
  // is set.
  val go: (String) -> Unit = { target ->
  screen = target
  scope.launch {
  drawer.close()
}
}
  // Gestures are enabled only while the drawer is open, so a swipe can close it but never open it;
  // HomeScreen's menu callback is the only way to open it.
  ModalNavigationDrawer(
    drawerContent = {
      if (loggedIn) {
        // Callbacks in order: navigate, start an outgoing call through withMic, and ask to confirm
        // logout.
        DrawerContent(
          go,
          {
            scope.launch { drawer.close() }
            withMic { CallManager.startOutgoing() }
          },
          {
            scope.launch { drawer.close() }
            showLogout = true
          },
        )
      }
    },
    drawerState = drawer,
    gesturesEnabled = loggedIn && drawer.isOpen,
    content = {
      Scaffold(snackbarHost = { SnackbarHost(snackbarHost) }) { pad ->
        Box(
          Modifier
            .fillMaxSize()
            .padding(pad),
        ) {
          // Any screen value not matched below, including "home", falls to the else branch and
          // shows HomeScreen.
          val back = { screen = "home" }
          if (!loggedIn) {
            LoginScreen()
          } else when (screen) {
            "history" -> { BackHandler { back() }; HistoryScreen(back) }
            "chat" -> { BackHandler { back() }; ChatScreen(back) }
            "subscription" -> { BackHandler { back() }; SubscriptionScreen(back) }
            "settings" -> { BackHandler { back() }; SettingsScreen(back) }
            "earnings" -> { BackHandler { back() }; EarningsScreen(back) }
            "help" -> { BackHandler { back() }; HelpScreen(back) }
            else -> {
              // Çekmece açıkken geri tuşu önce çekmeceyi kapatır.
              if (drawer.isOpen) {
                // Registered only while the drawer is open, so at other times back is not handled
                // here.
                BackHandler { scope.launch { drawer.close() } }
              }
              HomeScreen(
                { screen = "history" },
                { screen = "chat" },
                { scope.launch { drawer.open() } },
                { screen = "subscription" },
              )
            }
          }
        }
      }
    },
  )
  // Confirm hides the dialog and then logs out; loggedIn then turns false and LoginScreen is shown
  // instead of the screens.
  if (showLogout) { AlertDialog(
    onDismissRequest = { showLogout = false },
    confirmButton = {
      TextButton(
        onClick = {
          showLogout = false
          AppState.logout()
        },
        content = logoutConfirmLabel,
      )
    },
    dismissButton = {
      TextButton(onClick = { showLogout = false }, content = logoutDismissLabel)
    },
    title = logoutTitle,
    text = logoutText,
  )
}
  // Announcements are collected only while logged in, and each one reported through the callback
  // is marked as seen in AppState.
  if (loggedIn) { val announcements by AppState.announcements.collectAsStateWithLifecycle()
  AnnouncementDialog(
    announcements,
    { AppState.markAnnouncementSeen(it) },
  )
}
  // Reached only on the driver path, since the splash, passenger and role-choice branches return
  // before this line.
  CallOverlay()
}
  /**
   * Bold "Update" and plain "Later" button labels.
   */
  val updateConfirmLabel: @Composable RowScope.() -> Unit = {
  Text("Güncelle", fontWeight = FontWeight.Bold)
}
  val updateLaterLabel: @Composable RowScope.() -> Unit = {
  Text("Sonra")
}
}
