package com.tordelix.android.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide network state + a last-error sink so the UI can render an
 * offline banner and surface the most recent backend-call failure.
 *
 * Source of truth = ConnectivityManager via a NetworkRequest callback;
 * the flow is a `MutableStateFlow<Boolean>` so any collector is updated
 * when networks with internet capability become available or are lost.
 *
 * The `lastError` flow holds the message from the most recent failed
 * backend call and is cleared by the next successful one.
 */
object Connectivity {
    /**
     * Defaults to online so no offline banner shows before init primes it.
     */
    private val _online = MutableStateFlow(true)
    val online: StateFlow<Boolean> = _online

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    @Volatile private var initialized = false

    /** Installs the network callback once. Safe to call multiple times. */
    fun init(ctx: Context) {
        if (initialized) return
        // Set before registering so repeat calls return without adding a second callback.
        initialized = true
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Prime with current state so the banner doesn't flicker on launch.
        val active = cm.activeNetwork
        val caps = active?.let { cm.getNetworkCapabilities(it) }
        // No active network, or no capabilities for it, counts as offline.
        _online.value = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                // Networks with internet that are up; a handover brings the new one before the old
                // one is lost.
                private val up = mutableSetOf<Network>()
                override fun onAvailable(network: Network) { up += network; _online.value = true }
                override fun onLost(network: Network)      { up -= network; _online.value = up.isNotEmpty() }
            },
        )
    }

    /**
     * Wrap a suspend backend call so any thrown exception is recorded in
     * [lastError]. The caller still gets the exception so its own
     * error handling keeps working.
     */
    suspend fun <T> track(block: suspend () -> T): T {
        return try {
            // Any success clears the previous error, so the banner shows only the latest failure.
            block().also { _lastError.value = null }
        } catch (t: Throwable) {
            // Uses the message, then the class's simple name (null for anonymous classes), then
            // "error". A cancelled call is no backend error.
            if (t !is CancellationException) _lastError.value = t.message ?: t::class.simpleName ?: "error"
            throw t
        }
    }
}

/**
 * Shows the offline ribbon whenever the network is down, otherwise a sync-issue
 * ribbon when the last sync reported an error, and nothing when all is well.
 */
@Composable
fun ConnectivityRibbon() {
    val context = LocalContext.current
    // Keyed on Unit, so init runs once each time the ribbon enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Connectivity.init(context) }
    val online by Connectivity.online.collectAsState()
    val lastError by Connectivity.lastError.collectAsState()

    data class Ribbon(val bg: Color, val fg: Color, val text: String)

    // Offline is checked first, so a recorded sync error stays hidden while the network is down
    // and only shows once back online.
    val ribbon: Ribbon? = when {
        !online -> Ribbon(
            bg = Color(0xFFFEF3C7), fg = Color(0xFF92400E),
            text = "You're offline. Clock events won't sync until you reconnect.",
        )
        lastError != null -> Ribbon(
            bg = Color(0xFFFEE2E2), fg = Color(0xFF991B1B),
            text = "Couldn't sync with the server — data shown may be stale.",
        )
        else -> null
    }
    ribbon?.let {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(it.bg)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            Text(
                it.text,
                color = it.fg,
                fontSize = 13.sp,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The spacer lives inside the let, so no gap is left when there is no ribbon.
        Spacer(Modifier.height(8.dp))
    }
}
