/*
 * Sends images, sticker packs and links from this app into messaging and social apps. Each method
 * aimed at a named app first calls isAppInstalled; if the app is missing, that call opens its
 * store page and the method does nothing else. Network work runs on the RxJava io scheduler, and
 * results come back on the main thread before any UI is touched.
 */
package io.ellato.android

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.solranix.core.extensions.bindDialog
import com.facebook.messenger.MessengerUtils
import com.facebook.messenger.ShareToMessengerParams
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import io.ellato.android.net.HttpFetcher
import io.ellato.android.vk.StickerExporter
import io.ellato.sdk.SdkInfo

import java.io.File

import org.json.JSONObject

object ExternalShareHelper {

    /** the Telegram bot's address */
    internal var telegramBotUrl = "https://app.example/bot/share_telegram_bot"

    /**
     * Asks the bot endpoint for a start token, passing the device's unique id, the platform and
     * layers as query parameters, then opens a Telegram deep link carrying that token. A failed
     * request or an unparsable reply shows the error toast, while a failed launch of the link is
     * ignored.
     */
    fun shareToTelegram(context: Context, layers: String) {
        if (isAppInstalled(context, "org.telegram.messenger")) {
            Observable
                    .fromCallable<String> {
                        HttpFetcher.fetch(telegramBotUrl
                                + "?user_id=" + SdkInfo.getUniqueId(context)
                                + "&platform=android"
                                + "&layers=" + layers)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(StartParamExtractor)
                    .subscribe({ start: String ->
                        val url: String
                        try {
                            url = "tg://resolve?domain=examplebot&start=$start"
                        } catch (ex: Exception) {
                            Toast.makeText(context, R.string.telegram_share_error, Toast.LENGTH_SHORT).show()
                            return@subscribe
                        }
                        try {
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(i)
                        } catch (ex: Exception) {
                            // Ignore
                        }
                    }, { t: Throwable ->
                        Toast.makeText(context, R.string.telegram_share_error, Toast.LENGTH_SHORT).show()
                    })
        }
    }

    /**
     * Returns null when the VK package is missing; otherwise it returns an Observable of pairs
     * that starts nothing until the caller subscribes. Each pair rewrites the progress dialog's
     * message on the main thread, so a pair (3, 10) fills the exporting_sticker_d_of_d text with 3
     * and 10.
     */
    fun exportStickerpack(activity: Activity, stickersList: IntArray, layers: String): Observable<Pair<Int, Int>>? {
        if (isAppInstalled(activity, "com.vkontakte.android")) {
            val handler = Handler(Looper.getMainLooper())

            val progressDialog = ProgressDialog(activity)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setMessage(activity.getString(R.string.exporting_stickers))

            return StickerExporter.exportStickers(stickersList, layers)
                    .subscribeOn(Schedulers.io())
                    .bindDialog(progressDialog, handler, 0L)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { (first, second) ->
                        progressDialog.setMessage(activity.getString(R.string.exporting_sticker_d_of_d, first, second))
                    }
        }

        return null
    }

    /**
     * Sends the image with an ACTION_SEND intent pinned to the VK package; if that package has no
     * matching activity, the not-installed toast is shown.
     */
    fun shareToVk(context: Context, imageUri: Uri) {
        if (isAppInstalled(context, "com.vkontakte.android")) {
            val intent = createShareIntent(imageUri)
            intent.`package` = "com.vkontakte.android"
            try {
                context.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(context, R.string.app_is_not_installed, Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Lets the user pick any app that accepts an image; there is no install check, and a launch
     * failure is not caught.
     */
    fun shareViaChooser(context: Context, imageUri: Uri) {
        context.startActivity(Intent.createChooser(createShareIntent(imageUri), context.getString(R.string.send_to)))
    }

    /**
     * Builds a single-photo share with the app name as caption. When the dialog reports that it
     * cannot show photo content, the throw sends control to the same toast as any other failure.
     */
    fun shareToFacebook(context: Activity, imageUri: Uri) {
        if (isAppInstalled(context, "com.facebook.katana")) {
            val photo = SharePhoto
                    .Builder()
                    .setCaption(context.getString(R.string.app_name))
                    .setImageUrl(imageUri)
                    .build()

            val content = SharePhotoContent
                    .Builder()
                    .addPhoto(photo)
                    .build()

            try {
                if (!ShareDialog.canShow(SharePhotoContent::class.java)) {
                    throw IllegalStateException("")
                }

                ShareDialog.show(context, content)
            } catch (ex: Exception) {
                Toast.makeText(context, R.string.app_is_not_installed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The request code is passed to the Messenger SDK together with the image URI and a fixed
     * image/jpeg type.
     */
    fun shareToMessenger(context: Activity, requestCode: Int, imageUri: Uri) {
        if (isAppInstalled(context, "com.facebook.orca")) {
            try {
                MessengerUtils.shareToMessenger(context, requestCode, ShareToMessengerParams.newBuilder(imageUri, "image/jpeg").build())
            } catch (ex: Exception) {
                Toast.makeText(context, R.string.app_is_not_installed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Asks the media scanner to index the file so gallery apps can list it; both callbacks are
     * empty and any exception is swallowed, so the caller gets no result.
     */
    fun scanMediaFile(context: Context, f: File) {
        try {
            MediaScannerConnection.scanFile(context, arrayOf(f.absolutePath), null,
                    object : MediaScannerConnection.MediaScannerConnectionClient {
                        override fun onMediaScannerConnected() {
                        }

                        override fun onScanCompleted(path: String, uri: Uri) {
                        }
                    })
        } catch (ex: Exception) {
            // Ignore
        }

    }

    private fun createShareIntent(uri: Uri): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)

        return intent
    }

    /**
     * Checks the package through PackageManager, and any throwable from that lookup counts as not
     * installed. In that case it also opens the store page, first through the market scheme and,
     * if nothing handles that, through the web address, ignoring a failure of both.
     */
    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        var isInstalled = true

        try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        } catch (t: Throwable) {
            isInstalled = false
        }

        if (!isInstalled) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (ex: Throwable) {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                } catch (ex: Throwable) {
                }

            }

        }

        return isInstalled
    }

    /**
     * Maps the bot's reply body to its start field; a body that is not a JSON object throws, and
     * that error reaches the subscriber's error toast.
     */
    object StartParamExtractor : io.reactivex.functions.Function<String, String> {
        @Throws(Exception::class)
        override fun apply(s: String): String {
            val jsonObject = JSONObject(s)

            return jsonObject.optString("start")
        }
    }
}
