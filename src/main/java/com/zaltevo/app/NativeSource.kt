/*
 * One playable stream: provider, label, URI, MIME type, priority, height.
 */
package com.zaltevo.app

import android.net.Uri

data class NativeSource(
    val provider: String,
    val label: String,
    val uri: Uri,
    val mime: String?,
    val priority: Int,
    val height: Int,
)
