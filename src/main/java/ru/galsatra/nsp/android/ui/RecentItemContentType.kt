/*
 * Lazy-list content-type lookup that gives every row the same type.
 */
package ru.galsatra.nsp.android.ui

internal class RecentItemContentType(
    private val items: List<RecentCallRowPresentation>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "recent_call"
    }
}
