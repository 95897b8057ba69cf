/*
 * Reacts to a realtime database event by starting a background reload that refreshes every pay and
 * timesheet state holder passed in. The ten MutableState holders are shared with runReload, which
 * writes the new values into them for the UI.
 */
package com.tordelix.android.ui.screens

import androidx.compose.runtime.MutableState

import com.tordelix.core.payroll.ResolvedPaySettings
import com.tordelix.core.payroll.ShiftHours
import com.tordelix.core.repository.OrgSettingsRepository
import com.tordelix.core.repository.UserRepository

import io.github.jan.supabase.realtime.PostgresAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Any realtime change triggers a full reload; the action itself is not inspected.
internal fun onTimesheetChange(
    action: PostgresAction,
    scope: CoroutineScope,
    userRepo: UserRepository,
    orgRepo: OrgSettingsRepository,
    hourlyCents: MutableState<Int?>,
    overtimeCents: MutableState<Int>,
    rateNotSet: MutableState<Boolean>,
    settings: MutableState<ResolvedPaySettings?>,
    periodLabel: MutableState<String>,
    cycleLabel: MutableState<String>,
    shifts: MutableState<List<ShiftHours>>,
    totals: MutableState<Totals?>,
) {
    // launch returns at once, so the realtime callback is not blocked. The Job is not kept, so
    // each event starts its own separate reload.
    scope.launch {
        runReload(
            userRepo, orgRepo, hourlyCents, overtimeCents, rateNotSet,
            settings, periodLabel, cycleLabel, shifts, totals,
        )
    }
}
