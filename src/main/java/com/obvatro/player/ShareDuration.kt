package com.obvatro.player

import java.io.File

/**
 * Length in milliseconds of the copied audio file.
 */
private fun shareDurationMs(audio: File): Long =
    ShareMediaGenerator.mediaDurationMs(audio)
