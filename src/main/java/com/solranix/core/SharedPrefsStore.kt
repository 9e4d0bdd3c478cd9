/*
 * Wraps a private SharedPreferences file named by key and stores int arrays as JSON array strings.
 */
package com.solranix.core

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

open class SharedPrefsStore(context: Context, key: String) {
    private val prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * Reverses putIntArray: [1, 2, 3] is stored as "[1,2,3]" and parsed back element by element; a
     * missing key gives null.
     */
    fun getIntArray(key: String): IntArray? = prefs.getString(key, null)?.let {
        val jsonArray = JSONArray(it)
        IntArray(jsonArray.length()).also { array ->
            repeat(array.size) { i -> array[i] = jsonArray.getInt(i) }
        }
    }

    fun putIntArray(key: String, array: IntArray) = with(edit()) {
        putString(key, JSONArray().apply { array.forEach { put(it) } }.toString())
        // apply writes to disk asynchronously, but later reads see the value at once.
        apply()
    }

    fun edit(): SharedPreferences.Editor = prefs.edit()

    fun contains(key: String) = prefs.contains(key)
}
