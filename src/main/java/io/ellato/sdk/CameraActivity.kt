/*
 * Runs a front-camera selfie screen. Once the camera permission is granted, face detections from
 * the preview are throttled and checked for size and position, and a well-placed face arms a
 * delayed automatic capture. The captured bitmap goes through ImageUploader on an IO thread.
 * ResultParser turns the JSON reply into a layers string and a sticker id array, and both go back
 * to the caller as RESULT_OK extras. The detecting flag gates face handling and manual capture:
 * hideCamera clears it while a photo is processed, and showCamera sets it again only after the
 * preview has grown back. captureHandler's single pending message is the state that
 * scheduleCapture, cancelCapture and onPause coordinate on.
 */
package io.ellato.sdk

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.solranix.camera.CameraParameters
import com.solranix.camera.CameraPreview
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.ellato.sdk.util.ImageUploader
import io.ellato.sdk.view.CameraIndicatorView
import io.ellato.sdk.view.ConstrainedFrameLayout

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class CameraActivity : AppCompatActivity() {

    private val rxPermissions: RxPermissions by lazy { RxPermissions(this) }

    private var contentLayout: LinearLayout? = null
    private var cameraRoot: ConstrainedFrameLayout? = null
    private var background: Drawable? = null
    private var cameraContainer: FrameLayout? = null
    private var cameraView: CameraPreview? = null
    private var indicatorView: CameraIndicatorView? = null
    private var statusText: TextView? = null
    private var permissionsStub: FrameLayout? = null
    private var innerPermissionsStub: LinearLayout? = null
    private var waitingAccessText: TextView? = null
    private var enableAccessText: TextView? = null
    /**
     * Gates facesConsumer and the tap-to-capture on the status text; false from hideCamera until
     * the showCamera animation ends.
     */
    private var detecting = true
    /**
     * Set when the request was denied and no rationale is to be shown; it switches the
     * enable-access button from re-requesting to opening app settings. Nothing here resets it.
     */
    private var permanentlyDenied = false

    /**
     * Message 0 runs capture on the main looper. scheduleCapture and cancelCapture post and remove
     * only this message.
     */
    private val captureHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> cameraView?.capture()
            }
        }
    }

    private val disposables = CompositeDisposable()
    private val facesSubject = PublishSubject.create<Array<Camera.Face>>()
    /**
     * Runs on the main thread for each throttled face array and uses only the first face. A small
     * or edge-near face cancels any pending capture and shows a hint, while a large, centred face
     * arms the delayed capture. Exceptions are caught so one bad frame does not end the
     * subscription.
     */
    private val facesConsumer = Consumer<Array<Camera.Face>> {
        try {
            if (!detecting) return@Consumer
            if (it.isNotEmpty()) {
                // Face rects use the camera's -1000..1000 coordinate space
                val face = it[0].rect
                val width = face.width().toFloat()
                val height = face.height().toFloat()
                // Fraction of the 2000x2000 space the face covers: a 600x600 rect gives
                // 360000/4000000 = 0.09, above SQUARE_FACE (0.07), so it passes. A 400x400 rect
                // gives 0.04 and asks the user to move closer.
                val sq = (width * height) / (2000f * 2000f)
                // The 850 bounds leave a 150-unit margin at each edge, so for example left = -900
                // fails even for a large face.
                if (sq < SQUARE_FACE || face.left < -850 || face.top < -850 || face.right > 850 || face.bottom > 850) {
                    // Position is checked before size, so a face that is both off-centre and small
                    // gets the move-face hint rather than move-closer.
                    if (face.left < -850 || face.top < -850 || face.right > 850 || face.bottom > 850) {
                        setStatusText(R.string.sf_camera_move_face)
                    } else {
                        setStatusText(R.string.sf_camera_move_closer)
                    }
                    cancelCapture()
                    indicatorView?.animateToIdle(true)
                } else {
                    setStatusText(R.string.sf_camera_taking_photo)
                    // The capture only fires if no later bad or empty frame cancels it during the
                    // delay.
                    scheduleCapture()
                    indicatorView?.animateToShow(true)
                }
            } else {
                // With no face at all the pending capture is cancelled too, so one armed earlier
                // does not fire on an empty frame.
                cancelCapture()
                setStatusText(R.string.sf_camera_move_face)
                indicatorView?.animateToIdle(true)
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.sf_activity_camera)

        // Only an intent carrying layers shows the navigation icon, which closes the screen
        // without setting a result.
        if (intent.hasExtra("layers")) {
            findViewById<View>(R.id.iv_navigation_icon)?.setOnClickListener {
                finish()
            }
        } else {
            findViewById<View>(R.id.iv_navigation_icon)?.visibility = View.GONE
        }

        cameraRoot = findViewById(R.id.fl_camera_root)
        contentLayout = findViewById(R.id.fl_content)
        background = ColorDrawable(Color.WHITE)
        contentLayout?.background = background
        cameraContainer = findViewById<FrameLayout>(R.id.fl_camera_container)!!

    // Preview and picture sizes both get the target width twice, capped at 1920 and 800
    // respectively. The photo callback hands the bitmap to handleCapturedPhoto, and the face
    // callback pushes non-null arrays into facesSubject for the Rx chain.
    val parameters = CameraParameters(false, null, false,
        Triple(targetWidth(), targetWidth(), previewSizeLimit()),
        Triple(targetWidth(), targetWidth(), pictureSizeLimit()),
        null, null,
            null, null, {
            handleCapturedPhoto(it)
        }) { faces, _, _ ->
        if (faces != null) {
            facesSubject.onNext(faces)
        }
    }
    cameraView = CameraPreview(this, parameters, CameraParameters.Mode.FRONT)
        cameraContainer?.addView(cameraView)

        indicatorView = findViewById(R.id.camera_indicator)
        indicatorView?.animateToIdle(false)

        statusText = findViewById(R.id.tv_status)
        // Tapping the status text captures at once, bypassing the face checks, but only while
        // detecting.
        statusText?.setOnClickListener {
            if (detecting) {
                cameraView?.capture()
            }
        }

        // throttleFirst passes at most one face array per 150 ms window and drops the rest.
        // observeOn moves handling to the main thread, where the views and captureHandler are
        // touched. The empty error consumer keeps errors away from RxJava's global error handler.
        disposables.add(facesSubject
            .throttleFirst(150, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(facesConsumer, Consumer<Throwable> {}))

        permissionsStub = findViewById(R.id.fl_permissions_stub)
        innerPermissionsStub = findViewById(R.id.ll_inner_permissions_stub)
        waitingAccessText = findViewById(R.id.tv_waiting_access)
        enableAccessText = findViewById(R.id.tv_enable_access)
        // After a permanent denial the system dialog no longer appears, so the button opens this
        // app's settings page instead of requesting again.
        enableAccessText?.setOnClickListener {
            if (permanentlyDenied) {
                this@CameraActivity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", this@CameraActivity.packageName, null)))
            } else {
                checkCameraPermission()
            }
        }
        checkCameraPermission()
    }

    override fun onResume() {
        super.onResume()
        // The greeting is reset on every resume, including after returning from the settings page.
        setStatusText(R.string.sf_camera_hello)

        // Covers a grant made in settings while paused: the preview UI is restored and the camera
        // mode reapplied.
        if (hasCameraPermission()) {
            showPreviewUi()
            cameraView?.reapplyCameraMode()
        }
    }

    override fun onPause() {
        // The pending capture message is removed before the camera is released, so it cannot call
        // capture on a released camera.
        cancelCapture()
        cameraView?.releaseCamera()
        super.onPause()
    }

    override fun onDestroy() {
        // Ends the face subscription and any upload in flight, so their callbacks do not touch the
        // finished activity.
        disposables.dispose()
        cameraView = null
        super.onDestroy()
    }

    private fun checkCameraPermission() {
        if (!hasCameraPermission()) {
            showWaitingUi()

            // requestEach emits one result for the single permission. Granted shows the preview,
            // denied with a rationale shows the denied UI, and denied without one is treated as
            // permanent.
            rxPermissions
                .requestEach(Manifest.permission.CAMERA)
                .subscribe { permission ->
                    when {
                        permission.granted -> {
                            showPreviewUi()
                            cameraView?.reapplyCameraMode()
                        }
                        permission.shouldShowRequestPermissionRationale -> showPermissionDeniedUi()
                        else -> {
                            permanentlyDenied = true
                            showPermissionDeniedUi()
                        }
                    }
                }
        }
    }

    private fun hasCameraPermission(): Boolean {
        return rxPermissions.isGranted(Manifest.permission.CAMERA)
    }

    private fun showPreviewUi() {
        indicatorView?.visibility = View.VISIBLE
        permissionsStub?.visibility = View.GONE
        waitingAccessText?.visibility = View.GONE
        enableAccessText?.visibility = View.GONE
    }

    /**
     * Waiting and denied both hide the indicator and show the stub. They differ only in whether
     * the inner stub and the enable button appear.
     */
    private fun showWaitingUi() {
        indicatorView?.visibility = View.INVISIBLE
        permissionsStub?.visibility = View.VISIBLE
        innerPermissionsStub?.visibility = View.GONE
        waitingAccessText?.visibility = View.VISIBLE
        enableAccessText?.visibility = View.GONE
    }

    private fun showPermissionDeniedUi() {
        indicatorView?.visibility = View.INVISIBLE
        permissionsStub?.visibility = View.VISIBLE
        innerPermissionsStub?.visibility = View.VISIBLE
        waitingAccessText?.visibility = View.GONE
        enableAccessText?.visibility = View.VISIBLE
    }

    /**
     * Stops face handling and shrinks the preview container to nothing while the photo is
     * processed, with the indicator in its progress state.
     */
    fun hideCamera() {
        detecting = false
        indicatorView?.animateToProgress(true)
        cameraContainer
            ?.animate()
            ?.setInterpolator(CameraIndicatorView.INTERPOLATOR)
            ?.setDuration(CameraIndicatorView.ANIMATION_DURATION)
            ?.alpha(0f)
            ?.scaleX(0f)
            ?.scaleY(0f)
            ?.setListener(null)
            ?.start()
    }

    /**
     * Clears the status text. Detection stays off during the grow animation and resumes in
     * onAnimationEnd, so faces seen while the preview is still scaling cannot arm a capture.
     */
    fun showCamera() {
        detecting = false
        setStatusText(0)
        indicatorView?.animateToIdle(false)
        cameraContainer
            ?.animate()
            ?.setInterpolator(CameraIndicatorView.INTERPOLATOR)
            ?.setDuration(CameraIndicatorView.ANIMATION_DURATION)
            ?.alpha(1f)
            ?.scaleX(1f)
            ?.scaleY(1f)
            ?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    detecting = true
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            ?.start()
    }

    /**
     * Full screen width, but never below 1080: a 720 px screen yields 1080, a 1440 px screen
     * yields 1440.
     */
    private fun targetWidth() = Math.max(Resources.getSystem().displayMetrics.widthPixels, 1080)

    private fun previewSizeLimit() = 1920

    private fun pictureSizeLimit() = 800

    private fun scheduleCapture() {
        // hasMessages stops repeated good frames from pushing the capture back; the first good
        // frame fixes the 2000 ms deadline.
        if (!captureHandler.hasMessages(0)) {
            captureHandler.sendMessageDelayed(Message.obtain(captureHandler, 0), CAPTURE_AFTER_SUCCESS_DELAY)
        }
    }

    private fun cancelCapture() {
        captureHandler.removeMessages(0)
    }

    /**
     * A null bitmap brings the preview back and lets detection resume; otherwise the preview is
     * hidden and the upload starts.
     */
    private fun handleCapturedPhoto(bitmap: Bitmap?) {
        if (bitmap == null) {
            showCamera()
        } else {
            hideCamera()
            uploadPhoto(Single.just(bitmap))
        }
    }

    /**
     * Upload and parsing run on the IO scheduler and results arrive on the main thread. On
     * success, layers and stickers are returned with RESULT_OK and the screen finishes. Any upload
     * or parse error shows a toast and reopens the camera.
     */
    private fun uploadPhoto(bitmapSingle: Single<Bitmap>?) {
        if (bitmapSingle == null) {
            showCamera()
        } else {
            setStatusText(R.string.sf_camera_analyzing_photo)

            val uploader = ImageUploader.createBitmapUploader(this)
            disposables.add(
                bitmapSingle
                .observeOn(Schedulers.io())
                .map(FunctionWrapper(uploader))
                .map(ResultParser)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (layers, stickers) ->
                    val result = Intent()
                    result.putExtra("layers", layers)
                    result.putExtra("stickers", stickers)
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }, {
                    Toast.makeText(this@CameraActivity, R.string.sf_photo_upload_error, Toast.LENGTH_SHORT).show()
                    showCamera()
                })
            )
        }
    }

    private fun setStatusText(resId: Int) {
        // Resource id 0 clears the text. INVISIBLE keeps its layout space, so the surrounding
        // views do not shift.
        if (resId == 0) {
            statusText?.text = null
            statusText?.visibility = View.INVISIBLE
        } else {
            statusText?.setText(resId)
            statusText?.visibility = View.VISIBLE
        }
    }

    /**
     * Holds the tuning constants: the capture delay in milliseconds and the minimum face-area
     * fraction.
     */
    companion object IntentFactory {
        private const val CAPTURE_AFTER_SUCCESS_DELAY = 2000L
        private const val SQUARE_FACE = 0.07f

        fun createIntent(act: Activity, layers: String?): Intent {
            val intent = Intent(act, CameraActivity::class.java)
            // The layers extra is added only when non-null; onCreate uses its presence to decide
            // whether the navigation icon is shown.
            if (layers != null) {
                intent.putExtra("layers", layers)
            }
            return intent
        }
    }
}

/**
 * Turns the upload reply into the activity result: "model" becomes layers and "stickers" becomes
 * an IntArray. For example, {"model":"m","stickers":[4,7]} gives ("m", [4, 7]). Without a stickers
 * array the loop is skipped and the array is empty; invalid JSON or a non-integer entry throws,
 * which reaches the upload error handler.
 */
private object ResultParser : Function<String, Pair<String, IntArray>> {
    override fun apply(result: String): Pair<String, IntArray> {
        Log.d("tmp", result)
        val root = JSONObject(result)
        val stickersList = root.optJSONArray("stickers")
        val stickers = IntArray(stickersList?.length() ?: 0)
        for (index in stickers.indices) {
            stickers[index] = stickersList!!.getInt(index)
        }
        // optString yields its default instead of throwing when model is missing.
        val layers = root.optString("model")
        return layers to stickers
    }
}
