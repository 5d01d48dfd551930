package com.obvatro.player.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Shared HTTP clients: [client] for the repository's JSON calls, [mediaClient] for images. Both
 * share one connection pool and dispatcher.
 */
object ObvatroNetwork {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    val mediaClient: OkHttpClient = client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
