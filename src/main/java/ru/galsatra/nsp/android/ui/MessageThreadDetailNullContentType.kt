package ru.galsatra.nsp.android.ui

// Default content type for message items: every message row has the same (null) content type.
object MessageThreadDetailNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
