package io.ellato.android.promo

import com.solranix.lists.adapter.Countable

class PromoId(val id: Int) : Countable {
    /**
     * Reports count 0, where PromoNotification reports 4.
     */
    override val count = 0
}
