package com.tordelix.android.ui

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
