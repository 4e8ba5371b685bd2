/*
 * Turns a key function that takes an index and an item into an index-only one by looking the item
 * up in items.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.FavoriteContact

class FavoritesItemKey(
    private val key: (index: Int, item: FavoriteContact) -> Any,
    private val items: List<FavoriteContact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
