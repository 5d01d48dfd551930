/*
 * Ties a text fragment to a start time as an immutable value.
 */
package com.obvatro.player

data class KaraokeCue(
    val startMs: Long,
    val text: String,
)
