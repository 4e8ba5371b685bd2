/*
 * Maps a list index to contentType applied to that list's item.
 */
package ru.galsatra.nsp.android.ui

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
