package io.ellato.sdk

import io.reactivex.functions.Function

/** adapts a Kotlin function to RxJava's [Function] */
internal class FunctionWrapper<T, R>(private val function: (T) -> R) : Function<T, R> {

    /**
     * Exceptions from the wrapped function reach the Rx caller unchanged.
     */
    override fun apply(t: T): R {
        return function(t)
    }
}
