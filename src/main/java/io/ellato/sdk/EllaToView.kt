package io.ellato.sdk

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.solranix.core.extensions.getActivity
import com.solranix.core.extensions.setOnSafeClickListener
import com.solranix.imageloader.ImageSize
import com.solranix.imageloader.SingleFrescoView
import io.ellato.sdk.view.ConstrainedFrameLayout

/**
 * View displaying the current avatar state with editor and camera buttons.
 *
 * To handle the button clicks these properties must be set:
 * [onEditorIntent], [onCameraIntent]
 * and when an activity result is received it must be passed to [loadFromIntent] or [restoreFromIntent].
 *
 * @see onCameraIntent
 * @see onEditorIntent
 * @see loadFromIntent
 * @see restoreFromIntent
 */
class EllaToView : ConstrainedFrameLayout {

    /** editor button reference */
    private val editButton: View?
    /** camera button reference */
    private val cameraButton: View?
    /** avatar preview image view reference */
    private val avatarView: SingleFrescoView?

    /** utility class to keep full avatar state bundled in single object */
    class StickerState(val layers: String) {

        companion object {

            /**
             * Construct avatar state from layers
             * @param layers layers string, null gives no state
             */
            fun fromLayers(layers: String?) = if (layers != null) StickerState(layers) else null
        }
    }

    /** view's avatar state */
    var ellatoState: StickerState? = null
            set(value) {
                // The field is assigned first so a listener that reads ellatoState sees the
                // new value.
                field = value

                // Runs on every assignment, including null and a repeat of the same state, and
                // before the preview is updated.
                onStateChangeListener?.invoke(value)
                if (value != null) {
                    // If the layout has no iv_avatar, findViewById gives null and nothing is
                    // shown, but the listener has still been called.
                    avatarView?.setImageUri(buildStickerUri(value.layers, ImageSize.SIZE_208DP.pixelsSize))
                } else {
                    avatarView?.startDrawables()
                }
            }

    /** listener for avatar state changes */
    var onStateChangeListener: ((StickerState?) -> Unit)? = null

    /** called with the intent built by [CameraActivity.IntentFactory.createIntent] when the camera button is clicked */
    var onCameraIntent: ((Intent) -> Unit)? = null

    /** called with the intent built by [StickerEditorActivity.EditorIntentFactory.createIntent] when the editor button is clicked */
    var onEditorIntent: ((Intent) -> Unit)? = null

    /**
     * With no primary constructor, every constructor must assign the three vals, so the inflate
     * and lookups are repeated in each one. Inflating with attachToRoot true adds the children to
     * this view, which findViewById then searches.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.sf_view_ellato, this, true)
        editButton = findViewById(R.id.iv_edit)
        cameraButton = findViewById(R.id.iv_camera)
        avatarView = findViewById(R.id.iv_avatar)
        editButton?.setOnSafeClickListener { openEditor() }
        cameraButton?.setOnSafeClickListener { openCamera() }
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.sf_view_ellato, this, true)
        editButton = findViewById(R.id.iv_edit)
        cameraButton = findViewById(R.id.iv_camera)
        avatarView = findViewById(R.id.iv_avatar)
        editButton?.setOnSafeClickListener { openEditor() }
        cameraButton?.setOnSafeClickListener { openCamera() }
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        LayoutInflater.from(context).inflate(R.layout.sf_view_ellato, this, true)
        editButton = findViewById(R.id.iv_edit)
        cameraButton = findViewById(R.id.iv_camera)
        avatarView = findViewById(R.id.iv_avatar)
        editButton?.setOnSafeClickListener { openEditor() }
        cameraButton?.setOnSafeClickListener { openCamera() }
    }
    /**
     * The four-argument super constructor exists only from Lollipop. The annotation silences lint
     * but does not guard older devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        LayoutInflater.from(context).inflate(R.layout.sf_view_ellato, this, true)
        editButton = findViewById(R.id.iv_edit)
        cameraButton = findViewById(R.id.iv_camera)
        avatarView = findViewById(R.id.iv_avatar)
        editButton?.setOnSafeClickListener { openEditor() }
        cameraButton?.setOnSafeClickListener { openCamera() }
    }

    /**
     * Height is always forced to EXACTLY the avatar dimension, whatever the parent asks; only the
     * width spec passes through. toInt truncates, so 207.9px becomes 207.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMeasureSpecCustom = View.MeasureSpec.makeMeasureSpec(resources.getDimension(R.dimen.ellaToAvatarSize).toInt(), View.MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, heightMeasureSpecCustom)
    }

    /** pass an editor intent for the current layers to [onEditorIntent] */
    fun openEditor() {
        // A local copy lets the mutable property be smart-cast to non-null.
        val ellatoState = ellatoState
        // With no state the editor button does nothing, while the camera button still opens with
        // null layers.
        if (ellatoState != null) {
            val layers = ellatoState.layers
            // Kotlin skips the argument of ?.invoke when onEditorIntent is null, so no intent is
            // built and getActivity is not called. If getActivity returns null, !! throws.
            onEditorIntent?.invoke(StickerEditorActivity.EditorIntentFactory.createIntent(context.getActivity()!!, layers))
        }

    }

    /** pass a camera intent for the current layers to [onCameraIntent] */
    fun openCamera() {
        // The same applies here: with no onCameraIntent nothing is built. A null activity throws.
        onCameraIntent?.invoke(CameraActivity.IntentFactory.createIntent(context.getActivity()!!, ellatoState?.layers))
    }

    /** load avatar state from the "layers" extra of a result intent */
    fun loadFromIntent(data: Intent?) {
        // A null intent or a missing "layers" extra leaves the state unchanged and the listener is
        // not called.
        data?.getStringExtra("layers")?.let {
            ellatoState = StickerState(it)
        }
    }

    /** restore current avatar state after intent triggered */
    fun restoreFromIntent(data: Intent?) {
        // Reads the same "layers" extra and follows the same rules as loadFromIntent.
        data?.getStringExtra("layers")?.let {
            ellatoState = StickerState(it)
        }
    }

    companion object
}
