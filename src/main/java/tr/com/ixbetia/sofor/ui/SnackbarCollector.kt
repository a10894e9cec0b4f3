package tr.com.ixbetia.sofor.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

// Shows every collected message in the given snackbar host
internal fun <T> SnackbarCollector(
    snackbar: SnackbarHostState
): FlowCollector<T> = FlowCollector { msg -> snackbar.showSnackbar(msg as String) }
