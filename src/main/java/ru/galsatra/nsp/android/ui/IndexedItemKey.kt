/*
 * Maps a list index to key applied to that index and its item.
 */
package ru.galsatra.nsp.android.ui

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
