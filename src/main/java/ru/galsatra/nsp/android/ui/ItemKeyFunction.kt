package ru.galsatra.nsp.android.ui

/**
 * Adapts a per-item key lambda to index-based lookup; index must be within items.
 */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
