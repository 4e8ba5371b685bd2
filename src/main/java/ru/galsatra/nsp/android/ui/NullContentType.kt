package ru.galsatra.nsp.android.ui

/**
 * Item lambda for [LazyColumn] items that always yields null.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
