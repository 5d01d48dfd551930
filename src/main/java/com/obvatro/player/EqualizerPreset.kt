/*
 * Pairs a preset name with a list of level values.
 */
package com.obvatro.player

data class EqualizerPreset(
    val name: String,
    val levels: List<Float>,
)
