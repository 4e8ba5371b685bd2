/*
 * Maps a list index to key applied to that list's item.
 */
package ru.galsatra.nsp.android.ui

internal class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
