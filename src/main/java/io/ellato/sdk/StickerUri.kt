package io.ellato.sdk

import android.net.Uri

/** the avatar and sticker renderer's host */
internal var stickerAuthority = "avatars.example"

/**
 * build sticker uri for passing to generic image loader
 * @param layers layers string
 * @param size sticker size in pixels
 * @param stickerCode sticker code prefixed to the layers path segment when not 0
 */
fun buildStickerUri(layers: String, size: Int, stickerCode: Int = 0) = with(Uri.Builder()) {
    scheme("http")
    encodedAuthority(stickerAuthority)
    appendPath("api")
    appendPath("png")
    // For example, sticker code 2 and size 208 give the decoded path /api/png/s2;<layers>?size=208.
    // appendPath percent-encodes the segment.
    appendPath(if (stickerCode != 0) "s$stickerCode;$layers" else layers)
    appendQueryParameter("size", size.toString())
    build()
}
