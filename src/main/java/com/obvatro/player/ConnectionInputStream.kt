package com.obvatro.player

import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection

private class ConnectionInputStream(
    private val connection: HttpURLConnection,
    input: InputStream,
) : FilterInputStream(input) {
    /**
     * Disconnects even if closing the stream throws, and that failure is ignored.
     */
    override fun close() {
        runCatching { super.close() }
        connection.disconnect()
    }
}
