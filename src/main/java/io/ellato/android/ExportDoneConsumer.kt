package io.ellato.android

/**
 * Takes each pair emitted during the export and discards it.
 */
internal object ExportDoneConsumer : io.reactivex.functions.Consumer<Pair<Int, Int>> {

    override fun accept(pos: Pair<Int, Int>) {
        // Upload progress is not shown.
    }
}
