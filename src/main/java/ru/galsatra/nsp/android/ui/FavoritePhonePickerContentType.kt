package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.ContactPhone

internal class FavoritePhonePickerContentType(
    private val items: List<ContactPhone>
) : (Int) -> Any? {

    // Rows share a single, unspecified content type
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index even though the type returned is always
        // null.
        items[index]
        return null
    }
}
