/*
 * Gives every thread row the same content type, "message_thread", whatever its index.
 */
package ru.galsatra.nsp.android.ui

class ThreadIndexedContentType(
    private val items: List<MessageThread>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return "message_thread"
    }
}
