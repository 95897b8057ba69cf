/*
 * Declares a file-private enum with two values, Password and Magic.
 */
package com.tordelix.android.ui.screens

private enum class Mode { Password, Magic }
