package ru.galsatra.nsp.android.ui

/**
 * Resolves the key for one lazy list slot by index; the index must be within items.
 */
class MessageThreadDetailKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
