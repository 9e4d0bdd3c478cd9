/*
 * Declares a read-only count that implementing types expose.
 */
package com.solranix.lists.adapter

interface Countable {

    val count: Int

}
