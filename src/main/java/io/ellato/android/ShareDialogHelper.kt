/*
 * Shows a bottom sheet of sticker share targets and, when one is tapped, downloads the sticker
 * image to a file and passes it on. Every click handler calls buildStickerFileSingle, which
 * fetches the image on the IO scheduler, writes it to a file from AppStorage and delivers the File
 * on the main thread. The VK message target uses a private file at width 460. The other targets
 * use a public file at width 604, and all of them except save convert it to a content URI first. A
 * failure at any step ends in the subscriber's error lambda, which shows a toast.
 */
package io.ellato.android

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.Toast
import com.solranix.core.extensions.setOnSafeClickListener
import com.solranix.core.extensions.showProgress
import com.tbruyelle.rxpermissions2.RxPermissions
import com.vk.sdk.VKSdk
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.ellato.android.net.AppStorage
import io.ellato.android.net.HttpFetcher
import io.ellato.android.vk.VKLoginActivity
import io.ellato.android.vk.VKSendActivity
import io.ellato.sdk.buildStickerUri
import okhttp3.Request
import okio.Okio
import java.io.File
import java.io.IOException

object ShareDialogHelper {

    // Downloads the sticker image into a file; storage permission is only requested for non-private files.
    private fun buildStickerFileSingle(activity: Activity, privateFile: Boolean,
                                       width: Int, layers: String, stickerCode: Int): Observable<File> {

        // A private file needs no runtime permission, so the layers and sticker pair is emitted
        // directly. Otherwise RxPermissions emits once for WRITE_EXTERNAL_STORAGE.
        val rights = if (privateFile) Observable.just(Pair(layers, stickerCode))
        else RxPermissions(activity)
                .requestEach(WRITE_EXTERNAL_STORAGE)
                .map {
                    // When permission is denied, this shows a toast and then throws, which ends
                    // the stream. The caller's error lambda then shows a second toast.
                    if (!it.granted) {
                        Toast.makeText(activity,
                                R.string.storage_permission_is_required,
                                Toast.LENGTH_SHORT).show()
                        throw IllegalStateException("No storage permission")
                    }
                    Pair(layers, stickerCode)
                }

        // observeOn(io) keeps the blocking download and the file write off the main thread. The
        // final observeOn(mainThread) delivers the File to the callers in showShareDialog, which
        // start activities and show toasts.
        return rights
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map { (stickerLayers, sticker) ->
                    val uri = buildStickerUri(stickerLayers, width, sticker)
                    // buildStickerUri combines the layers string, the requested width and the
                    // sticker code into the image address. execute() is synchronous, so this map
                    // must run on the IO scheduler.
                    val req = Request.Builder()
                            .url(uri.toString())
                            .build()
                    // An error status or a null body throws here and reaches the subscriber's error
                    // handler like any other failure.
                    val bytes = HttpFetcher.client
                            .newCall(req).execute()
                            .also { if (!it.isSuccessful) { it.close(); throw IOException("HTTP ${it.code()}") } }
                            .body()!!.bytes()
                    // The same privateFile flag that skipped the permission request chooses the
                    // destination. A public file is therefore written only after permission was
                    // granted.
                    val file = if (privateFile) AppStorage().getPrivateFile(activity)
                    else AppStorage().getPublicFile()
                    // The whole body is already in memory, so it is written in one call and the
                    // sink is closed before the File is emitted.
                    Okio.buffer(Okio.sink(file)).write(bytes).close()
                    file
                }
                .observeOn(AndroidSchedulers.mainThread())
                .showProgress(activity)
    }

    /**
     * fbMessengerRc is used only by the Messenger target, which passes it to shareToMessenger.
     * Each view lookup uses ?., so a target missing from the layout gets no listener.
     */
    fun showShareDialog(act: Activity, layers: String, sticker: Int, fbMessengerRc: Int) {
        val dialog = BottomSheetDialog(act)
        dialog.setContentView(R.layout.layout_share)
        dialog.findViewById<View>(R.id.ll_message_share_vk)?.setOnSafeClickListener {
            // The VK message target needs a logged-in VK session. Without one, a tap only opens
            // VKLoginActivity and nothing is downloaded.
            if (VKSdk.isLoggedIn()) {
                // A private file at width 460 needs no storage permission. The File itself, not a
                // content URI, is passed to VKSendActivity.
                buildStickerFileSingle(act, true, 460, layers, sticker)
                        .subscribe(
                                {
                                    act.startActivity(VKSendActivity.createIntent(act, it))
                                },
                                {
                                    Toast.makeText(act, R.string.sticker_share_error,
                                            Toast.LENGTH_SHORT).show()
                                }
                        )
            } else {
                act.startActivity(Intent(act, VKLoginActivity::class.java))
            }
        }
        // This and the later external targets download at width 604 into a public file. They map
        // it through EllatoFileProvider.toContentUri so that ExternalShareHelper receives a
        // content URI rather than the File.
        dialog.findViewById<View>(R.id.ll_image_share_fb_messenger)?.setOnSafeClickListener {
            buildStickerFileSingle(act, false, 604, layers, sticker)
                    .subscribeOn(Schedulers.io())
                    .map { EllatoFileProvider.toContentUri(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { ExternalShareHelper.shareToMessenger(act, fbMessengerRc, it) },
                            { Toast.makeText(act, R.string.sticker_share_error, Toast.LENGTH_SHORT).show() }
                    )
        }
        dialog.findViewById<View>(R.id.ll_image_share_vk)?.setOnSafeClickListener {
            buildStickerFileSingle(act, false, 604, layers, sticker)
                    .subscribeOn(Schedulers.io())
                    .map { EllatoFileProvider.toContentUri(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { ExternalShareHelper.shareToVk(act, it) },
                            { Toast.makeText(act, R.string.sticker_share_error, Toast.LENGTH_SHORT).show() }
                    )
        }
        dialog.findViewById<View>(R.id.ll_image_share_fb)?.setOnSafeClickListener {
            buildStickerFileSingle(act, false, 604, layers, sticker)
                    .subscribeOn(Schedulers.io())
                    .map { EllatoFileProvider.toContentUri(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { ExternalShareHelper.shareToFacebook(act, it) },
                            { Toast.makeText(act, R.string.sticker_share_error, Toast.LENGTH_SHORT).show() }
                    )
        }
        // Saving skips the content URI step, because the file stays on the device and is only
        // scanned.
        dialog.findViewById<View>(R.id.ll_image_save)?.setOnSafeClickListener {
            buildStickerFileSingle(act, false, 604, layers, sticker)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                // A successful save scans the file and then shows the confirmation
                                // toast. A download or write failure shows save_error instead.
                                ExternalShareHelper.scanMediaFile(act, it)
                                Toast.makeText(act, R.string.saved, Toast.LENGTH_SHORT).show()
                            },
                            { Toast.makeText(act, R.string.save_error, Toast.LENGTH_SHORT).show() }
                    )
        }
        dialog.findViewById<View>(R.id.ll_image_share_other)?.setOnSafeClickListener {
            buildStickerFileSingle(act, false, 604, layers, sticker)
                    .subscribeOn(Schedulers.io())
                    .map { EllatoFileProvider.toContentUri(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { ExternalShareHelper.shareViaChooser(act, it) },
                            { Toast.makeText(act, R.string.sticker_share_error, Toast.LENGTH_SHORT).show() }
                    )
        }
        // All listeners are attached before show(). No handler dismisses the dialog, so it stays
        // open while a download runs.
        dialog.show()
    }
}
