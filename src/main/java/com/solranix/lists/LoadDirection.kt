/*
 * Maps an attribute integer to a direction: 1 is TOP, anything else BOTTOM.
 */
package com.solranix.lists

enum class LoadDirection {
    TOP, BOTTOM;

    companion object {
        fun fromValue(value: Int) = if (value == 1) TOP else BOTTOM
    }
}
