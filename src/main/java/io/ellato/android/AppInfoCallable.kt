/*
 * Fetches the app info response as a raw string from the address in url, using HttpFetcher.
 */
package io.ellato.android

import io.ellato.android.net.HttpFetcher
import java.util.concurrent.Callable

internal object AppInfoCallable : Callable<String> {

    /** the app info service's address */
    internal var url = "https://api-host.example/api/app_info?platform=android"

    override fun call(): String? {
        return HttpFetcher.fetch(url)
    }
}
