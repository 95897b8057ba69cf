/*
 * Passes a reload through unchanged, forwarding both repositories and all ten state holders to
 * reload in the same order.
 */
package com.tordelix.android.ui.screens

import androidx.compose.runtime.MutableState

import com.tordelix.core.payroll.ResolvedPaySettings
import com.tordelix.core.payroll.ShiftHours
import com.tordelix.core.repository.OrgSettingsRepository
import com.tordelix.core.repository.UserRepository

/**
 * Runs in the caller's coroutine. Because it is an expression body, whatever reload returns is
 * returned here. Argument order must match reload's parameters exactly.
 */
internal suspend fun runReload(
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
) = reload(
    userRepo, orgRepo, hourlyCents, overtimeCents, rateNotSet,
    settings, periodLabel, cycleLabel, shifts, totals,
)
