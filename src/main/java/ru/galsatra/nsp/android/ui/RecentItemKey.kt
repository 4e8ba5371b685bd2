/*
 * Adapts a key function over index and row into an index-only lookup over items.
 */
package ru.galsatra.nsp.android.ui

internal class RecentItemKey(
    private val key: (Int, RecentCallRowPresentation) -> Any,
    private val items: List<RecentCallRowPresentation>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
