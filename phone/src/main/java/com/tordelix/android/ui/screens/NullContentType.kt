/*
 * Gives every cover request the same null content type.
 */
package com.tordelix.android.ui.screens

import com.tordelix.core.model.CoverRequest

internal val nullContentType: (CoverRequest) -> Any? = { null }
