/*
 * Renders a sign-in screen and runs the chosen auth call through AuthRepository. LoginScreen holds
 * all form state (mode, fields, codeSent, loading, error) and passes it down to the private
 * helpers ModeToggle, TordeLixField and ChromeButton, which only draw and report edits or clicks
 * back through callbacks. Each submit sets loading, clears error and launches a coroutine on the
 * screen's scope; success calls onAuthenticated, failure writes a message into error, and a
 * finally block clears loading. In Magic mode the send step must finish without throwing, which
 * sets codeSent, before the verify step appears.
 */
package com.tordelix.android.ui.screens

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordelix.android.ui.components.VideoHero
import com.tordelix.android.ui.theme.TordeLixColors
import com.tordelix.core.repository.AuthRepository
import com.tordelix.core.supabase.DealerSupabase
import kotlinx.coroutines.launch

/**
 * Picks which branch of the login card's when block is composed; Password is the initial value in
 * LoginScreen.
 */
enum class Mode { Password, Magic }

/**
 * Login screen — supports two auth modes:
 *
 * - Password: email + password sign-in.
 *
 * - Magic link: send a 6-digit code to the email, then verify the code.
 *
 * After a successful auth, the parent screen is notified via [onAuthenticated].
 */
@Composable
fun LoginScreen(
    onAuthenticated: () -> Unit,
) {
    // Remembered so one repository instance serves every recomposition instead of a new one per
    // frame.
    val repo = remember { AuthRepository() }
    // Coroutines launched here are cancelled when LoginScreen leaves the composition, so a pending
    // auth call does not outlive the screen.
    val scope = rememberCoroutineScope()

    // Changing mode goes through the ModeToggle callback, which also resets codeSent and error so
    // a stale step or message never carries over.
    var mode by remember { mutableStateOf(Mode.Password) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Only meaningful in Magic mode: false shows the send button, true shows the code field and
    // verify button.
    var codeSent by remember { mutableStateOf(false) }
    // Shared by all three submit buttons; while true each disables itself and shows its
    // in-progress label.
    var loading by remember { mutableStateOf(false) }
    // Null hides the error banner; any non-null string makes it fade in.
    var error by remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TordeLixColors.pageGradient),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .padding(top = 32.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Hero video
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(TordeLixColors.surface),
                contentAlignment = Alignment.TopStart,
            ) {
                VideoHero(modifier = Modifier.fillMaxSize())
            }

            Spacer(Modifier.height(20.dp))

            // Login card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(TordeLixColors.card)
                    .border(1.dp, TordeLixColors.border, RoundedCornerShape(18.dp))
                    .padding(horizontal = 18.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Mode toggle: Password (default) | Magic link
                ModeToggle(
                    mode = mode,
                    onModeChange = { newMode ->
                        mode = newMode
                        codeSent = false
                        error = null
                    },
                )

                Spacer(Modifier.height(16.dp))

                // Email field
                TordeLixField(
                    value = email,
                    onValueChange = { email = it },
                    label = "Work email",
                    placeholder = "you@dealership.com",
                    keyboardType = KeyboardType.Email,
                )

                // Only the active branch is composed, so state remembered inside a branch is
                // forgotten when the user switches away.
                when (mode) {
                    Mode.Password -> {
                        Spacer(Modifier.height(12.dp))
                        // Remembered inside the Password branch, so switching to Magic and back
                        // resets the field to masked.
                        var passwordVisible by remember { mutableStateOf(false) }
                        TordeLixField(
                            value = password,
                            onValueChange = { password = it },
                            label = "Password",
                            placeholder = "••••••••",
                            keyboardType = KeyboardType.Password,
                            isPassword = true,
                            passwordVisible = passwordVisible,
                            onTogglePasswordVisible = { passwordVisible = !passwordVisible },
                        )

                        Spacer(Modifier.height(4.dp))

                        // Forgot password – opens the web flow (Custom Tab)
                        val ctx = LocalContext.current
                        // Built from whatever DealerSupabase.backendBase returns for the given
                        // fallback, with the reset path appended.
                        val forgotPasswordUrl = DealerSupabase.backendBase("https://app.example") + "/forgot-password"
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Opens the reset page in a Custom Tab via the screen's context rather
                            // than handling the reset in the app.
                            TextButton(
                                onClick = {
                                    val tabs = CustomTabsIntent.Builder().build()
                                    tabs.launchUrl(ctx, Uri.parse(forgotPasswordUrl))
                                },
                            ) {
                                Text("Forgot password?", color = TordeLixColors.steelHot, fontSize = 12.sp)
                            }
                        }

                        Spacer(Modifier.height(8.dp))

                        // Enabled only when not loading and both fields have non-blank text; the
                        // email is trimmed before sending but the password is sent exactly as
                        // typed.
                        ChromeButton(
                            text = if (loading) "Signing in…" else "Sign in",
                            enabled = !loading && email.isNotBlank() && password.isNotBlank(),
                            onClick = {
                                loading = true
                                error = null
                                scope.launch {
                                    try {
                                        // onAuthenticated runs only if this call returns without
                                        // throwing; any throw skips it and lands in the catch.
                                        repo.signInWithPassword(email.trim(), password)
                                        onAuthenticated()
                                    } catch (t: Throwable) {
                                        // Uses the exception's message when it has visible text; a
                                        // null or blank message, for example "  ", falls back to
                                        // the fixed wording.
                                        error = t.message?.takeIf { it.isNotBlank() }
                                            ?: "Wrong email or password."
                                    } finally {
                                        // In finally so the button re-enables after both success
                                        // and failure.
                                        loading = false
                                    }
                                }
                            },
                        )
                    }

                    Mode.Magic -> {
                        // The send step must succeed before this becomes true; leaving Magic mode
                        // sets it false again.
                        if (codeSent) {
                            Spacer(Modifier.height(12.dp))
                            TordeLixField(
                                value = code,
                                onValueChange = { code = it },
                                label = "6-digit code",
                                placeholder = "123456",
                                keyboardType = KeyboardType.Number,
                            )
                            Spacer(Modifier.height(18.dp))
                            // Enabled once the raw field holds at least six characters, so "12345"
                            // keeps it disabled and "123456" enables it; longer input also enables
                            // it.
                            ChromeButton(
                                text = if (loading) "Verifying…" else "Verify code",
                                enabled = !loading && code.length >= 6,
                                onClick = {
                                    loading = true
                                    error = null
                                    scope.launch {
                                        try {
                                            // The same trimmed email used to request the code is
                                            // sent with it.
                                            repo.verifyOtp(email.trim(), code.trim())
                                            onAuthenticated()
                                        } catch (t: Throwable) {
                                            // Any failure shows one fixed message; the exception
                                            // text is not displayed.
                                            error = "Incorrect or expired code."
                                        } finally {
                                            loading = false
                                        }
                                    }
                                },
                            )
                        } else {
                            Spacer(Modifier.height(18.dp))
                            // The only client-side email check is the presence of "@", so "a@"
                            // enables the button.
                            ChromeButton(
                                text = if (loading) "Sending…" else "Email me a code",
                                enabled = !loading && email.contains("@"),
                                onClick = {
                                    loading = true
                                    error = null
                                    scope.launch {
                                        try {
                                            repo.sendMagicOtp(email.trim())
                                            // Set only after sendMagicOtp returns without
                                            // throwing. A failure leaves the send step on screen
                                            // with an error.
                                            codeSent = true
                                        } catch (t: Throwable) {
                                            error = "Couldn't send. Check the email and try again."
                                        } finally {
                                            loading = false
                                        }
                                    }
                                },
                            )
                        }
                    }
                }

                // Sits after the when block, so the banner appears under whichever mode's button
                // is shown.
                AnimatedVisibility(visible = error != null, enter = fadeIn(), exit = fadeOut()) {
                    Column {
                        Spacer(Modifier.height(12.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0x14B91C1C))
                                .border(1.dp, Color(0x33B91C1C), RoundedCornerShape(10.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        ) {
                            // During the fade-out error is already null while this content is
                            // still drawn, so the empty-string fallback keeps Text from getting
                            // null.
                            Text(error ?: "", color = TordeLixColors.danger, fontSize = 13.sp)
                        }
                    }
                }
            }

            // Takes all leftover vertical space in the outer Column, pushing the footer text to
            // the bottom edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = "v1.0  ·  app.example",
                color = TordeLixColors.dim.copy(alpha = 0.7f),
                fontSize = 11.sp,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

/**
 * Two equal-width chips on a shared surface; the selected one is derived from mode, and taps only
 * report the chosen Mode upward.
 */
@Composable
private fun ModeToggle(
    mode: Mode,
    onModeChange: (Mode) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(TordeLixColors.surface)
            .border(1.dp, TordeLixColors.borderSoft, RoundedCornerShape(11.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both chips use weight 1f, so each takes half of the row's width after the 4.dp spacing.
        ToggleChip(
            text = "Password",
            selected = mode == Mode.Password,
            modifier = Modifier.weight(1f),
            onClick = { onModeChange(Mode.Password) },
        )
        ToggleChip(
            text = "Magic link",
            selected = mode == Mode.Magic,
            modifier = Modifier.weight(1f),
            onClick = { onModeChange(Mode.Magic) },
        )
    }
}

/**
 * A clickable chip with no ripple; selection changes its background, border and text colour
 * instead.
 */
@Composable
private fun ToggleChip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Supplied together with indication = null so the tap gives no visual press effect.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) TordeLixColors.card else Color.Transparent)
            .border(
                width = 1.dp,
                color = if (selected) TordeLixColors.border else Color.Transparent,
                shape = RoundedCornerShape(9.dp),
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) TordeLixColors.text else TordeLixColors.dim,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A labelled single-line outlined field; password masking and the show or hide button are driven
 * entirely by the caller's flags.
 */
@Composable
private fun TordeLixField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onTogglePasswordVisible: (() -> Unit)? = null,
) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            color = TordeLixColors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.4.sp,
        )
        Spacer(Modifier.height(6.dp))
        val options = KeyboardOptions(keyboardType = keyboardType)
        // Masks input only when isPassword is true and passwordVisible is false; a non-password
        // field is never masked.
        val visual = if (isPassword && !passwordVisible) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        }
        // Show/hide toggle only for password fields that provide a handler
        val trailingIcon: (@Composable (() -> Unit))? = if (isPassword && onTogglePasswordVisible != null) {
            {
                // Tapping calls the caller's toggle, which flips passwordVisible and so swaps the
                // transformation chosen above on the next composition.
                IconButton(onClick = onTogglePasswordVisible) {
                    PasswordVisibilityIcon(passwordVisible)
                }
            }
        } else null
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(
                    text = placeholder,
                    color = TordeLixColors.dim.copy(alpha = 0.6f),
                )
            },
            trailingIcon = trailingIcon,
            visualTransformation = visual,
            keyboardOptions = options,
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TordeLixColors.text,
                unfocusedTextColor = TordeLixColors.text,
                focusedContainerColor = TordeLixColors.surface,
                unfocusedContainerColor = TordeLixColors.surface,
                cursorColor = TordeLixColors.steel,
                focusedBorderColor = TordeLixColors.steel,
                unfocusedBorderColor = TordeLixColors.border,
            ),
        )
    }
}

/**
 * A full-width 50.dp button drawn as a gradient with a gloss overlay; when disabled it is drawn at
 * half opacity and ignores taps.
 */
@Composable
private fun ChromeButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(TordeLixColors.chromeGradientHorizontal)
            .border(1.dp, TordeLixColors.chromeDark, RoundedCornerShape(11.dp))
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the Text, so the gloss gradient sits over the background but under the
        // label; matchParentSize makes it follow the button's size without affecting it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.0f to Color(0x66FFFFFF),
                            0.45f to Color(0x00FFFFFF),
                            1.0f to Color(0x22000000),
                        ),
                    ),
                    shape = RoundedCornerShape(11.dp),
                ),
        )
        Text(
            text = text,
            color = TordeLixColors.chromeDeep,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            letterSpacing = 0.6.sp,
        )
    }
}
