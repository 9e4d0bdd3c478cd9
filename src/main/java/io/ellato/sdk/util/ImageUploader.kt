package io.ellato.sdk.util

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object ImageUploader {

    private val client = OkHttpClient()
    private val imageType = MediaType.parse("image/jpeg")

    /** the processing service's address */
    internal var processUrl = "https://service.example/api/process"

    /**
     * The returned function blocks on the network call, so it must run off the main thread. It
     * encodes the bitmap as JPEG at quality 66 and throws on an error status or when the response
     * has no body.
     */
    fun createBitmapUploader(context: Context): (Bitmap) -> String {
        return {
            val os = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.JPEG, 66, os)
            val bitmapData = os.toByteArray()
            postImage(context, bitmapData)!!
        }
    }

    private fun postImage(context: Context, bitmapData: ByteArray): String? {
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "filename.jpg", RequestBody.create(imageType, bitmapData))
            .build()

        val request = Request.Builder()
            .url(buildUrl(context))
            .post(requestBody)
            .build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); throw IOException("HTTP ${response.code()}") }

        val responseBody = response.body()

        return responseBody?.string()
    }

    /**
     * user_id is the per-install id from AppPrefs, so every upload from one install carries the
     * same value.
     */
    private fun buildUrl(context: Context) =
        (processUrl
                + "?platform=android"
                + "&user_id=" + AppPrefs.getUniqueId(context))

}
