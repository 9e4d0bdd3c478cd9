package cat.face.ui

import com.solranix.core.DisplayUtils

/** Converts this many dp to pixels, e.g. 8.toPx(). */
fun Int.toPx() = DisplayUtils.dpToPx(this)
