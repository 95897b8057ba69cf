/*
 * Hosts the phone app's whole navigation graph inside a Scaffold whose bottom bar appears only on
 * the five top-level tabs. Three effects react to outside state: a pending conversation id from
 * NavigationCoordinator opens its thread, a pending invite token opens the invite screen, and
 * signing in registers the device's FCM token through DeviceRepository. The start destination is
 * picked from the invite token and the login flag. Screens never hold the controller; they get
 * lambdas that navigate or pop. Tab switches all go through bottomNav, so every tab shares one
 * back-stack policy.
 */
package com.tordelix.android.nav

import android.os.Build
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.google.firebase.messaging.FirebaseMessaging
import com.tordelix.core.model.DeviceRow
import com.tordelix.core.repository.DeviceRepository
import com.tordelix.core.supabase.DealerSupabase
import com.tordelix.android.ui.screens.AvailabilityScreen
import com.tordelix.android.ui.screens.BookedHoursScreen
import com.tordelix.android.ui.screens.InviteAcceptScreen
import com.tordelix.android.ui.screens.KioskScreen
import com.tordelix.android.ui.screens.LoginScreen
import com.tordelix.android.ui.screens.MessagesScreen
import com.tordelix.android.ui.screens.NewConversationScreen
import com.tordelix.android.ui.screens.NotificationsScreen
import com.tordelix.android.ui.screens.OpenShiftsScreen
import com.tordelix.android.ui.screens.ProfileScreen
import com.tordelix.android.ui.screens.ScheduleScreen
import com.tordelix.android.ui.screens.ThreadScreen
import com.tordelix.android.ui.screens.TimeOffScreen
import com.tordelix.android.ui.screens.TimesheetScreen
import com.tordelix.android.ui.screens.TodayScreen
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.tasks.await

@Composable
fun RootNav(
    loggedIn: Boolean,
    pendingInviteToken: String?,
    onInviteHandled: () -> Unit,
) {
    val navController = rememberNavController()
    // Observing the back stack as state makes this composable recompose whenever the destination
    // changes, which keeps the bar's visibility and highlighted tab in step with the screen.
    val backStack by navController.currentBackStackEntryAsState()
    // For string routes this is the route pattern, not the filled-in path, so an open thread
    // matches Routes.THREAD whatever its id.
    val route = backStack?.destination?.route

    val pendingConvo by NavigationCoordinator.pendingConversationId.collectAsState()
    // Keyed on both values, so an id that arrives before sign-in waits; the effect reruns once
    // loggedIn turns true and only then opens the thread.
    LaunchedEffect(pendingConvo, loggedIn) {
        val id = pendingConvo
        if (id != null && loggedIn) {
            navController.navigate("thread/$id")
            // Consume is called only after the navigate call has been issued.
            NavigationCoordinator.consume()
        }
    }

    // A warm-start invite comes in a rebuilt activity whose restored back stack wins over the start
    // destination, so the invite screen is opened from here.
    LaunchedEffect(pendingInviteToken) {
        // A null token ends the effect, so it does nothing when there is no invite.
        val token = pendingInviteToken ?: return@LaunchedEffect
        // On a cold start the NavHost already starts at the invite route, and this check keeps a
        // second copy from being pushed on top.
        if (navController.currentDestination?.route != Routes.INVITE) navController.navigate("invite/$token")
    }

    // Register this device's FCM token for the signed-in user.
    LaunchedEffect(loggedIn) {
        // Registration needs both the login flag and a current auth user; if either is missing,
        // nothing is sent until loggedIn changes and the effect reruns.
        if (!loggedIn) return@LaunchedEffect
        val userId = DealerSupabase.client
            .auth.currentUserOrNull()?.id ?: return@LaunchedEffect
        // Any failure in fetching the token or in the upsert is caught here and dropped, so it
        // never reaches the composition.
        runCatching {
            // Suspends on the Firebase Task until the token is available.
            val token = FirebaseMessaging.getInstance().token.await()
            DeviceRepository().upsertToken(
                DeviceRow(
                    userId = userId,
                    platform = "android",
                    pushToken = token,
                    deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                    osVersion = Build.VERSION.RELEASE,
                    appVersion = "1.0.3",
                )
            )
        }
    }

    // Only the five tab routes show the bar, so pushed screens such as booked hours, a thread or
    // the kiosk are drawn without it, and it never shows while logged out.
    val showBottomBar = loggedIn && route in setOf(Routes.TODAY, Routes.SCHEDULE, Routes.TIMESHEET, Routes.MESSAGES, Routes.PROFILE)

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // Each item is selected when the current route equals its own, and every click
                // goes through bottomNav.
                NavigationBar {
                    NavigationBarItem(
                        selected = route == Routes.TODAY,
                        onClick = { bottomNav(navController, Routes.TODAY) },
                        icon = { Icon(Icons.Outlined.Home, null) },
                        label = { Text("Today") },
                    )
                    NavigationBarItem(
                        selected = route == Routes.SCHEDULE,
                        onClick = { bottomNav(navController, Routes.SCHEDULE) },
                        icon = { Icon(Icons.Outlined.DateRange, null) },
                        label = { Text("Schedule") },
                    )
                    NavigationBarItem(
                        selected = route == Routes.TIMESHEET,
                        onClick = { bottomNav(navController, Routes.TIMESHEET) },
                        icon = { Icon(Icons.Outlined.AccessTime, null) },
                        label = { Text("Time") },
                    )
                    NavigationBarItem(
                        selected = route == Routes.MESSAGES,
                        onClick = { bottomNav(navController, Routes.MESSAGES) },
                        icon = { Icon(Icons.Outlined.Email, null) },
                        label = { Text("Messages") },
                    )
                    NavigationBarItem(
                        selected = route == Routes.PROFILE,
                        onClick = { bottomNav(navController, Routes.PROFILE) },
                        icon = { Icon(Icons.Outlined.AccountCircle, null) },
                        label = { Text("Profile") },
                    )
                }
            }
        },
    ) { padding ->
        val start = when {
            // A pending invite takes the user to accept it first.
            pendingInviteToken != null -> "invite/$pendingInviteToken"
            loggedIn -> Routes.TODAY
            else -> Routes.LOGIN
        }
        // The invite token takes priority over login state, so a logged-out user holding token abc
        // starts at invite/abc rather than at login.
        NavHost(navController, startDestination = start, modifier = Modifier.padding(padding)) {
            composable(Routes.LOGIN) {
                LoginScreen(onAuthenticated = {
                    navController.navigate(Routes.TODAY) {
                        // Removing the login entry inclusively means pressing back on Today leaves
                        // the app instead of returning to the login form.
                        popUpTo(Routes.LOGIN) { inclusive = true }
                    }
                })
            }
            composable(Routes.INVITE) {
                // A missing token argument becomes an empty string, and the screen still opens.
                val token = it.arguments?.getString("token") ?: ""
                InviteAcceptScreen(
                    token = token,
                    onDone = {
                        onInviteHandled()
                        navController.navigate(if (loggedIn) Routes.TODAY else Routes.LOGIN) {
                            popUpTo(0) // clear back stack
                        }
                    },
                )
            }
            composable(Routes.TODAY) {
                // Booked hours is pushed above Today, and its back callback pops it to return
                // there.
                TodayScreen(onOpenJob = { navController.navigate(Routes.BOOKED_HOURS) })
            }
            composable(Routes.BOOKED_HOURS) {
                BookedHoursScreen(onBack = { navController.popBackStack() })
            }
            composable(Routes.SCHEDULE) { ScheduleScreen() }
            composable(Routes.TIMESHEET) { TimesheetScreen() }
            composable(Routes.MESSAGES) {
                MessagesScreen(
                    onOpen = { navController.navigate("thread/$it") },
                    onCompose = { navController.navigate(Routes.NEW_CONVERSATION) },
                )
            }
            composable(Routes.NEW_CONVERSATION) {
                NewConversationScreen(
                    onBack = { navController.popBackStack() },
                    onOpen = { convoId ->
                        navController.navigate("thread/$convoId") {
                            // Without inclusive, Messages stays and the new-conversation screen is
                            // removed, so back from the new thread lands on the Messages list.
                            popUpTo(Routes.MESSAGES)
                        }
                    },
                )
            }
            composable(Routes.THREAD) {
                // Same empty-string fallback as the invite token when the conversation id is
                // missing.
                val convoId = it.arguments?.getString("conversationId") ?: ""
                ThreadScreen(conversationId = convoId, onBack = { navController.popBackStack() })
            }
            composable(Routes.PROFILE) {
                // Sign-out goes to login and clears the whole stack, so back cannot reach any
                // signed-in screen.
                ProfileScreen(
                    onSignedOut = {
                        navController.navigate(Routes.LOGIN) { popUpTo(0) }
                    },
                    onOpenNotifications = { navController.navigate(Routes.NOTIFICATIONS) },
                    onOpenTimeOff = { navController.navigate(Routes.TIME_OFF) },
                    onOpenAvailability = { navController.navigate(Routes.AVAILABILITY) },
                    onOpenOpenShifts = { navController.navigate(Routes.OPEN_SHIFTS) },
                    onOpenKiosk = { navController.navigate(Routes.KIOSK) },
                )
            }
            // Unlike the other Profile sub-screens, this one gets no back callback, so leaving it
            // relies on system back.
            composable(Routes.NOTIFICATIONS) { NotificationsScreen() }
            composable(Routes.TIME_OFF) { TimeOffScreen(onBack = { navController.popBackStack() }) }
            composable(Routes.AVAILABILITY) { AvailabilityScreen(onBack = { navController.popBackStack() }) }
            composable(Routes.OPEN_SHIFTS) { OpenShiftsScreen(onBack = { navController.popBackStack() }) }
            composable(Routes.KIOSK) { KioskScreen(onExit = { navController.popBackStack() }) }
        }
    }
}

/**
 * Pops to the graph's start destination while saving the popped entries' state, skips a duplicate
 * when the tab is already on top, and restores any state saved for the target. For example, with
 * Today as start, tapping Schedule gives [Today, Schedule], and tapping Messages then saves
 * Schedule and gives [Today, Messages].
 */
private fun bottomNav(navController: NavController, route: String) {
    navController.navigate(route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
