/*
 * Turns an index into a list key by passing the index and the phone at that index to key.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.ContactPhone

internal class FavoritePhonePickerKey(
    private val items: List<ContactPhone>,
    private val key: (index: Int, item: ContactPhone) -> Any
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
