/*
 * Keeps a paging position as text: number parses it, setNumber writes it, and advanceTo steps it
 * by size until a step would reach the target, then nulls it. Every accessor locks the instance,
 * so advanceTo reads and writes as one step.
 */
package com.solranix.lists

class PageCursor(initialSize: Int = 30) {

    @Volatile var text: String? = ""
        @Synchronized get
        @Synchronized set

    var size: Int = initialSize

    val number: Int
        /**
         * Gives 0 when text is null or not a number.
         */
        @Synchronized get() {
            return try {
                Integer.parseInt(text)
            } catch (e: Exception) {
                0
            }
        }

    @Synchronized
    fun setNumber(n: Int) {
        text = n.toString()
    }

    /**
     * For example, number 0, size 30, target 100 sets text to "30". A target of 25 clears text to
     * null.
     */
    @Synchronized
    fun advanceTo(targetPosition: Int) {
        if (number + size >= targetPosition)
            text = null
        else
            setNumber(number + size)
    }

}
