/*
 * Builds a lazy-list key from both the index and the thread at it.
 */
package ru.galsatra.nsp.android.ui

class ThreadIndexedKey(
    private val key: (Int, MessageThread) -> Any,
    private val items: List<MessageThread>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
