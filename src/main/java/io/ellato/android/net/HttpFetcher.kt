/*
 * Runs a blocking GET through one shared OkHttpClient and returns the body text, or null.
 */
package io.ellato.android.net

import okhttp3.OkHttpClient
import okhttp3.Request

object HttpFetcher {
    val client = OkHttpClient()

    fun fetch(url: String): String?
            = client.newCall(Request.Builder().url(url).build()).execute().body()?.string()
}
