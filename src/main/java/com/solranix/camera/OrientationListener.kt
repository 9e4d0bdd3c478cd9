/*
 * A callback that receives the JPEG rotation in degrees from CameraSession, or 90 when the
 * rotation is unknown.
 */
package com.solranix.camera

interface OrientationListener {
    fun onRotation(rotation: Int)
}
