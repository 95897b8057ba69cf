/*
 * Packs the availability screen's state holders and repositories into one object that an editor
 * can call as a four-argument callback: weekday, start minute, end minute and rolling flag. Each
 * call hands everything to saveAvailability. That function therefore works on the same
 * MutableState instances the screen reads.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.tordelix.core.model.UserAvailability
import com.tordelix.core.repository.AvailabilityRepository
import com.tordelix.core.repository.UserRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards dow, startMin, endMin and rolling, plus the captured screen state, unchanged to
 * saveAvailability. This class adds no logic of its own.
 */
class AvailabilitySaveAction(private val scope: CoroutineScope, private val editing: MutableState<Pair<Int, UserAvailability?>?>, private val snackbarHostState: SnackbarHostState, private val availability: UserAvailability, private val availabilityRepository: AvailabilityRepository, private val loading: MutableState<Boolean>, private val userRepository: UserRepository, private val saving: MutableState<Boolean>, private val pendingDelete: MutableState<UserAvailability?>) : Function4<Int, Int, Int, Boolean, Unit> {
  override operator fun invoke(dow: Int, startMin: Int, endMin: Int, rolling: Boolean) {
    // The captured state and repositories come first and the four call values last, matching
    // saveAvailability's parameter order.
    saveAvailability(scope, editing, snackbarHostState, availability, availabilityRepository, loading, userRepository, saving, pendingDelete, dow, startMin, endMin, rolling)
  }
}
