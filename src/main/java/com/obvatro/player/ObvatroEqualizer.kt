/*
 * Keeps one system Equalizer bound to a playback audio session and mirrors five band levels, an
 * on/off flag and a preset name in shared preferences. Levels are stored as fractions in -1..1 and
 * only become device millibels when applied, so the saved state lives on while no effect exists.
 * Setters always persist first and then push to the effect if one is attached, and attach replays
 * the saved state onto each new effect. The effect and the application context are shared mutable
 * state on this object.
 */
package com.obvatro.player

import android.content.Context
import android.media.audiofx.Equalizer
import kotlin.math.roundToInt

object ObvatroEqualizer {
    private const val PREFS = "obvatro_equalizer"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PRESET = "preset"

    /**
     * Labels and target frequencies match by position, and the presets and band_N keys use the
     * same five indices.
     */
    private val labels = listOf("60 Hz", "230 Hz", "910 Hz", "3.6 kHz", "14 kHz")
    private val targetHz = intArrayOf(60, 230, 910, 3_600, 14_000)

    private val presets = listOf(
        EqualizerPreset("Flat", listOf(0f, 0f, 0f, 0f, 0f)),
        EqualizerPreset("Bass boost", listOf(0.72f, 0.48f, 0.10f, -0.08f, -0.14f)),
        EqualizerPreset("Treble boost", listOf(-0.12f, -0.05f, 0.10f, 0.48f, 0.72f)),
        EqualizerPreset("Vocal", listOf(-0.20f, 0.05f, 0.52f, 0.42f, 0.10f)),
        EqualizerPreset("Rock", listOf(0.52f, 0.26f, -0.08f, 0.34f, 0.48f)),
        EqualizerPreset("Pop", listOf(-0.06f, 0.22f, 0.42f, 0.28f, -0.02f)),
        EqualizerPreset("Jazz", listOf(0.30f, 0.10f, 0.16f, 0.34f, 0.42f)),
        EqualizerPreset("Electronic", listOf(0.58f, 0.28f, -0.10f, 0.28f, 0.58f)),
        EqualizerPreset("Acoustic", listOf(0.12f, 0.24f, 0.34f, 0.26f, 0.14f)),
        EqualizerPreset("Loudness", listOf(0.46f, 0.22f, 0.06f, 0.24f, 0.42f))
    )

    /**
     * Null until attach succeeds, and again after release or a failed construction; every effect
     * call tolerates that.
     */
    private var effect: Equalizer? = null
    private var appContext: Context? = null

    fun labels(): List<String> = labels

    fun presets(): List<EqualizerPreset> = presets

    fun attach(context: Context, audioSessionId: Int) {
        // Non-positive session ids are ignored, which leaves any current effect in place.
        if (audioSessionId <= 0) return
        appContext = context.applicationContext
        // The old effect is released before a new one is created, so only one instance is held.
        releaseEffectOnly()
        // Priority 0; if the platform refuses the effect the result is null, and only preferences
        // keep changing.
        effect = runCatching { Equalizer(0, audioSessionId) }.getOrNull()
        applyStoredState()
    }

    fun release() {
        releaseEffectOnly()
        appContext = null
    }

    fun isAttached(): Boolean = effect != null

    fun isEnabled(context: Context): Boolean = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_ENABLED, false)

    fun selectedPreset(context: Context): String = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_PRESET, "Custom") ?: "Custom"

    fun setEnabled(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        appContext = app
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
        runCatching { effect?.setEnabled(enabled) }
    }

    fun level(context: Context, index: Int): Float {
        // Indices outside 0..4 read as flat.
        if (index !in targetHz.indices) return 0f
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getFloat("band_$index", 0f)
            .coerceIn(-1f, 1f)
    }

    fun setLevel(context: Context, index: Int, value: Float) {
        if (index !in targetHz.indices) return
        val normalized = value.coerceIn(-1f, 1f)
        val app = context.applicationContext
        appContext = app
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("band_$index", normalized)
            .putString(KEY_PRESET, "Custom")
            .apply()
        applyBand(index, normalized)
    }

    fun applyPreset(context: Context, preset: EqualizerPreset) {
        val app = context.applicationContext
        appContext = app
        val editor = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PRESET, preset.name)
        // Missing preset levels default to 0, so a shorter list leaves the remaining bands flat.
        targetHz.indices.forEach { index ->
            val value = preset.levels.getOrElse(index) { 0f }.coerceIn(-1f, 1f)
            editor.putFloat("band_$index", value)
        }
        // Preferences are written in one batch before the effect is touched.
        editor.apply()
        targetHz.indices.forEach { index ->
            applyBand(index, preset.levels.getOrElse(index) { 0f })
        }
    }

    /**
     * The first preset is Flat, so reset zeroes all five bands.
     */
    fun reset(context: Context) = applyPreset(context, presets.first())

    fun displayDb(context: Context, index: Int): Float {
        val normalized = level(context, index)
        val range = effect?.bandLevelRange
        // Without an effect the scale falls back to plus or minus 12 dB, so 0.5 shows as 6 dB.
        if (range == null || range.size < 2) return normalized * 12f
        // bandLevelRange is in millibels, and dividing by 100 gives decibels, so 1500 becomes 15
        // dB.
        val minDb = range[0] / 100f
        val maxDb = range[1] / 100f
        // Positive levels scale the top of the range and negative ones the bottom, so -0.5 with a
        // minimum of -15 dB gives -7.5 dB.
        return if (normalized >= 0f) normalized * maxDb else -normalized * minDb
    }

    private fun applyStoredState() {
        // Nothing can be read without a context saved by attach or a setter.
        val context = appContext ?: return
        targetHz.indices.forEach { index -> applyBand(index, level(context, index)) }
        runCatching { effect?.setEnabled(isEnabled(context)) }
    }

    // Maps a normalized level in -1..1 onto the device's band level range (millibels).
    private fun applyBand(index: Int, normalized: Float) {
        val eq = effect ?: return
        runCatching {
            val range = eq.bandLevelRange
            // This return leaves applyBand itself, because runCatching is inlined.
            if (range.size < 2) return
            // getBand takes milliHertz, so the target in Hz is multiplied by 1000, and the device
            // returns the band that contains that frequency.
            val band = eq.getBand(targetHz[index] * 1_000)
            val minLevel = range[0]
            val maxLevel = range[1]
            // With a range of -1500..1500 mB, 0.5 gives 750 and -0.5 gives 0.5 × -1500 = -750.
            val value = if (normalized >= 0f) {
                normalized * maxLevel
            } else {
                -normalized * minLevel
            }
            eq.setBandLevel(
                band,
                value.roundToInt().coerceIn(minLevel.toInt(), maxLevel.toInt()).toShort()
            )
        }
    }

    private fun releaseEffectOnly() {
        // Disabling and releasing are wrapped separately, so a failure in one still lets the other
        // run and the reference still gets cleared.
        runCatching { effect?.enabled = false }
        runCatching { effect?.release() }
        effect = null
    }
}
