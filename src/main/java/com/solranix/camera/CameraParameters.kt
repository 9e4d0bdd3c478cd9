/*
 * Holds the options a camera preview is configured with: crop and orientation flags, requested
 * preview and picture sizes, the allowed flash modes, and callbacks for mode, flash, picture,
 * bitmap and face events. Every field is immutable and has a default, so callers name only the
 * options they need, as the test activity does.
 */
package com.solranix.camera

import android.graphics.Bitmap
import android.hardware.Camera
import com.android.camera.CameraHolder

class CameraParameters(

        val cropToFill: Boolean = true,

        val forceOrientation: Int? = null,

        val mirror: Boolean = false,

        val previewSize: Triple<Int, Int, Int> = defaultPreviewSize,

        val pictureSize: Triple<Int, Int, Int> = defaultPictureSize,

        val flashModes: Array<Flash>? = null,

        val modeListener: ((mode: Mode) -> Unit)? = null,

        val flashListener: ((flash: Flash) -> Unit)? = null,

        val pictureCallback: ((data: ByteArray, mirrorX: Boolean) -> Unit)? = null,

        val bitmapListener: ((bitmap: Bitmap) -> Unit)? = null,

        val faceListener: ((faces: Array<Camera.Face>, previewWidth: Int, previewHeight: Int) -> Unit)? = null

) {
        @Suppress("unused")
        enum class Flash {
                AUTO, ON, OFF, TORCH;

                /**
                 * A frontal camera always gets FLASH_MODE_OFF, whatever mode is chosen; for other
                 * cameras OFF reaches the else branch and also maps to off.
                 */
                internal fun toCameraValue(isFrontal: Boolean): String =
                        if (isFrontal) {
                                Camera.Parameters.FLASH_MODE_OFF
                        } else when (this) {
                                Flash.ON -> Camera.Parameters.FLASH_MODE_ON
                                Flash.AUTO -> Camera.Parameters.FLASH_MODE_AUTO
                                Flash.TORCH -> Camera.Parameters.FLASH_MODE_TORCH
                                else -> Camera.Parameters.FLASH_MODE_OFF
                        }
        }

        enum class Mode {

                BACK, FRONT;

                /**
                 * Looked up from CameraHolder on each access, so the index follows whatever ids
                 * the holder reports at that moment.
                 */
                internal val cameraIndex: Int
                        get() = when (this) {
                                Mode.FRONT -> CameraHolder.instance().frontCameraId
                                Mode.BACK -> CameraHolder.instance().backCameraId
                        }
        }

        internal companion object {
                internal val defaultPreviewSize = Triple(1920, 1080, 1920)
                internal val defaultPictureSize = Triple(1920, 1080, 1920)
        }
}
