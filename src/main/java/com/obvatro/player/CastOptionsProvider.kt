/*
 * Builds the Cast configuration that CastContext.getSharedInstance, called by CastManager, is
 * created with; the Cast framework calls getCastOptions and getAdditionalSessionProviders itself.
 */
package com.obvatro.player

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

/**
 * Supplies the options CastContext uses: the default media receiver and a media notification that
 * opens ObvatroActivity.
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val notification = NotificationOptions.Builder()
            .setTargetActivityClassName(ObvatroActivity::class.java.name)
            .build()
        val media = CastMediaOptions.Builder()
            .setNotificationOptions(notification)
            .build()
        return CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .setCastMediaOptions(media)
            .setRemoteToLocalEnabled(true)
            .setShowSystemOutputSwitcherOnCastIconClick(true)
            .build()
    }

    /**
     * Null means only the built-in Cast session provider is used.
     */
    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? = null
}
