/*
 * Draws one image loaded through Fresco's pipeline by forwarding either to an empty drawable or to
 * a DraweeHolder's top-level drawable. attachDraweeHolder and detachDraweeHolder switch between
 * the two and bracket the host view's lifecycle, while loadImage builds a request and swaps in a
 * new controller. A listener records the decoded size on success. On failure it resubmits the
 * request through reflection up to three times, then hands the drawable to DrawableRegistry for a
 * later refresh. Scale type, rounding, fade duration and placeholder are passed through to the
 * holder's hierarchy.
 */
package com.solranix.imageloader

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View

import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ForwardingDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.DraweeHolder
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.lang.reflect.Method

class FrescoDrawable(context: Context) : ForwardingDrawable(null) {

    /**
     * Current whenever the holder is detached, so nothing is painted before attach or after
     * detach.
     */
    private val emptyDrawable = EmptyDrawable()

    /**
     * Reused for every load. loadImage resets it first, so no earlier request or listener carries
     * over.
     */
    private val controllerBuilder = Fresco.newDraweeControllerBuilder()

    /**
     * Kept as one instance so circle and corner changes edit the same params before reapplying
     * them to the hierarchy.
     */
    private val roundingParams = RoundingParams()

    private val controllerListener = ImageLoadListener()

    private val draweeHolder: DraweeHolder<GenericDraweeHierarchy>

    private var imageWidth: Int = 0

    private var imageHeight: Int = 0

    /**
     * Failed attempts since the last loadImage, compared against maxRetryCount in the failure
     * listener.
     */
    private var retryCount: Int = 0

    /**
     * True only once a final image with positive width and height has been set through the current
     * controller. resubmitRequest skips drawables for which this is true.
     */
    val hasSize: Boolean get() = controller != null && imageWidth > 0 && imageHeight > 0

    init {
        setCurrent(emptyDrawable)
        // Bitmap-only rounding. The hierarchy starts with FIT_CENTER scaling and an 80 ms fade,
        // which callers can change later through the properties below.
        roundingParams.setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY)
        val builder = GenericDraweeHierarchyBuilder.newInstance(context.resources)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setRoundingParams(roundingParams)
                .setFadeDuration(80)
        draweeHolder = DraweeHolder.create(builder.build(), context)
    }

    fun attachDraweeHolder() {
        // Switches the forwarded drawable to the hierarchy before the holder attaches and its
        // controller starts.
        setCurrent(draweeHolder.topLevelDrawable)
        draweeHolder.onAttach()
    }

    fun detachDraweeHolder() {
        draweeHolder.onDetach()
        setCurrent(emptyDrawable)
    }

    fun handleTouchEvent(event: MotionEvent, host: View): Boolean {
        return draweeHolder.onTouchEvent(event)
    }

    override fun draw(canvas: Canvas) {
        // Tells the holder a draw is happening, then forwards to whichever drawable is current.
        draweeHolder.onDraw()
        super.draw(canvas)
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Controller
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private val controller: DraweeController?
        get() = draweeHolder.controller

    private val hierarchy: GenericDraweeHierarchy
        get() = draweeHolder.hierarchy

    private fun setController(controller: DraweeController?) {
        draweeHolder.controller = controller
    }

    private fun setImageWidth(imageWidth: Int) {
        this.imageWidth = imageWidth
    }

    private fun setImageHeight(imageHeight: Int) {
        this.imageHeight = imageHeight
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Public access
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // ****** scale ******

    var imageScaleType: ScalingUtils.ScaleType
        set(value) {
            hierarchy.setActualImageScaleType(value)
        }
        get() {
            return hierarchy.actualImageScaleType!!
        }

    // ****** corners ******

    var cornersRadius: Float
        get() {
            // Returns the first stored corner radius, or 0 when no radii have been set.
            val radii = roundingParams.cornersRadii
            if (radii != null) {
                return radii[0]
            }
            return 0f
        }
        set(value) {
            // Changes to the params take effect only once they are set on the hierarchy again.
            roundingParams.setCornersRadius(value)
            hierarchy.setRoundingParams(roundingParams)
        }

    // ****** fade duration ******

    var fadeDuration: Int
        set(value) {
            hierarchy.setFadeDuration(value)
        }
        get() {
            return hierarchy.fadeDuration
        }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Public methods
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    fun setCircle(value: Boolean) {
        roundingParams.setRoundAsCircle(value)
        hierarchy.setRoundingParams(roundingParams)
    }

    fun setPlaceholder(value: Drawable?) {
        hierarchy.setPlaceholderImage(value)
    }

    /**
     * Starts a new load. Clearing the stored size and retry count makes hasSize false and restarts
     * retries at zero.
     */
    fun loadImage(uri: Uri, size: ImageSize?) {
        setImageWidth(0)
        setImageHeight(0)
        retryCount = 0
        val requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri)
        requestBuilder.setImageDecodeOptions(FrescoInitializer.config)
        if (size != null) {
            // pixelsSize is used for both width and height. A null size sets no resize options.
            requestBuilder.setResizeOptions(ResizeOptions.forDimensions(size.pixelsSize, size.pixelsSize))
        }
        val uriFilter = FrescoInitializer.uriFilter
        // URIs that the configured filter accepts use the small cache. With no filter, every
        // request keeps the default cache choice.
        if (uriFilter != null && uriFilter(uri)) {
            requestBuilder.setCacheChoice(ImageRequest.CacheChoice.SMALL)
        }
        controllerBuilder.reset()
        controllerBuilder.setImageRequest(requestBuilder.build())
        // Passing the current controller lets the builder reuse it for the new request.
        controllerBuilder.setOldController(controller)
        // The cast selects the overload that takes an Object caller context.
        controllerBuilder.setCallerContext(null as Any?)
        controllerBuilder.setControllerListener(controllerListener)
        setController(controllerBuilder.build())
    }

    fun clearImage() {
        // Removing the controller also makes hasSize false, so resubmitRequest skips this
        // drawable.
        setController(null)
    }

    fun resubmitRequest() {
        val controller = controller
        // Only drawables with a controller and no decoded size are resubmitted, so an image that
        // already loaded is not fetched again. The hierarchy is reset to its initial state before
        // the request is submitted again.
        if (controller != null && !hasSize) {
            hierarchy.reset()
            SubmitRequestInvoker.invokeSubmitRequest(controller)
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Controller Listener
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    private inner class ImageLoadListener : BaseControllerListener<Any?>() {

        override fun onFinalImageSet(id: String?, imageInfo: Any?, anim: Animatable?) {
            // The cast to ImageInfo routes the call to the typed onSetImage below.
            onSetImage(id, imageInfo as ImageInfo?, anim)
        }

        override fun onIntermediateImageSet(id: String?, imageInfo: Any?) {
            onIntermediateImageSet(id, imageInfo as ImageInfo?)
        }

        override fun onFailure(id: String?, t: Throwable?) {
            // Zeroing the size first makes hasSize false, so the resubmitRequest call below does
            // not skip the retry.
            setImageWidth(0)
            setImageHeight(0)
            // Example: failures at retryCount 0, 1 and 2 each retry and leave the count at 3. The
            // next failure registers the drawable instead, so at most four attempts run per
            // loadImage.
            if (retryCount < maxRetryCount) {
                retryCount++
                resubmitRequest()
            } else {
                DrawableRegistry.register(this@FrescoDrawable)
            }
        }

        fun onSetImage(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
            // A null imageInfo stores 0 for both sides, leaving hasSize false.
            setImageWidth(imageInfo?.width ?: 0)
            setImageHeight(imageInfo?.height ?: 0)
        }

        fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
            super.onIntermediateImageSet(id, imageInfo)
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Internal classes
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    class EmptyDrawable : Drawable() {
        override fun draw(canvas: Canvas) {
        }

        override fun setAlpha(alpha: Int) {
        }

        override fun setColorFilter(filter: ColorFilter?) {
        }

        override fun getOpacity(): Int {
            return 0
        }
    }

    private object SubmitRequestInvoker {

        /**
         * Resolved once, when the object is first used, and made callable even though it is not
         * public. Failures in the lookup or the call are rethrown as RuntimeException.
         */
        private val submitRequestMethod: Method

        init {
            try {
                submitRequestMethod = AbstractDraweeController::class.java.getDeclaredMethod("submitRequest")
                submitRequestMethod.isAccessible = true
            } catch (e: NoSuchMethodException) {
                throw RuntimeException("Can't find submitRequest method in AbstractDraweeController")
            }

        }

        fun invokeSubmitRequest(draweeController: DraweeController) {
            try {
                submitRequestMethod.invoke(draweeController)
            } catch (e: Exception) {
                throw RuntimeException("Can't invoke submitRequest method in AbstractDraweeController")
            }

        }
    }

    companion object {

        /**
         * Retries allowed per loadImage before the drawable is handed to DrawableRegistry.
         */
        private val maxRetryCount = 3
    }
}
