package com.solranix.imageloader

import android.app.Activity
import android.view.View
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.imagepipeline.core.ImagePipelineFactory
import io.ellato.StandIn
import io.ellato.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {

    @Test
    fun singleFrescoViewLoadsAnImageThroughThePipeline() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = SingleFrescoView(activity)
        activity.setContentView(view)
        view.setImageUrl("${StandIn.url}/api/png/test?size=40", ImageSize.SIZE_20DP)
        // Right after setImageUrl the fetch has not finished, so waitUntil pumps the looper until
        // the drawable reports a size.
        assertFalse(view.getDrawable(0).hasSize)
        waitUntil { view.getDrawable(0).hasSize }
    }

    @Test
    fun smallImagesAreCachedApartFromTheMainCache() {
        val factory = ImagePipelineFactory.getInstance()
        val key = SimpleCacheKey("small image")
        factory.smallImageFileCache.insert(key) { it.write(byteArrayOf(1, 2, 3)) }
        assertFalse(factory.mainFileCache.hasKey(key))
    }

    /**
     * Wraps both bounds as AT_MOST specs and passes a minimum height of 0. It then strips the mode
     * from the two specs written to out; image size defaults to -1 on both sides.
     */
    private fun measure(width: Int, height: Int, minWidth: Int = 0, maxWidth: Int = 0, maxHeight: Int = 0, ratio: Float = 0f,
                        imageWidth: Int = -1, imageHeight: Int = -1): IntArray {
        val out = IntArray(2)
        ImageSizeCalculator.measure(imageWidth, imageHeight,
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST),
            minWidth, 0, maxWidth, maxHeight, ratio, out)
        return intArrayOf(View.MeasureSpec.getSize(out[0]), View.MeasureSpec.getSize(out[1]))
    }

    @Test
    fun sizeRules() {
        assertArrayEquals("a known image size wins", intArrayOf(50, 60), measure(300, 100, imageWidth = 50, imageHeight = 60))
        // 300 by 100 is wider than 1.5, so the width becomes 100 × 1.5 = 150. With a height of 0
        // the height becomes 300 / 2 = 150, and a width cap of 100 gives 100 by 100 / 2 = 50.
        assertArrayEquals("the wider side shrinks to the ratio", intArrayOf(150, 100), measure(300, 100, ratio = 1.5f))
        assertArrayEquals("a missing side follows the ratio", intArrayOf(300, 150), measure(300, 0, ratio = 2f))
        assertArrayEquals("the width cap scales both sides", intArrayOf(100, 50), measure(300, 150, maxWidth = 100, ratio = 2f))
        assertThrows(IllegalStateException::class.java) { measure(300, 100, minWidth = 200, maxWidth = 100) }
    }
}
