/*
 * Backs each chunk with a ByteArray in a sorted map keyed by a made-up address. Any address inside
 * a chunk resolves through floorEntry to that array plus an offset. Reads and copies all go
 * through at() and System.arraycopy, and free drops the array from the map.
 */
package io.ellato

import com.facebook.imagepipeline.memory.NativeMemoryChunk
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.TreeMap

/**
 * The host's part: Fresco keeps downloaded bytes in native memory, and Robolectric loads no native
 * library, so these blocks live on the Java heap instead.
 */
@Implements(NativeMemoryChunk::class)
class NativeMemoryShadow {
    companion object {
        private val blocks = TreeMap<Long, ByteArray>()
        private var next = 1L shl 32

        private fun at(address: Long): Pair<ByteArray, Int> = synchronized(blocks) {
            // An address below every block makes the !! throw.
            val block = blocks.floorEntry(address)!!
            block.value to (address - block.key).toInt()
        }

        @JvmStatic @Implementation
        fun nativeAllocate(size: Int): Long = synchronized(blocks) {
            // Blocks start 2^32 apart, the first at 2^33. An Int size is always under that gap, so
            // ranges never overlap and the offset in at() fits an Int.
            next += (1L shl 32)
            blocks[next] = ByteArray(size)
            next
        }

        @JvmStatic @Implementation
        fun nativeFree(address: Long) {
            synchronized(blocks) { blocks.remove(address) }
        }

        @JvmStatic @Implementation
        fun nativeCopyToByteArray(address: Long, array: ByteArray, offset: Int, count: Int) {
            val (block, start) = at(address)
            System.arraycopy(block, start, array, offset, count)
        }

        @JvmStatic @Implementation
        fun nativeCopyFromByteArray(address: Long, array: ByteArray, offset: Int, count: Int) {
            val (block, start) = at(address)
            System.arraycopy(array, offset, block, start, count)
        }

        @JvmStatic @Implementation
        fun nativeMemcpy(to: Long, from: Long, count: Int) {
            val (target, targetStart) = at(to)
            val (source, sourceStart) = at(from)
            System.arraycopy(source, sourceStart, target, targetStart, count)
        }

        @JvmStatic @Implementation
        fun nativeReadByte(address: Long): Byte = at(address).let { (block, start) -> block[start] }
    }
}
