/*
 * Creates CastManager once per process and supplies Coil's app-wide image loader, fetching through
 * the shared media OkHttp client and honouring HTTP cache headers.
 */
package com.obvatro.player

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory

import com.obvatro.player.net.ObvatroNetwork

class ObvatroApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        CastManager.initialize(this)
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient(ObvatroNetwork.mediaClient)
            .respectCacheHeaders(true)
            .build()
    }
}
