/*
 * Holds a sticker id as a Countable entry.
 */
package io.ellato.android.model

import com.solranix.lists.adapter.Countable

class StickerItem(val id: Int) : Countable {
    /**
     * Reports count 0, where PromoNotification reports 4.
     */
    override val count = 0
}
