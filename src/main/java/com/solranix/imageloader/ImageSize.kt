/*
 * Fixes a set of square target sizes in pixels. Each size is computed once from the screen width
 * or a dp value through DisplayUtils when the enum is first loaded, and loadImage uses it as both
 * resize dimensions.
 */
package com.solranix.imageloader

enum class ImageSize(val pixelsSize: Int) {

    /**
     * With a screen width of 1080 px this gives 360, because toInt truncates the result of the
     * float division.
     */
    SCREEN_WIDTH_3((DisplayUtils.screenWidth / 3f).toInt()),
    SCREEN_WIDTH_2((DisplayUtils.screenWidth / 2f).toInt()),
    SCREEN_WIDTH(DisplayUtils.screenWidth),
    SIZE_20DP(DisplayUtils.dpToPx(20f)),
    SIZE_28DP(DisplayUtils.dpToPx(28f)),
    SIZE_32DP(DisplayUtils.dpToPx(32f)),
    SIZE_36DP(DisplayUtils.dpToPx(36f)),
    SIZE_48DP(DisplayUtils.dpToPx(48f)),
    SIZE_56DP(DisplayUtils.dpToPx(56f)),
    SIZE_64DP(DisplayUtils.dpToPx(64f)),
    SIZE_92DP(DisplayUtils.dpToPx(92f)),
    SIZE_160DP(DisplayUtils.dpToPx(160f)),
    SIZE_200DP(DisplayUtils.dpToPx(200f)),
    SIZE_208DP(DisplayUtils.dpToPx(208f))
}
