package com.obvatro.player

import android.media.audiofx.Equalizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Presets and bands reach the stored levels and the effect attached to the audio session.
 * Robolectric's Equalizer shadow keeps no band levels, so the effect is checked by its on/off and range.
 */
@RunWith(RobolectricTestRunner::class)
class EqualizerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun release() = ObvatroEqualizer.release()

    private fun effect(): Equalizer =
        ObvatroEqualizer::class.java.getDeclaredField("effect").apply { isAccessible = true }.get(ObvatroEqualizer) as Equalizer

    @Test
    fun presetsAndBandsReachTheStoreAndTheLiveEffect() {
        ObvatroEqualizer.setEnabled(app, true)
        ObvatroEqualizer.applyPreset(app, ObvatroEqualizer.presets().first { it.name == "Bass boost" })
        // Attaching later applies what was stored.
        ObvatroEqualizer.attach(app, 42)
        assertTrue(ObvatroEqualizer.isAttached())
        assertTrue(effect().enabled)
        assertEquals("Bass boost", ObvatroEqualizer.selectedPreset(app))
        assertEquals(0.72f, ObvatroEqualizer.level(app, 0))

        ObvatroEqualizer.setLevel(app, 2, 3f)
        assertEquals(1f, ObvatroEqualizer.level(app, 2))
        assertEquals("Custom", ObvatroEqualizer.selectedPreset(app))
        // The decibels follow the attached effect's range, not the ±12 dB assumed without one.
        assertEquals(effect().bandLevelRange[1] / 100f, ObvatroEqualizer.displayDb(app, 2))

        ObvatroEqualizer.reset(app)
        assertEquals("Flat", ObvatroEqualizer.selectedPreset(app))
        assertEquals(0f, ObvatroEqualizer.displayDb(app, 2))
        ObvatroEqualizer.setEnabled(app, false)
        assertEquals(false, effect().enabled)
    }
}
