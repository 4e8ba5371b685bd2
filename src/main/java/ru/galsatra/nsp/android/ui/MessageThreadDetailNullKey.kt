package ru.galsatra.nsp.android.ui

// Default key for message items: no explicit key.
object MessageThreadDetailNullKey : (Any) -> Any? {
    /**
     * Returning null leaves the list to key items by position, so keys shift when items move.
     */
    override fun invoke(item: Any): Any? = null
}
