/*
 * Drops any click within 100 ms of an accepted click, shared across every view using it.
 */
package com.solranix.core.extensions

import android.view.View

import com.solranix.core.Debouncer

infix fun View.setOnSafeClickListener(onClick: ((View) -> Unit)?) =
    setOnClickListener { if (!Debouncer.instance.checkAndSchedule()) onClick?.invoke(it) }
